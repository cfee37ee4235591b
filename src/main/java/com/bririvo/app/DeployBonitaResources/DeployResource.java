package com.bririvo.app.DeployBonitaResources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Handles both "restapi" and "custompage" items as portal pages.
 */
public class DeployResource extends BonitaEngineConnection {
	private static final long PAGE_ID_MIN_VALID = 0;
	private static final long PAGE_ID_NOT_IN_LIST = -1;
	/**
	 * These code values differ from DeployProcess: here -2 is an encoding error and -3 is no
	 * response.
	 */
	private static final long PAGE_ID_UNSUPPORTED_ENCODING = -2;
	private static final long PAGE_ID_NO_RESPONSE = -3;
	private static final long PAGE_ID_NUMBER_FORMAT_ERROR = -4;

	DeployResource(ConfigItem item) {
		super(item);
	}

	@Override
	public String getDeployURI() {
		return "/portal/pageUpload";
	}

	@Override
	public boolean deployItem(boolean overwrite) {
		boolean ret_val = false;
		HttpURLConnection con;
		String resp_str;
		String action_type = "";
		
		// 1. check if the page exists
		long pageId = this.getBonitaPageId();
		boolean create_page = false;
		// An existing page is uploaded with action=edit and then updated with PUT. A missing page
		// uses action=add and then POST.
		if (pageId >= PAGE_ID_MIN_VALID) { // page already exists
			this.println("Updating the resource named " + this.item.getName() + " with an id of " + pageId);
			action_type = "edit";
		}
		else if (pageId == PAGE_ID_NOT_IN_LIST) { // page doesn't exist
			this.println("Creating the resource named " + this.item.getName());
			create_page = true;
			action_type = "add";
		}
		else { // error looking for page
			this.println("An error occurred while trying to find the resource " + this.item.getName());
		}
		
		// Search errors skip the upload and return false.
		if (pageId >= PAGE_ID_MIN_VALID || pageId == PAGE_ID_NOT_IN_LIST) {
			// 2. use the pageUpload endpoint to deploy / update the file
			con = this.bonitaPost(this.getDeployURI() + "?action=" + action_type, new File(this.item.getFile()), false);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				this.println("file upload returned: " + resp_str);
				
				// 3. prepare the JSON body data
				PageUpdateData body = new PageUpdateData();
				// pageZip carries the upload response, and formError is sent as an empty string.
				body.setFormError("");
				body.setPageZip(resp_str);

				Gson json_parser = new Gson();
				String body_str = json_parser.toJson(body);
				
				// 4. update the REST API with the uploaded file
				if (create_page) {
					con = this.bonitaPost("/API/portal/page", "application/json;charset=UTF-8", body_str, true);
				}
				else {
					con = this.bonitaPut("/API/portal/page/" + pageId, "application/json;charset=UTF-8", body_str, true);
				}
				if ((resp_str = this.getBonitaResponse(con)) == null) {
					if (create_page) {
						this.println("Failed while doing the POST to add the resource named " + this.item.getName());
					}
					else {
						this.println("Failed while doing the PUT to update the resource named " + this.item.getName());
					}
				}
				else {
					ret_val = true;
				}
			}
			else {
				this.println("Unable to get response from uploading the file.");
			}			
		}
		
		return ret_val;
	}

	/**
	 * Searches by name, 10 results a page, until a match or the last page. Display name is matched
	 * case-insensitively, version is ignored, and the first match wins.
	 */
	public long getBonitaPageId() {
		long page_id = PAGE_ID_NOT_IN_LIST;
		HttpURLConnection con;
		String resp_str;
		Gson json_parser;
		PageInfo pages[];
		int page_index = 0;
		
		// 1. prepare the search data
		String encoded_name = "";
		
		try {
			encoded_name = URLEncoder.encode(this.item.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.println("Unsupported encoding.");
			page_id = PAGE_ID_UNSUPPORTED_ENCODING;
		}
		
		// a page index of -1 means the last page of the search has been read
		while (page_id == PAGE_ID_NOT_IN_LIST && page_index >= 0) {
			// 2. get the id of the page with the given name, one page of 10 at a time
			con = this.bonitaGet("/API/portal/page?p=" + page_index++ + "&c=10&s=" + encoded_name);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				json_parser = new Gson();
				pages = null;
				try {
					pages = json_parser.fromJson(resp_str, PageInfo[].class);
				}
				catch(JsonSyntaxException e) {
					this.println("Unable to parse the page search response.");
					this.println("    Error: " + e.getMessage());
					// An unparsable response leaves the result at NOT_IN_LIST, so the page is then
					// created rather than updated.
					pages = null;
				}
				if (pages != null) {
					// 3. look for the page with the exact name
					for(PageInfo page: pages) {
						if (page.getDisplayName().toLowerCase().equals(this.item.getName().toLowerCase())) {
							try {
								page_id = Long.parseLong(page.getId());
							}
							catch (NumberFormatException e) {
								this.println("The page id(" + page.getId() + ") for the page " + page.getDisplayName() + " could not be parsed from a String to and int.");
								page_id = PAGE_ID_NUMBER_FORMAT_ERROR;
							}
							break;
						}
					}
				}				
				if (pages == null || pages.length < 10) {
					page_index = -1;
				}
			}
			else {
				this.println("Unable to get the page information using a search of: " + this.item.getName());
				page_id = PAGE_ID_NO_RESPONSE;
			}			
		}
		
		return page_id;
	}

}
