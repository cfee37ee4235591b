package com.bririvo.app.DeployBonitaResources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Ids of zero or more are real process ids. The negative constants are status codes, and
 * NOT_IN_LIST (-1) is kept apart from the error codes.
 */
public class DeployProcess extends BonitaEngineConnection {
	private static final long PROCESS_ID_MIN_VALID = 0;
	private static final long PROCESS_ID_NOT_IN_LIST = -1;
	private static final long PROCESS_ID_NO_RESPONSE = -2;
	private static final long PROCESS_ID_NUMBER_FORMAT_ERROR = -3;
	private static final long PROCESS_ID_UNSUPPORTED_ENCODING = -4;

	DeployProcess(ConfigItem item) {
		super(item);
	}

	@Override
	public String getDeployURI() {
		return "/portal/processUpload";
	}

	public String getProcessControlURI() {
		return "/API/bpm/process";
	}
	
	@Override
	public boolean deployItem(boolean overwrite) {
		boolean ret_val = false;
		HttpURLConnection con;
		String resp_str;
		
		// 1. check if the process exists
		long processId = this.getBonitaProcessId();
		
		// If overwrite is on and the delete succeeds, the process is treated as absent so the
		// create path below runs. If the delete fails, the id stays valid, nothing is uploaded and
		// false is returned.
		if (processId >= PROCESS_ID_MIN_VALID) { // process already exists
			if (overwrite) { // we should overwrite the process
				this.println("Updating the process named " + this.item.getConcatNameVer() + " with an id of " + processId);
				if (this.deleteProcess(processId)) {
					processId = PROCESS_ID_NOT_IN_LIST;
				}
			}
			else { // the process cannot be overwritten
				// No upload follows in this branch, so deployItem returns false.
				this.println("The process " + this.item.getConcatNameVer() + " already exists on the engine and will not be overwritten.");
				this.println("If you wish to overwrite the process use the -o command line argument when calling this utility.");
			}
		}
		else if (processId == PROCESS_ID_NOT_IN_LIST) { // process doesn't exist
			this.println("Creating the process named " + this.item.getConcatNameVer());
		}
		else { // error looking for process
			this.println("An error occurred while trying to find the process definition " + this.item.getConcatNameVer());
		}
		
		// This is the only path that uploads. Error codes other than -1 skip it.
		if (processId == PROCESS_ID_NOT_IN_LIST) { // create process
			// 2. use the fileUpload endpoint to deploy / update the file
			con = this.bonitaPost(getDeployURI(), new File(this.item.getFile()), false);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				this.println("file upload returned: " + resp_str);
				
				// 3. prepare the JSON body data
				ProcessUploadData body = new ProcessUploadData();
				body.setFileupload(resp_str);

				Gson json_parser = new Gson();
				String body_str = json_parser.toJson(body);
				
				// 4. update the REST API with the uploaded file
				con = this.bonitaPost(this.getProcessControlURI(), "application/json;charset=UTF-8", body_str, true);
				if ((resp_str = this.getBonitaResponse(con)) == null) {
					this.println("Failed while doing the POST to add the process named " + this.item.getConcatNameVer());
				}
				else {
					// 5. enable the newly added process
					processId = this.getBonitaProcessId();
					if (processId >= PROCESS_ID_MIN_VALID) {
						ret_val = this.enableProcess(processId);
					}
					else {
						this.println("Unable to find the newly installed process named" + this.item.getConcatNameVer());
					}
				}
			}
			else {
				this.println("Unable to get response from uploading the file.");
			}
		}
		
		return ret_val;
	}

	// returns the process id, PROCESS_ID_NOT_IN_LIST if not found, or another negative code on error
	public long getBonitaProcessId() {
		long process_id = PROCESS_ID_NOT_IN_LIST;
		HttpURLConnection con;
		String resp_str;
		Gson json_parser;
		ProcessInfo processes[];
		int page_index = 0;
		
		// 1. prepare the search data
		String encoded_name = "";
		
		try {
			// "UTF-8" is a charset every Java platform must support, so this catch is not expected
			// to run.
			encoded_name = URLEncoder.encode(this.item.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.println("Unsupported encoding.");
			process_id = PROCESS_ID_UNSUPPORTED_ENCODING;
		}
		
		// a page index of -1 means the last page of the search has been read
		while (process_id == PROCESS_ID_NOT_IN_LIST && page_index >= 0) {
			// 2. get the id of the process with the given name, one page of 10 at a time
			con = this.bonitaGet(this.getProcessControlURI() + "?p=" + page_index++ + "&c=10&s=" + encoded_name);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				json_parser = new Gson();
				processes = null;
				try {
					processes = json_parser.fromJson(resp_str, ProcessInfo[].class);
				}
				catch(JsonSyntaxException e) {
					this.println("Unable to parse the process search response.");
					this.println("    Error: " + e.getMessage());
					// An unparsable response leaves the result at NOT_IN_LIST, so deployItem
					// treats it as "not found" and creates the process.
					processes = null;
				}
				if (processes != null) {
					// 3. look for the process with the exact name and version
					this.println("Found " + processes.length + " processes in the search");
					for(ProcessInfo process: processes) {
						if ((process.getDisplayName().toLowerCase().equals(this.item.getName().toLowerCase())) &&
								(process.getVersion().equals(this.item.getVersion()))) {
							try {
								process_id = Long.parseLong(process.getId());
							}
							catch (NumberFormatException e) {
								this.println("The process id(" + process.getId() + ") for the process " + process.getDisplayName() + " could not be parsed from a String to and int.");
								this.println("    Error: "+e.getMessage());
								process_id = PROCESS_ID_NUMBER_FORMAT_ERROR;
							}
							break;
						}
					}
				}				
				if (processes == null || processes.length < 10) {
					page_index = -1;
				}
			}
			else {
				this.println("Unable to get the process information using a search of: " + this.item.getName());
				process_id = PROCESS_ID_NO_RESPONSE;
			}			
		}
		
		return process_id;
	}
	
	// returns false on error
	public boolean deleteProcess(long processId) {
		boolean ret_val = false;
		HttpURLConnection con;
		String resp_str;
		
		// 1. ensure it is disabled
		if (this.disableProcess(processId)) {
			// 2. delete the process
			con = this.bonitaDelete(this.getProcessControlURI(), "application/json;charset=UTF-8", "[\"" + processId + "\"]", true);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				
				// 3. check that the process delete worked
				//		do a GET that should respond with a 404 if the process no longer exists
				this.println("Confirming that the process was deleted by doing a GET for process id " + processId + " and expecting a 404 response.");
				con = this.bonitaGet(this.getProcessControlURI() + "/" + processId);
				// A null response from the GET counts as proof that the process is gone.
				if ((resp_str = this.getBonitaResponse(con)) == null) {
					ret_val = true;
					this.println("Successfully deleted the process named " + this.item.getConcatNameVer() + " with an id of " + processId);
				}
				else {
					this.println("Failed to delete the process named " + this.item.getConcatNameVer());
				}
			}
			else {
				this.println("Error when calling DELETE for the process named " + this.item.getConcatNameVer());
			}
		}
		
		return ret_val;
	}
	
	public boolean enableProcess(long processId) {
		return disableProcess(processId, false);
	}
	
	public boolean disableProcess(long processId) {
		return disableProcess(processId, true);
	}
	
	/**
	 * true requests DISABLED and false requests ENABLED. Success requires a later GET to report
	 * exactly the requested state.
	 */
	public boolean disableProcess(long processId, boolean disabled) {
		boolean ret_val = false;
		HttpURLConnection con;
		String resp_str;
		Gson json_parser;
		ProcessInfo process;
		String activation_state;
		
		if (disabled) {
			activation_state = "DISABLED";
		}
		else {
			activation_state = "ENABLED";
		}
		
		// 1. send in PUT to the process endpoint to change the activation state
		con = this.bonitaPut(this.getProcessControlURI() + "/" + processId, "application/json;charset=UTF-8", "{\"activationState\":\""+activation_state+"\"}", true);
		if ((resp_str = this.getBonitaResponse(con)) != null) {

			// 2. confirm the state is set to the desired state
			con = this.bonitaGet(this.getProcessControlURI() + "/" + processId);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				json_parser = new Gson();
				process = null;
				try {
					process = json_parser.fromJson(resp_str, ProcessInfo.class);
				}
				catch(JsonSyntaxException e) {
					this.println("Unable to parse the process control response.");
					this.println("    Error: " + e.getMessage());
					process = null;
				}
				if (process != null) {
					// compare the desired state with the reported state
					if (process.getActivationState().equals(activation_state)) {
						ret_val = true;
					}
				}
			}
		}
		else {
			// maybe the desired activation state is already in the desired state; get the state of the process
			con = this.bonitaGet(this.getProcessControlURI() + "/" + processId);
			if ((resp_str = this.getBonitaResponse(con)) != null) {
				json_parser = new Gson();
				process = null;
				try {
					process = json_parser.fromJson(resp_str, ProcessInfo.class);
				}
				catch(JsonSyntaxException e) {
					this.println("Unable to parse the process control response.");
					this.println("    Error: " + e.getMessage());
					process = null;
				}
				if (process != null) {
					// compare the desired state with the reported state
					if (process.getActivationState().equals(activation_state)) {
						ret_val = true;
						this.println("The process is already in the desired state of " + activation_state);
					}
				}
				
			}
		}
		if (ret_val) {
			this.println("Successfully set the activation state to " + activation_state + " for the process with an id of: " + processId);
		}
		else {
			this.println("Failed to set the activation state to " + activation_state + " for the process with an id of: " + processId);
		}
		
		return ret_val;
	}
}
