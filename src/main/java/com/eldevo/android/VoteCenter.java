/*
 * Hosts one vote's screen as three tabs: the vote's options, its discussion list and a form to
 * join the discussion, each a child activity started from an intent built here. The launcher must
 * supply a "voteId" string extra, and all three tabs get it. Only the discussion list also gets
 * "voteAuthorName". The header shows the app name with the installed version, an ad banner and a
 * help tip shown only until acknowledged. A later intent carrying a "tabName" extra switches to
 * the tab with that tag.
 */
package com.eldevo.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.eldevo.android.common.AdOp;
import com.eldevo.android.common.HelpMsgAdapter;

public class VoteCenter extends TabActivity {
	/**
	 * These are the tags of the three tabs. A "tabName" extra sent to onNewIntent must equal one
	 * of them to pick a tab.
	 */
	public static final String OPTIONS = "options";
	public static final String DISCUSSIONS = "discussions";
	public static final String CREATE_DISCUSSION = "createDiscussion";
	private TextView tabTitle; 
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	    // Any exception, such as missing extras, is only printed, and the tabs after the failing
	    // step are never added.
	    try{
	    	 super.onCreate(savedInstanceState);  
	         setContentView(R.layout.tab);  
	         
	         //广告
	         AdOp.addAd(this);
	         
	         //标题
	         tabTitle = (TextView)this.findViewById(R.id.tabTitle);
	         // With versionName "1.2" the title reads as the app name followed by "(v1.2)".
	         tabTitle.setText(this.getText(R.string.app_name) + 
	        		  "(v" + super.getPackageManager().getPackageInfo(
							          getApplicationInfo().packageName, 0).versionName + ")");
	    	
		     TabHost tabHost = getTabHost();  
		     // Each indicator is inflated against the tab widget without being attached, so the
		     // widget's layout parameters apply and addTab does the attaching.
		     TabWidget tabWidget = tabHost.getTabWidget();
		     
		     //indicators
		     View optionsIndicator = LayoutInflater.from(this).inflate(
					 R.layout.tab_indicator_three, tabWidget, false);
		     View discussionsIndicator = LayoutInflater.from(this).inflate(
					 R.layout.tab_indicator_three, tabWidget, false); 
		     View createDiscussionIndicator = LayoutInflater.from(this).inflate(
					 R.layout.tab_indicator_three, tabWidget, false);
		     Intent intent;
		     //投票内容
		     intent = new Intent().setClass(this, Options.class);  
		     // The caller must supply a "voteId" string extra. Votes and CreateVote send it as a string,
		     // together with "voteAuthorName".
		     intent.putExtra("voteId",  this.getIntent().getExtras().getString("voteId"));
		     ((TextView)optionsIndicator.findViewById(R.id.tabText)).setText("投票内容");
		     // Tabs appear in the order they are added, so the options tab, added first, is the
		     // one shown on open.
		     TabSpec opst = tabHost.newTabSpec(OPTIONS).setIndicator(optionsIndicator).setContent(intent);  
		     tabHost.addTab(opst); 
		     
		     //讨论内容
		     intent = new Intent().setClass(this, Discussions.class);   
		     // Only the discussion list gets a mode extra, fixed here to Discussions.MODE_ALL,
		     // plus the author name.
		     intent.putExtra("mode",  Discussions.MODE_ALL);
		     intent.putExtra("voteId",  this.getIntent().getExtras().getString("voteId"));
		     intent.putExtra("voteAuthorName", this.getIntent().getExtras().getString("voteAuthorName"));
		     ((TextView)discussionsIndicator.findViewById(R.id.tabText)).setText("讨论内容");
		     TabSpec dist = tabHost.newTabSpec(DISCUSSIONS).setIndicator(discussionsIndicator).setContent(intent);  
		     tabHost.addTab(dist);  
		       
		     //参与讨论
		     intent = new Intent().setClass(this, CreateDiscussion.class); 
		     intent.putExtra("voteId",  this.getIntent().getExtras().getString("voteId"));
		     ((TextView)createDiscussionIndicator.findViewById(R.id.tabText)).setText("参与讨论");
		     TabSpec cdst = tabHost.newTabSpec(CREATE_DISCUSSION).setIndicator(createDiscussionIndicator).setContent(intent);  
		     tabHost.addTab(cdst); 
		     
		     //HELP_MSG
		     new HelpMsgAdapter(this).displayHelpMsg(HelpMsgAdapter.VOTE_CENTER);
	    }catch (Exception e) {
	    	e.printStackTrace();
		}
	}  

	@Override  
	protected void onNewIntent(Intent intent) {  
	     super.onNewIntent(intent);  
	     if (intent.getExtras() != null) {   
	    	  // The extras bundle is read only when it is non-null. The tab is chosen by its tag,
	    	  // not by its index.
	    	  getTabHost().setCurrentTabByTag(intent.getExtras().getString("tabName"));   
	     }  
	} 
}
