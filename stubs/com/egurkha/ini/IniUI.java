package com.egurkha.ini;

import java.util.Locale;

/**
 * Stand-in for the monitoring host's settings, which are not available here: the default
 * language is the JVM's.
 */
public class IniUI {

	private static final IniUI instance = new IniUI();

	public static IniUI getInstance() {
		return instance;
	}

	public String getDefaultLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
