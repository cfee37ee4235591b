/*
 * Deploys an organization by posting the item's file to the organizationUpload endpoint. The
 * deploy counts as successful when the engine returns a non-null response body, which is printed
 * as the returned filename.
 */
package com.bririvo.app.DeployBonitaResources;

import java.io.File;
import java.net.HttpURLConnection;

public class DeployOrg extends BonitaEngineConnection {

	DeployOrg(ConfigItem item) {
		super(item);
	}

	@Override
	public String getDeployURI() {
		return "/portal/organizationUpload";
	}

	@Override
	public boolean deployItem(boolean overwrite) {
		boolean ret_val = false;
		String resp_str;
		
		HttpURLConnection con = this.bonitaPost(getDeployURI(), new File(this.item.getFile()), false);
		
		// A null connection skips reading the response and leaves the result false.
		if (con != null) {
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				ret_val = true;
				this.println("Successfully deployed the organization named " + this.item.getName() + ".  The returned filename was " + resp_str);
			}
		}
		
		return ret_val;
	}
	
}
