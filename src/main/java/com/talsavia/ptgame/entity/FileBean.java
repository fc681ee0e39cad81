package com.talsavia.ptgame.entity;

/**
 * A file to fetch: its URL, the folder and name to save it as, and how many parts to fetch it in.
 */
public class FileBean {
	private String url;
	private String path;
	private String fileName;
	private int splitter;

	public FileBean(String url, String path, String fileName, int splitter) {
		this.url = url;
		this.path = path;
		this.fileName = fileName;
		this.splitter = splitter;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}
}
