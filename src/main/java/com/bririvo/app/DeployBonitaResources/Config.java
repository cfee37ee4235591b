/*
 * Holds the list of resources to deploy, the overwrite flag for processes and one password manager
 * shared by every item. genResourceMap indexes the items for lookup. initPwdMgr loads each item's
 * auth user and password into the manager. requestPwdsFromUsers then asks on the console for any
 * password the manager holds as empty and writes the result back into the item's auth user.
 */
package com.bririvo.app.DeployBonitaResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Config {

	private ArrayList<ConfigItem> rsrcs;
	private boolean overwriteProcesses;
	private PasswordManager pwd_mgr;
	
	
	Config() {
		this.setRsrcs(new ArrayList<>());
		this.overwriteProcesses = false;
		this.pwd_mgr = new PasswordManager();
	}

	public ArrayList<ConfigItem> getRsrcs() {
		return rsrcs;
	}

	public void setRsrcs(ArrayList<ConfigItem> rsrcs) {
		this.rsrcs = rsrcs;
	}

	public void setOverwriteProcesses(boolean overwriteProcesses) {
		this.overwriteProcesses = overwriteProcesses;
	}

	public boolean isOverwriteProcesses() {
		return overwriteProcesses;
	}
	
	/**
	 * Process items are keyed as name-version, so name "invoice" with version "1.2" gives
	 * "invoice-1.2"; other types use the bare name. The type test ignores case, and a duplicate
	 * key keeps the later item.
	 */
	public Map<String, ConfigItem> genResourceMap() {
		Map<String, ConfigItem> rsrc_map = new HashMap<>();
		for (ConfigItem item: this.rsrcs) {
			if (item.getType().toLowerCase().equals("process")) {
				rsrc_map.put(item.getName()+"-"+item.getVersion(), item);
			}
			else {
				rsrc_map.put(item.getName(), item);
			}
		}
		return rsrc_map;
	}
	
	// return a null if successful or the username that could not be added to the password manager
	public String initPwdMgr() {
		String ret_val = null;
		for (ConfigItem item: this.rsrcs) {
			// Stops at the first user the manager rejects, so items after it are not added.
			if (!this.pwd_mgr.addUserAndPwd(item.getAuth().getName(), item.getAuth().getPwd())) {
				ret_val = item.getAuth().getName();
				break;
			}
		}
		return ret_val;
	}
	
	public boolean requestPwdsFromUsers() throws IOException {
		boolean ret_val = true;
		for (ConfigItem item: this.rsrcs) {
			ret_val = requestPwdFromUser(item);
			if (!ret_val) {
				break;
			}
		}
		return ret_val;
	}
	
	/**
	 * An empty stored password leads to a console prompt. The answer is saved back into the
	 * manager, so a later item with the same user gets it without a second prompt. Always returns
	 * true.
	 */
	public boolean requestPwdFromUser(ConfigItem item) throws IOException {
		boolean ret_val = true;
		String pwd = this.pwd_mgr.getUsersPwd(item.getAuth().getName());
		if (pwd.equals("")) {
			pwd = PasswordManager.readPassword("Enter the password for " + item.getAuth().getName() + ": ");
			this.pwd_mgr.updateUsersPwd(item.getAuth().getName(), pwd);
		}
		item.getAuth().setPwd(pwd);
		return ret_val;
	}
}
