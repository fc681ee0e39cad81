package com.talsavia.ptgame.extension;

/**
 * An object that can be sent to the Haxe side as the arguments of one event.
 */
public interface IHaxeMessage {
	String[] toHaxeMessage();
}
