package com.talsavia.ptgame.downloadinterface;

public interface HaxeAndroidInterface {

	//from haxe to java

	public String getModel();

}
