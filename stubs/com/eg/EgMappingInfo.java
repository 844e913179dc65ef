package com.eg;

/**
 * Stand-in for the monitoring host's mapping of ids to display names, which is not available
 * here: every id is its own description.
 */
public class EgMappingInfo {

	public EgMappingInfo(String language) {
	}

	public String getTestDescription(String testId) {
		return testId;
	}

	public String getComponentTypeDescription(String componentType) {
		return componentType;
	}
}
