/*
 * Describes one deployable resource: name, version, file, type, engine URL and auth user. deploy
 * chooses a BonitaEngineConnection subclass from the type. It then logs in, calls deployItem, logs
 * out and prints a success or failure banner. Fields start as empty strings, so display and
 * getConcatNameVer can test the version with equals("") without a null check.
 */
package com.bririvo.app.DeployBonitaResources;

import java.util.function.Consumer;

public class ConfigItem {
	private String name;
	private String version;
	private String file;
	private String type;
	private AuthUser auth = new AuthUser();
	private String base_engine_url;
	
	ConfigItem() {
		name = "";
		version = "";
		file = "";
		type = "";
		base_engine_url = "";
	}
	
	/**
	 * Adds the runtime class name as a prefix when App.showClassNameOnConsole is set.
	 */
	public void println(String str) {
		String headerStr = "";

		if (App.showClassNameOnConsole) {
			Class<?> the_class = this.getClass();
			headerStr = the_class.getName() + ": ";
		}

		System.out.println(headerStr + str);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public AuthUser getAuth() {
		return auth;
	}
	public void setAuth(AuthUser auth) {
		this.auth = auth;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getBase_engine_url() {
		return base_engine_url;
	}

	public void setBase_engine_url(String base_engine_url) {
		this.base_engine_url = base_engine_url;
	}
	
	public void display(Consumer<String> printer) {
		printer.accept("----- Config Settings ------");
		printer.accept("The ConfigItem " + this.name + " contains:");
		// An empty version is left out of the listing.
		if (!this.version.equals("")) printer.accept("version: " + this.version);
		printer.accept("resource type: " + this.type);
		printer.accept("base engine url: " + this.base_engine_url);
		printer.accept("auth user name: " + this.auth.getName());
		// The password is printed only through getPwdHidden.
		printer.accept("auth password: " + this.auth.getPwdHidden());
		printer.accept("file: " + this.file);
		printer.accept("----- Config Settings ------");
	}
	
	public boolean deploy(boolean overwrite) {
		boolean ret_val = false;
		BonitaEngineConnection http_conn = null;
		
		// The type is matched without regard to case; "restapi" and "custompage" both go through
		// DeployResource.
		if (this.type.toLowerCase().equals("restapi") ||
				this.type.toLowerCase().equals("custompage")) {
			http_conn = new DeployResource(this);
		}
		else if (this.type.toLowerCase().equals("org")) {
			http_conn = new DeployOrg(this);
		}
		else if (this.type.toLowerCase().equals("bdm")) {
			http_conn = new DeployBdm(this);
		}
		else if (this.type.toLowerCase().equals("process")) {
			http_conn = new DeployProcess(this);
		}
		else {
			println("Invalid resource type: " + this.type);
			displaySuccessOrFail(this.name, false, this.getClass().getName());
		}
		
		if (http_conn != null) {
			println("********** Starting to deploy " + this.name + " of type " + this.type + " **********");
			this.display(this::println);

			// log in
			if (!http_conn.login()) {
				println("Failed to log in " + this.auth.getName());
				displaySuccessOrFail(this.name, false, this.getClass().getName());			
			}
			else {
				println(this.auth.getName() + " has successfully logged in.");
				
				// deploy the item
				if (!http_conn.deployItem(overwrite)) {
					displaySuccessOrFail(this.name, false, this.getClass().getName());										
				}
				else {
					displaySuccessOrFail(this.name, true, this.getClass().getName());					
					ret_val = true;
				}
				
				// log off
				if (!http_conn.logout()) {
					println("Failed to logout " + this.auth.getName());
				}
				else {
					println(this.auth.getName() + " has been successfully logged out.");
				}
			}
			
			println("********** Completed deploying " + this.name + " **********");
			println("  ");
		}
		return ret_val;
	}

	/**
	 * Name "invoice" with version "1.2" gives "invoice-1.2", and an empty version gives just
	 * "invoice". For processes this matches the key built by Config.genResourceMap.
	 */
	public String getConcatNameVer() {
		String concat_str = "";
		if (this.getVersion().equals("")) {
			concat_str = this.getName();
		}
		else {
			concat_str = this.getName() + "-" + this.getVersion();
		}
		return concat_str;
	}
	
	/**
	 * Static, so callers pass the class name for the prefix. The result line is framed by blank
	 * and plus-sign lines.
	 */
	static void displaySuccessOrFail(String item_name, boolean success, String class_name) {
		String headerStr = "";
		if (App.showClassNameOnConsole) {
			headerStr = class_name + ": ";
		}
		
		System.out.println(headerStr);
		System.out.println(headerStr + "+++++++++++++++++++++++++++++++++++");
		System.out.println(headerStr);
		if (success) {
			System.out.println(headerStr + "Successfully updated/created " + item_name);
		}
		else {
			System.out.println(headerStr + "Failed to deploy " + item_name);
		}
		System.out.println(headerStr);
		System.out.println(headerStr + "+++++++++++++++++++++++++++++++++++");
		System.out.println(headerStr);
	}	
}
