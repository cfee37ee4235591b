/*
 * Id, display name, version and activation state of one deployed process, all strings and null
 * until filled from the engine's JSON; the class offers no setters.
 */
package com.bririvo.app.DeployBonitaResources;

/**
 * A process definition as the engine returns it from /API/bpm/process.
 */
public class ProcessInfo {
	private String id;
	private String displayName;
	private String version;
	private String activationState;

	public String getId() {
		return id;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getVersion() {
		return version;
	}
	public String getActivationState() {
		return activationState;
	}
}
