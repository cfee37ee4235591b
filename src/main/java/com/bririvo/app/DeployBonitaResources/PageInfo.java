/*
 * Id and display name of one page, null until filled from the engine's JSON.
 */
package com.bririvo.app.DeployBonitaResources;

/**
 * A page as the engine returns it from /API/portal/page.
 */
public class PageInfo {
	private String id;
	private String displayName;

	public String getId() {
		return id;
	}
	public String getDisplayName() {
		return displayName;
	}
}
