/*
 * Single-method callback contract that reports a state together with a progress value.
 */
package com.talsavia.ptgame.async;

public interface IProgressListener {

	void onProgressChanged(int state, int percentCoefficient);
}
