package com.bririvo.app.DeployBonitaResources;

import com.google.gson.Gson;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Deploys a business data model. The engine is paused for the upload and resumed afterwards.
 */
public class DeployBdm extends BonitaEngineConnection {

	DeployBdm(ConfigItem item) {
		super(item);
	}

	@Override
	public String getDeployURI() {
		return "/portal/fileUpload";
	}

	@Override
	// returns success or failure
	public boolean deployItem(boolean overwrite) {
		boolean ret_val = false;
		HttpURLConnection con;
		String resp_str;
		
		// 1. pause the engine
		if (this.pauseBpm(1)) {
			this.println("Successfully paused the BPM to update the BDM");
			
			// 2. use the fileUpload endpoint to deploy / update the file
			con = this.bonitaPost(getDeployURI(), new File(this.item.getFile()), false);
			// The response to the upload is the value sent back in the fileUpload field of the
			// JSON body.
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				this.println("file upload returned: " + resp_str);
				
				// 3. prepare the JSON body data
				FileUploadData body = new FileUploadData();
				body.setFileUpload(resp_str);

				Gson json_parser = new Gson();
				String body_str = json_parser.toJson(body);
				
				// 4. update the REST API with the uploaded file
				con = this.bonitaPost("/API/tenant/bdm", "application/json;charset=UTF-8", body_str, true);
				if ((resp_str = this.getBonitaResponse(con)) == null) {
					this.println("Failed while doing the POST to update the bdm named " + this.item.getName());
				}
				else {
					ret_val = true;
				}
			}
			
			// 5. unpause the engine
			if (this.resumeBpm(1)) {
				this.println("Successfully resumed the BPM after updating the BDM");
			}
			else {
				ret_val = false;
			}
		}
		return ret_val;
	}

}
