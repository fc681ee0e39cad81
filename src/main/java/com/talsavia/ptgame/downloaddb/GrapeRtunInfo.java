/*
 * Plain holder with no checks: each setter stores its value as given, unset fields stay zero or
 * null, and getPrecent returns what setPercent stored.
 */
package com.talsavia.ptgame.downloaddb;

/**
 * One row handed back to the game: code, version, status and percent.
 */
public class GrapeRtunInfo {
	private String code;
	private int version;
	private int status;
	private int percent;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPrecent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
