package com.talsavia.ptgame.extension;

/**
 * Sends an event with its data to the Haxe side.
 */
public interface IEventDispatcher {
	void dispatchEvent(String type, Object[] data);
}
