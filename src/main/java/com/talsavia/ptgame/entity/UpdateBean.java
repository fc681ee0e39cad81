/*
 * Plain data holder with public mutable fields for update information.
 */
package com.talsavia.ptgame.entity;

public class UpdateBean {
	public String sign;
	public String versionname;
	public int version;
	public String url;
	public String summary;
	public int timestamp;
}
