/*
 * Carries a single fileupload string, empty until set, through a getter and setter.
 */
package com.bririvo.app.DeployBonitaResources;

public class ProcessUploadData 
{
	private String fileupload = "";

	public String getFileupload() {
		return fileupload;
	}

	public void setFileupload(String fileupload) {
		this.fileupload = fileupload;
	}
}
