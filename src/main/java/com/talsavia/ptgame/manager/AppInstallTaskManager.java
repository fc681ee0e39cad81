package com.talsavia.ptgame.manager;

import com.talsavia.ptgame.impl.AppImpl;
import com.talsavia.ptgame.info.UnzipInfo;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;
import com.talsavia.ptgame.utils.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Manage all the installation tasks.
 */
public class AppInstallTaskManager {

	private static final String TAG = "AppInstallTaskManager";
	/**
	 * Holds the codes whose install has started. It is cleared only by dequeueDownload.
	 */
	public static List<String> installingTaskQueue = new ArrayList<String>();
	/**
	 * Pending tasks keyed by code, with the file path as value. Insertion order makes installs
	 * start in enqueue order. Entries stay here while installing.
	 */
	private static LinkedHashMap<String, String> taskQueue = new LinkedHashMap<String, String>();
	private static final AppInstallTaskManager mInstallTaskManager = new AppInstallTaskManager();
	/**
	 * At most one install runs at a time.
	 */
	private final int mMaxAllowed = 1;

	public AppInstallTaskManager() {
	}

	public static AppInstallTaskManager getInstance() {
		return mInstallTaskManager;
	}

	/**
	 * Removes the code from both queues, then fills the freed slot with the next pending task. An
	 * unknown code only triggers startInstall.
	 */
	public synchronized void dequeueDownload(String code) {
		if (taskQueue.containsKey(code)) {
			taskQueue.remove(code);
		}
		if (installingTaskQueue.contains(code)) {
			installingTaskQueue.remove(code);
		}
		startInstall();
	}

	// add task into queue
	public synchronized void enqueueDownload(String path) {
		String code = AppUtil.getCodeFromPath(path);

		if (!taskQueue.containsKey(code)) {
			taskQueue.put(code, path);
			startInstall();
		}
	}

	/**
	 * Nothing is removed from taskQueue here, so each call starts at the head. It starts at most
	 * one install: one that fails at once leaves the queue through dequeueDownload, which starts the
	 * next itself (a loop would go on with an iterator that call has made stale).
	 */
	public synchronized void startInstall() {
		Iterator<String> codeIterator = taskQueue.keySet().iterator();
		if (installingTaskQueue.size() < mMaxAllowed && codeIterator.hasNext()) {
			String code = codeIterator.next();
			String path = taskQueue.get(code);
			installingTaskQueue.add(code);
			install(path);
		}
	}

	private void install(String path) {
		File install_file = new File(path);
		String code = AppUtil.getCodeFromPath(install_file.getPath());
		int version = AppUtil.getVersionFromPath(install_file.getPath());

		long ptkSize = FileManager.getFileSize(path);
		boolean sdcardMounted = CommonStorageManager.isSdcardExist();
		String sdcardPath = CommonStorageManager.getSdcardPath();
		long sdcardSpace = 0;
		if (sdcardMounted) {
			sdcardSpace = CommonStorageManager.readBlockSpaceSize(sdcardPath);
		}
		// Requires 1.5 times the archive size to be free. For example, a 200 MB ptk needs 300 MB
		// on the sdcard.
		long needSpace = (long) (ptkSize * CommonStorageManager.PTKMULTIPLE);

		if (sdcardMounted) {
			if (needSpace <= sdcardSpace) {
				UnzipManager manager = new UnzipManager(install_file, sdcardPath, code, version);
				manager.start();
			}
			else {
				Debug.d("AppInstallTaskManager space is not enough");
				// dequeueDownload can start the next queued install right away. It re-enters
				// install() under the same reentrant lock before this failure event is dispatched.
				dequeueDownload(code);

				// send status changing message
				UnzipInfo unzipInfo = new UnzipInfo();
				unzipInfo.setCode(code);
				unzipInfo.setState(Constants.Status.UNZIP_SPACE_ERROR);
				AppImpl.dispatchEvent(unzipInfo);
				dequeueDownload(code);
				// report install space full
				Report.reportUnzip(
						code,
						version,
						19,
						"unziperror");
			}
		}
		else {
			dequeueDownload(code);

			// send message
			UnzipInfo unzipInfo = new UnzipInfo();
			unzipInfo.setCode(code);
			unzipInfo.setState(Constants.Status.UNZIP_PTK_ERROR);
			AppImpl.dispatchEvent(unzipInfo);

			// report install no space
			Report.reportUnzip(
					code,
					version,
					18,
					"unziperror");
		}
	}
}
