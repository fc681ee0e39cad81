package com.talsavia.ptgame.info;

import com.talsavia.ptgame.extension.IHaxeMessage;

/**
 * State of one ptk install, sent as code and state (the same order as the unzip progress).
 */
public class UnzipInfo implements IHaxeMessage {
	private String code;
	private int state;

	@Override
	public String[] toHaxeMessage() {
		return new String[] { code, String.valueOf(state) };
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setState(int state) {
		this.state = state;
	}
}
