/*
 * isBpmPaused returns the field filled from the JSON key paused, false until set.
 */
package com.bririvo.app.DeployBonitaResources;

/**
 * The tenant's state, e.g. {"id":"1","paused":"true"}. Gson reads the string "true" or "false"
 * into the boolean.
 */
public class PauseResponse {
	private boolean paused;

	public boolean isBpmPaused() {
		return paused;
	}
}
