/*
 * Holds one uploaded file name; having no getter, it is only set here and read by Gson.
 */
package com.bririvo.app.DeployBonitaResources;

/**
 * JSON body for installing an uploaded business data model. Gson uses the field name fileUpload
 * as the key.
 */
public class FileUploadData {
	private String fileUpload = "";

	public void setFileUpload(String fileUpload) {
		this.fileUpload = fileUpload;
	}
}
