/*
 * Stand-in for the AdView ad SDK's targeting settings (the ad service is not rebuilt here):
 * it only keeps the update mode the app sets.
 */
package com.adview;

public class AdViewTargeting {
	public enum UpdateMode { EVERYTIME }

	private static UpdateMode updateMode;

	public static void setUpdateMode(UpdateMode mode) {
		updateMode = mode;
	}
}
