/*
 * Holds the login name and password of one configuration item, with a masked form of the password
 * for display.
 */
package com.bririvo.app.DeployBonitaResources;

/**
 * The auth entry of a configuration item. Both fields start empty, so an auth without a pwd reads
 * as "" and the password is then asked for.
 */
public class AuthUser {
	private String name = "";
	private String pwd = "";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * One "*" per character, so a display never shows the password itself.
	 */
	public String getPwdHidden() {
		// E.g. "secret" gives "******"; the initial "" gives "".
		return "*".repeat(pwd.length());
	}
}
