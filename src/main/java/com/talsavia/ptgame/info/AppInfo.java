/*
 * A plain data holder for one app's code, version, sizes, install flag, install time and title,
 * filled through setters and sent on by toHaxeMessage.
 */
package com.talsavia.ptgame.info;

import com.talsavia.ptgame.extension.IHaxeMessage;
import com.talsavia.ptgame.utils.DataUtil;

/**
 * App information class
 */
public class AppInfo implements IHaxeMessage {
	private String code;
	private int version;
	private long app_size;
	private long data_pkg_size;
	private int data_pkg_path;
	private int installed;
	private long install_time;
	private String title;

	public AppInfo() {
	}

	public void setData_pkg_path(int data_pkg_path) {
		this.data_pkg_path = data_pkg_path;
	}

	public int getInstalled() {
		return installed;
	}

	public void setInstalled(int installed) {
		this.installed = installed;
	}

	public long getInstall_time() {
		return install_time;
	}

	public void setInstall_time(long install_time) {
		this.install_time = install_time;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getApp_size() {
		return app_size;
	}

	public void setApp_size(long app_size) {
		this.app_size = app_size;
	}

	public long getData_pkg_size() {
		return data_pkg_size;
	}

	public void setData_pkg_size(long data_pkg_size) {
		this.data_pkg_size = data_pkg_size;
	}

	public int getData_pkg_path() {
		return data_pkg_path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	@Override
	public String[] toHaxeMessage() {
		// Only five of the eight fields go out, in this order: code, version, app size in
		// megabytes (via DataUtil.convertToMegaBytes), installed flag and title. The data package
		// size, data package path and install time are not included, so a receiver reads positions
		// 0 to 4 in this order.
		return new String[] {
				code,
				String.valueOf(version),
				String.valueOf(DataUtil.convertToMegaBytes(app_size)),
				String.valueOf(installed),
				title
		};
	}
}
