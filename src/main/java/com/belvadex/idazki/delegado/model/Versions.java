/*
 * The client versions the server accepts, as version/info/get returns them: the oldest it
 * accepts, the latest published and the newest it accepts.
 */
package com.belvadex.idazki.delegado.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Versions {

	private String minimumVersion;
	private String latestVersion;
	private String maximumVersion;

	public String getMinimumVersion() {
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getMaximumVersion() {
		return maximumVersion;
	}

	public void setMaximumVersion(String maximumVersion) {
		this.maximumVersion = maximumVersion;
	}
}
