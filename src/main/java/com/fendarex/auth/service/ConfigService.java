/*
 * Declares app version checks per device type, config lookups by name, and version string
 * comparison.
 */
package com.fendarex.auth.service;

public interface ConfigService {

	void checkVersion(String version, int deviceType);
	
	String getValueByName(String name);

	int compareVersions(String v1, String v2);
}
