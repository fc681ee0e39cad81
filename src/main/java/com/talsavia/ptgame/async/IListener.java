/*
 * Callback contract for progress, and for thumbnail or picture success (with a path) or failure
 * (with a status code).
 */
package com.talsavia.ptgame.async;

public interface IListener {
	void onProgressChanged(int status, int progress);
	void thumbsSuccess(String path);
	void thumbsFailure(int statusCode);
	void pictureSuccess(String path);
	void pictureFailure(int statusCode);
}
