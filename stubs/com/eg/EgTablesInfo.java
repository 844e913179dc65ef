package com.eg;

import java.util.Hashtable;

/**
 * Stand-in for the monitoring host's measure tables, which are not available here: the alert
 * text of a measure is the measure name from its key "testId:measureName".
 */
public class EgTablesInfo {

	public EgTablesInfo(String name) {
	}

	public String getMeasureAlert(String measureKey, String language, Hashtable values) {
		return measureKey.substring(measureKey.indexOf(":") + 1);
	}
}
