/*
 * Adds an ad banner to an activity's adLayout. It first sets that layout's weight from the
 * screen's pixel area, giving larger screens a higher weight. An activity without an adLayout is
 * left untouched.
 */
package com.eldevo.android.common;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.adview.AdViewLayout;
import com.adview.AdViewTargeting;
import com.adview.AdViewTargeting.UpdateMode;
import com.eldevo.android.R;

public class AdOp {
	public static void addAd(Activity activity){
		LinearLayout layout = (LinearLayout)activity.findViewById(R.id.adLayout);
		if(layout!=null){
			int dispWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			int dispHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			// The cast requires adLayout to sit inside a LinearLayout, whose parameters carry the
			// weight.
			LayoutParams params = (LayoutParams)layout.getLayoutParams();
			//设置权重
			if(dispWidth*dispHeight<480*320){
				params.weight = 6f;
				layout.setLayoutParams(params);
			}
			else if(dispWidth*dispHeight<640*480){
				params.weight = 7f;
				layout.setLayoutParams(params);
			}
			else if(dispWidth*dispHeight<800*480){
				params.weight = 8f;
				layout.setLayoutParams(params);
			}
			else if(dispWidth*dispHeight<854*480){
				params.weight = 9f;
				layout.setLayoutParams(params); 
			}
			else{
				params.weight = 10f;
				layout.setLayoutParams(params);
			}	
			AdViewLayout adviewLayout = new AdViewLayout(activity, "YOUR_ADVIEW_SDK_KEY");
			AdViewTargeting.setUpdateMode(UpdateMode.EVERYTIME);
			RelativeLayout.LayoutParams adviewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(adviewLayout, adviewLayoutParams);
			layout.invalidate();
		}
	}
}
