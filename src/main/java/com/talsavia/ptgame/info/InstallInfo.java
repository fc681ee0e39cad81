/*
 * Carries the code, version and file path of one install request. It is rebuilt from and written
 * back to a three-entry string message in the same order.
 */
package com.talsavia.ptgame.info;

import com.talsavia.ptgame.extension.IHaxeMessage;

public class InstallInfo implements IHaxeMessage {
	private static final String PTK_SUFFIX = ".ptk";
	private String code;
	private int version;
	private String filePath;

	@Override
	public String[] toHaxeMessage() {
		return new String[] {
				code,
				String.valueOf(version),
				filePath
		};
	}

	/**
	 * Any failure gives null instead of a half-filled object. That covers an array with fewer than
	 * three entries, a null array, or a version that is not an integer.
	 */
	public static InstallInfo parseFromHaxeMessage(String[] message) {
		InstallInfo info = null;
		try {
			info = new InstallInfo();
			info.code = message[0];
			info.version = Integer.parseInt(message[1]);
			info.filePath = message[2];
		}
		catch (Exception e) {
			info = null;
		}
		return info;
	}

	public boolean isPtk() {
		// The suffix check ignores case, so "game.PTK" counts as a ptk file. A null path gives
		// false.
		return filePath != null ? filePath.toLowerCase().endsWith(PTK_SUFFIX) : false;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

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
}
