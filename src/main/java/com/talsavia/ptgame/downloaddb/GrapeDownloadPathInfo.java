/*
 * Holds one download location as a path, a size kept as a string and an int selection flag, with
 * string keys for each.
 */
package com.talsavia.ptgame.downloaddb;

public class GrapeDownloadPathInfo {
	public static final String DPATH = "path";
	/**
	 * This key pairs with the space field, although its text reads "size".
	 */
	public static final String DPATHSPACE = "size";
	public static final String DPATHSELECTED = "selected";
	private String path;
	private String space;
	private int selected;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

}
