/*
 * Gson turns this into the JSON body for the page API, and the field names pageZip and formError
 * become its keys.
 */
package com.bririvo.app.DeployBonitaResources;

public class PageUpdateData {
	String pageZip = "";
	String formError = "";
	
	public String getPageZip() {
		return pageZip;
	}
	public void setPageZip(String pageZip) {
		this.pageZip = pageZip;
	}
	public String getFormError() {
		return formError;
	}
	public void setFormError(String formError) {
		this.formError = formError;
	}
}
