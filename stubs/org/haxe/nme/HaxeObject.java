/*
 * Stand-in for the Haxe NME engine's handle on a game object (the engine is not rebuilt here).
 * Each call the Java side makes on it is recorded, so a run can read what the game received.
 */
package org.haxe.nme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HaxeObject {
	/** Each call as its function name followed by its arguments. */
	public final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

	public Object call(String function, Object[] args) {
		List<Object> call = new ArrayList<Object>();
		call.add(function);
		call.addAll(Arrays.asList(args));
		calls.add(call);
		return null;
	}

	public Object call1(String function, Object arg0) {
		return call(function, new Object[] { arg0 });
	}
}
