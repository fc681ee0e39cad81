/*
 * Describes one package download: its package name and version, total and downloaded byte counts,
 * status, checksum, file name, save path, URL and title. Static methods hand loading off to
 * DownloadDBManager. startDownloadThread gives this object to a new DownloadThread. equals and
 * hashCode use only the package name and version, so two records for the same package version
 * count as the same item whatever their progress.
 */
package com.talsavia.ptgame.info;

import com.talsavia.ptgame.extension.IHaxeMessage;
import com.talsavia.ptgame.http.DownloadThread;
import com.talsavia.ptgame.manager.DownloadDBManager;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.DataUtil;
import com.talsavia.ptgame.utils.Debug;

import java.util.LinkedHashMap;

public class DownloadItemInfo implements IHaxeMessage, Cloneable {
	private static final String TAG = "DownloadItemInfo";
	private String package_name;
	private int package_version;
	private long total_size;
	private String md5;
	private int download_status;
	private long downloaded_size;
	private String file_name;
	private String saved_path;
	private long time;
	private String download_url;
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public int getPackage_version() {
		return package_version;
	}

	public void setPackage_version(int package_version) {
		this.package_version = package_version;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public long getTotal_size() {
		return total_size;
	}

	public void setTotal_size(long total_size) {
		this.total_size = total_size;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getDownload_status() {
		return download_status;
	}

	public void setDownload_status(int download_status) {
		this.download_status = download_status;
	}

	public long getDownloaded_size() {
		return downloaded_size;
	}

	public void setDownloaded_size(long downloaded_size) {
		this.downloaded_size = downloaded_size;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getSaved_path() {
		return saved_path;
	}

	public void setSaved_path(String saved_path) {
		this.saved_path = saved_path;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public static void upgradeDownloadProcess() {
	}

	public static DownloadItemInfo updateFromDB(String code) {
		return DownloadDBManager.updateFromDB(code);
	}

	public static LinkedHashMap<String, DownloadItemInfo> updateFromDB() {
		return DownloadDBManager.updateFromDB();
	}

	/**
	 * Each call makes and starts a fresh thread bound to this same object. The thread is returned
	 * so the caller can keep a handle on it.
	 */
	public DownloadThread startDownloadThread() {
		Debug.d("DownloadItemInfo startDownloadThread");
		DownloadThread thread = new DownloadThread(this);
		thread.start();
		return thread;
	}

	/**
	 * An item can be interrupted only when it is not in the post-download checking state and more
	 * than 512 KiB (524,288 bytes) are still to come. Example: with a total of 10,000,000 and
	 * 9,600,000 downloaded, 400,000 bytes remain, so the result is false.
	 */
	public boolean canInterrupt() {
		return (getDownload_status() != Constants.Status.DOWNLOAD_COMPLETE_IN_CHECKING
				&& total_size - downloaded_size > (512 * 1024));
	}

	@Override
	public String[] toHaxeMessage() {
		// Sizes go out in megabytes through DataUtil.convertToMegaBytes. The order of the seven
		// entries is fixed: name, version, total, downloaded, status, saved path and title. The
		// MD5, URL, file name and time are not sent.
		return new String[] {
				package_name,
				String.valueOf(package_version),
				String.valueOf(DataUtil.convertToMegaBytes(total_size)),
				String.valueOf(DataUtil.convertToMegaBytes(downloaded_size)),
				String.valueOf(download_status),
				saved_path,
				title
		};
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a field-by-field copy. Every field is a primitive or an immutable
		// String, so a change made through a setter on the copy does not reach the original.
		return super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj != null && (obj instanceof DownloadItemInfo)) {
			DownloadItemInfo other = (DownloadItemInfo) obj;
			// Compares the same two fields that hashCode uses, so items that are equal also hash
			// alike in maps and sets.
			ret = this.package_name.equals(other.package_name) && this.package_version == other.package_version;
		}
		return ret;
	}

	/**
	 * Built from the same two fields as equals, so equal items hash alike.
	 */
	@Override
	public int hashCode() {
		return (package_name == null ? 0 : package_name.hashCode()) * 31 + package_version;
	}
}
