/*
 * Stand-in for the AdView ad SDK's banner view (the ad service is not rebuilt here):
 * a plain view that marks where the ad would show.
 */
package com.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdViewLayout extends TextView {
	public AdViewLayout(Activity activity, String key) {
		super(activity);
		setText("广告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}
}
