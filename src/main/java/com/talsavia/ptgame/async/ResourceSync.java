/*
 * Downloads images through the shared AsyncHttp client, writes the bytes under the app's private
 * data folder, and reports the result through an IListener. Each request string is split on "||".
 * The first part names the item, the second is the URL, and the third is either extra data echoed
 * back (syncImage) or a subfolder (syncPicture). Before writing, the target's canonical path is
 * checked to stay under its base folder. Success reports a "||"-joined string that contains the
 * saved path. Results arrive asynchronously, after the sync call has already returned.
 */
package com.talsavia.ptgame.async;

import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.talsavia.ptgame.extension.Sync;
import com.talsavia.ptgame.model.AsyncHttp;
import com.talsavia.ptgame.downloadutil.MD5Sum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class ResourceSync {

	/**
	 * Evaluated when the class is initialized, so Sync.mainContext must be set before ResourceSync
	 * is first used.
	 */
	public static String PACKAGE = Sync.mainContext.getPackageName();
	private static String DATAPATH = "/data/data/";
	private static String PATH = DATAPATH + PACKAGE;
	/**
	 * Base folder for saved files, for example /data/data/<package>/man/.
	 */
	private static String PUTAOPATH = PATH + "/man/";
	private static String THUMBS = "thumbs/";
	private static String CODING = "p";

	private static String THUMBPATH = "/data/data/com.talsavia.ptgame/man/thumbs/";

	IListener listener = null;

	public ResourceSync(HaxeListenerImpl haxeListener) {
		this.listener = haxeListener;
	}

	/**
	 * Resolves both paths canonically, which removes ".." steps, and requires the file path to
	 * start with the folder path plus a trailing separator. With that separator, a sibling such as
	 * thumbsX is not counted as inside thumbs. Throws IOException if resolution fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public void thumbSuccess(String path) {
		this.listener.thumbsSuccess(path);
	}

	public void thumbFailure(int status) {
		this.listener.thumbsFailure(status);
	}

	public void pictureSuccess(String path) {
		this.listener.thumbsSuccess(path);
	}

	public void pictureFailure(int status) {
		this.listener.thumbsFailure(status);
	}

	public void syncImage(String iden) {
		// Splits on the literal "||" (the pipes are escaped because split takes a regex). For
		// example, "a1||<url>||meta" gives three parts. Two parts are needed immediately, and a
		// third is needed on success.
		final String[] args = iden.split("\\|\\|");
		Log.i("PTL", "args " + args[0]);
		Log.i("PTL", "args " + args[1]);
		AsyncHttp.current().get(args[1], null,
				new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						File thumbsDir = new File(PUTAOPATH + THUMBS);
						// The file is named after the first part, so a1 becomes thumbs/a1.p. A
						// name containing "../" fails the check below.
						File file = new File(thumbsDir, args[0] + "."
								+ CODING);
						try {
							if (!isInsideDir(thumbsDir, file)) {
								thumbFailure(statusCode);
								return;
							}
							FileOutputStream fo = new FileOutputStream(file);
							fo.write(responseBody);
							fo.flush();
							fo.close();
							// Reports the id, the fixed thumbs path and the third part joined by
							// "||", for example "a1||.../thumbs/a1.p||meta".
							thumbSuccess(args[0]
									+ "||"
									+ THUMBPATH
									+ (args[0]) + "." + CODING + "||"
									+ args[2]);
						} catch (FileNotFoundException e) {
							thumbFailure(statusCode);
							e.printStackTrace();
						} catch (IOException e) {
							thumbFailure(statusCode);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// HTTP errors pass their response status code on.
						thumbFailure(statusCode);
					}
				});
	}

	public void syncPicture(String iden) {
		final String[] args = iden.split("\\|\\|");
		Log.i("PTL", "args0 " + args[0]);
		Log.i("PTL", "args1 " + args[1]);
		Log.i("PTL", "args2 " + args[2]);
		AsyncHttp.current().get(args[1], null,
				new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						File baseDir = new File(PUTAOPATH);
						// The third part picks a subfolder under PUTAOPATH. The file name comes
						// from MD5Sum.md5Sum of the URL.
						File fileDir = new File(PUTAOPATH + args[2]);
						File file = new File(fileDir, MD5Sum.md5Sum(args[1]) + "."
								+ CODING);
						try {
							// Checked against the whole base folder, so a subfolder path that
							// escapes it with "../" is refused before any folder is created.
							if (!isInsideDir(baseDir, file)) {
								pictureFailure(statusCode);
								return;
							}
							// The result of mkdirs is not checked. If it fails, the failure shows
							// up as FileNotFoundException below.
							if (!fileDir.exists()) {
								fileDir.mkdirs();
							}
							FileOutputStream fo = new FileOutputStream(file);
							fo.write(responseBody);
							fo.flush();
							fo.close();
							// The success string is the first part and the full saved path, joined
							// by "||".
							pictureSuccess(args[0] + "||" + fileDir + "/"
									+ MD5Sum.md5Sum(args[1]) + "." + CODING);
							Log.i("PTL", "MD5Sum.md5Sum(args[0]) " + args[1]);
							Log.i("PTL",
									"MD5Sum.md5Sum(args[0]) "
											+ MD5Sum.md5Sum(args[1]));
						} catch (FileNotFoundException e) {
							pictureFailure(statusCode);
							e.printStackTrace();
						} catch (IOException e) {
							pictureFailure(statusCode);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						pictureFailure(statusCode);
					}
				});
	}
}
