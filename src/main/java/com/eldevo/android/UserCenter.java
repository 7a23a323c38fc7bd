/*
 * Builds the logged-in user's home screen as a two-tab host, one tab for the user's votes (Votes
 * in user mode) and one for changing the password, under a title made from the nickname and above
 * an ad banner. onResume closes the screen once the user is no longer logged in and otherwise
 * refreshes the title. onNewIntent switches to the tab whose tag is passed in the "tabName" extra.
 */
package com.eldevo.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.adview.AdViewLayout;

import user.android.ModifyPw;
import user.android.UserOp;

public class UserCenter extends TabActivity {
	public static final String REPLY_DISCUSSION_LIST = "replyDiscussionList";
	public static final String REPLY_DISCUSSION = "replyDiscussion";
	private TextView tabTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tab);
			addAd();
			tabTitle = (TextView)findViewById(R.id.tabTitle);
			UserOp userOp = new UserOp(this);
			tabTitle.setText(userOp.getNickname() + " 主页");
			// The tab tags "userVotes" and "modifyPw" are the values that the tabName extra in
			// onNewIntent must match.
			TabHost tabHost = getTabHost();
			TabWidget tabWidget = tabHost.getTabWidget();
			View userVotes = LayoutInflater.from(this).inflate(
	    			R.layout.tab_indicator_three, tabWidget, false);
			View modifyPw = LayoutInflater.from(this).inflate(
			      	R.layout.tab_indicator_three, tabWidget, false);
			// 生成tab
			TabHost.TabSpec spec;
			Intent intent;
			intent = new Intent().setClass(this, Votes.class);
			// The mode extra tells Votes to list only this user's votes.
			intent.putExtra("mode", Votes.MODE_USER);
			((TextView)userVotes.findViewById(R.id.tabText)).setText("我的投票");
			spec = tabHost.newTabSpec("userVotes")
		    		.setIndicator(userVotes)
				    .setContent(intent);
			tabHost.addTab(spec);
			intent = new Intent().setClass(this, ModifyPw.class);
			((TextView)modifyPw.findViewById(R.id.tabText)).setText("修改密码");
			spec = tabHost.newTabSpec("modifyPw")
		    		.setIndicator(modifyPw)
				    .setContent(intent);
			tabHost.addTab(spec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UserOp userOp = new UserOp(this);
		// Logging out elsewhere closes this screen on return; otherwise the title picks up a
		// changed nickname.
		if (!userOp.isLogin()) 
			finish();
		else 
			tabTitle.setText(userOp.getNickname() + " 主页");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without extras leave the current tab unchanged.
		if (intent.getExtras() != null) 
			this.getTabHost().setCurrentTabByTag(intent.getExtras().getString("tabName"));
	}
	
	private void addAd() {
		// 添加AdView 广告  ---------begin----------
 		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
 		if (adLayout != null) {
 			// The ad area's layout weight grows in steps with the screen's pixel area, e.g.
 			// 480x800 gives 384000, which is not below 800*480 but is below 854*480 (409920), so
 			// the weight is 9.
 			int screenWidth = super.getWindowManager().getDefaultDisplay().getWidth();
 			int screenHeight = super.getWindowManager().getDefaultDisplay().getHeight();
 			LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
 			if (screenWidth * screenHeight < 320 * 480) {
 				adLayoutParams.weight = 6f;
 				adLayout.setLayoutParams(adLayoutParams);
 			} else if (screenWidth * screenHeight < 640 * 480) {
 				adLayoutParams.weight = 7f;
 				adLayout.setLayoutParams(adLayoutParams);
 			} else if (screenWidth * screenHeight < 800 * 480) {
 				adLayoutParams.weight = 8f;
 				adLayout.setLayoutParams(adLayoutParams);
 			} else if (screenWidth * screenHeight < 854 * 480) {
 				adLayoutParams.weight = 9f;
 				adLayout.setLayoutParams(adLayoutParams);
 			} else {
 				adLayoutParams.weight = 10f;
 				adLayout.setLayoutParams(adLayoutParams);
 			}
 			
 			// The ad view fills the width of the ad area and wraps its height; invalidate redraws
 			// the area with it.
 			AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY");
 			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
 					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
 			adLayout.addView(adViewLayout, adViewLayoutParams);
 			adLayout.invalidate();
 		}
 		// 添加AdView 广告  ---------end----------
	}
}
