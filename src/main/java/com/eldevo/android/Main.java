/*
 * Hosts the app's two-tab home screen and its update check. onCreate puts the installed version
 * name in the title and builds the two tabs from the Votes and CreateVote activities. It then
 * starts a background version query whose reply comes back through the NetAdapter listener
 * callbacks into getNewVersion, which may show an update dialog and record when it did. The
 * options menu is rebuilt from the login state each time it opens. The back key is intercepted to
 * ask before killing the process, and onNewIntent lets other screens bring this activity forward
 * on a chosen tab.
 */
package com.eldevo.android;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.common.AdOp;
import com.eldevo.android.common.HelpMsgAdapter;
import com.eldevo.android.common.NetActions;
import com.eldevo.android.common.Props;

import commons.android.NetAdapter;
import commons.android.PropAdapter;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserOp;
import user.android.UserVerify;

public class Main extends TabActivity implements NetAdapter.OnNetOpListener{
	
	/**
	 * Net operation id passed to NetAdapter and matched again in onNetOpSuccess; the menu ids
	 * below are offsets from Menu.FIRST and must stay distinct because onOptionsItemSelected tells
	 * items apart only by them.
	 */
	private static final int NEW_VERSION = 0;
	private static final int USER_CENTER_ID = Menu.FIRST + 0;
	private static final int USER_VERIFY_ID = Menu.FIRST + 1;
	private static final int LOGOUT_ID = Menu.FIRST + 2;
	
	public static final String FEELINGS = "feelings";
	
	private TextView tabTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// All setup runs in one try block, so any exception is only printed and every step after
    	// the failing one is skipped.
    	try{
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.tab);
	        
	        AdOp.addAd(this);
	        
	        tabTitle = (TextView)findViewById(R.id.tabTitle);
	        // The title reads as the app name followed by the installed versionName in brackets,
	        // for example "(v1.2)", looked up from this app's own package.
	        tabTitle.setText(this.getText(R.string.app_name) + "(v"
	        								+ super.getPackageManager()
	        								.getPackageInfo(this.getApplicationInfo().packageName, 0).versionName
	        								+ ")");
	        
	        //Allocate Tab
	        TabHost tabHost = getTabHost();
	        //All Votes
	        TabWidget tabWidget = tabHost.getTabWidget();
	        // Both indicators come from the same layout and are inflated with attachToRoot false,
	        // so the TabHost attaches them itself when the tabs are added.
	        View newestIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_three, tabWidget, false);
	        View createVoteIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_three, tabWidget, false);
	        Intent intent = new Intent().setClass(this, Votes.class);
	        // The "mode" extra tells Votes to list all votes; the tab tag "newVotes" is the value
	        // onNewIntent can select through the "tabName" extra.
	        intent.putExtra("mode", Votes.MODE_ALL);
	        ((TextView)newestIndicator.findViewById(R.id.tabText)).setText("全部投票");
	        TabHost.TabSpec spec = tabHost.newTabSpec("newVotes").setIndicator(newestIndicator).setContent(intent);
	        tabHost.addTab(spec);
	        
	        //Create Vote
	        intent = new Intent().setClass(this, CreateVote.class);
	        ((TextView)createVoteIndicator.findViewById(R.id.tabText)).setText("新建投票");
	        // "createVote" is the second tag onNewIntent can select.
	        spec = tabHost.newTabSpec("createVote").setIndicator(createVoteIndicator).setContent(intent);
	        tabHost.addTab(spec);
	        
	        // true marks a background check: an up-to-date reply stays silent, and the dialog is
	        // throttled by the server-supplied interval.
	        queryVersion(true);
	        
	        HelpMsgAdapter helpMsgAdapter = new HelpMsgAdapter(this);
	        helpMsgAdapter.displayHelpMsg(HelpMsgAdapter.MAIN);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// This runs every time the menu is about to show, so the old items are cleared first;
    	// without that, items would pile up on each opening.
    	menu.clear();
    	UserOp u = new UserOp(this);
    	// A logged-out user gets a single login/register item; a logged-in user gets a home item
    	// labelled with the nickname, plus logout.
    	if(!u.isLogin()){
    		menu.add(0, USER_VERIFY_ID, 0, "登录|注册");
    	}else{
    		menu.add(0, USER_CENTER_ID, 0, u.getNickname() + " 主页");
    		menu.add(0,LOGOUT_ID,0,"退出");
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try{
	        // CLEAR_TOP reuses an existing instance of the target activity and removes any
	        // activities above it, instead of stacking another copy.
	        if (item.getItemId() == USER_VERIFY_ID) {
	            Intent userVerify = new Intent(this,UserVerify.class);
	            userVerify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(userVerify);
	            
	            return true;
	        }
	        if(item.getItemId() == USER_CENTER_ID){
	        	Intent userCenter = new Intent(this,UserCenter.class);
	        	userCenter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(userCenter);
	        	
	        	return true;
	        }
	        // Logout only changes UserOp state; the menu reflects it the next time it opens,
	        // because onPrepareOptionsMenu rebuilds it from isLogin.
	        if(item.getItemId() == LOGOUT_ID){
	        	(new UserOp(this)).logout();
	        	
	        	return true;
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        
        // Unknown ids, and items whose handling threw, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Asks the server whether a newer client version exists; the answer
     * arrives in onNetOpSuccess.
     */
    private void queryVersion(boolean background)throws Exception{
    	// The query carries this package name and the installed versionCode. background is passed
    	// twice: once as a NetAdapter argument, and once as the tag that onNetOpSuccess casts back
    	// to Boolean.
    	NetAdapter na = new NetAdapter(this);
    	na.get(NetActions.NEW_VERSION + "?pkg=" + this.getApplicationInfo().packageName + 
    			"&versionCode=" + super.getPackageManager()
				.getPackageInfo(this.getApplicationInfo().packageName, 0).versionCode, false, background, this, NEW_VERSION, background);
    }
    
    private void getNewVersion(String result,boolean background){
    	try{
    		int localVersion = super.getPackageManager()
			.getPackageInfo(this.getApplicationInfo().packageName, 0).versionCode;
    		// These defaults matter when the reply lacks a tag: with no "code" element, newVersion
    		// stays 0, never exceeds the installed versionCode, and the reply is treated as up to
    		// date.
    		int newVersion = 0;
    		String description = null;
    		long interval = 0;
    		String url = null;
    	
    		XmlPullParserFactory f = XmlPullParserFactory.newInstance(); 
        	XmlPullParser r = f.newPullParser();
        	r.setInput(new StringReader(result));
        	// The loop walks the parser events and reads element text with nextText for the four
        	// known tags, ignoring all others. A non-numeric code or interval throws, and the
        	// catch below only prints it, so no dialog or toast appears.
        	while(r.getEventType() != XmlPullParser.END_DOCUMENT){
        		switch(r.getEventType()){
        		case XmlPullParser.START_TAG:
        			String content = r.getName();
        			if(content.equals("code")){
        				newVersion = new Integer(r.nextText());
        			}else if(content.equals("description")){
        				description = r.nextText();
        			}else if(content.equals("url")){
        				url = r.nextText();
        			}else if(content.equals("interval")){
        				interval = new Long(r.nextText());
        			}
        			
        			break;
        		}
        		
        		r.next();
        	}
        	
        	PropAdapter pa = new PropAdapter(this);
        	if(newVersion > localVersion){
        		if(background){
        			// interval is compared with a millisecond difference. Example: with interval
        			// 3600000 and the dialog last shown 600000 ms ago, 600000 <= 3600000, so the
        			// method returns silently; an hour later the dialog shows again. A stored -1
        			// skips the throttle, and foreground checks never apply it.
        			if(pa.getLong(Props.NEW_VERSION_DISPLAY_TIME) != -1 && System.currentTimeMillis() - pa.getLong(Props.NEW_VERSION_DISPLAY_TIME) <= interval){
        				return;
        			}
        		}
        		
        		this.displayUpdateDialog(description, url);
        		
        		// The display time is saved only after the dialog is shown, and committed so the
        		// throttle holds across restarts.
        		pa.setProperty(Props.NEW_VERSION_DISPLAY_TIME, System.currentTimeMillis());
        		pa.commit();
        	}else{
        		// Only a user-started check reports that the installed version is current.
        		if(!background){
        			Toast.makeText(this, "当前使用的是最新版本，无须更新！",
            		   		 Toast.LENGTH_LONG).show();
        		}
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * url is final so the anonymous listener can use it; any failure to build or launch the VIEW
     * intent is only printed after the dialog closes.
     */
    private void displayUpdateDialog(String description,final String url){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setMessage(description);
    	alertDialog.setTitle("检测到新版本");
    	alertDialog.setPositiveButton("立即更新",
		   		 new DialogInterface.OnClickListener() {
		   	 @Override
		   	 public void onClick(DialogInterface dialog, int which) {
		   		 dialog.dismiss();
		   		 try{
		   			 Uri uri = Uri.parse(url);
		   			 Intent it = new Intent(Intent.ACTION_VIEW, uri);
		   			 startActivity(it);
		   		 }catch(Exception e){
		   			 e.printStackTrace();
		   		 }
		   	      }
		   	   });
		   	 alertDialog.setNegativeButton("取消",
		   		 new DialogInterface.OnClickListener() {			 
		   	 @Override
		   	 public void onClick(DialogInterface dialog, int which) {
		   		 dialog.dismiss();
		   	      }
		   	 });
		   	 AlertDialog aDialog=alertDialog.create();
		   	 aDialog.show();
    }

	/**
	 * Failures are ignored, so even a user-started check gives no feedback when the request fails.
	 */
	@Override
	public void onNetOpFailed(String errorMsg, int netOpId, Object tag) {
		
	}

	@Override
	public void onNetOpSuccess(String result, int netOpId, Object tag) {
		// tag is the Boolean that queryVersion passed, telling getNewVersion whether this was a
		// background check.
		if(netOpId == NEW_VERSION){
			this.getNewVersion(result, (Boolean)tag);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent){
	   super.onNewIntent(intent);
	   
	   // The "tabName" extra is expected to hold one of the tags registered in onCreate.
	   if(intent.getExtras() != null){
		   this.getTabHost().setCurrentTabByTag(intent.getExtras().getString("tabName"));
	   }
	}
	
	/**
	 * Exit confirmation: confirming kills the whole process rather than finishing the activity.
	 */
	protected void  dialog()       
    {   
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);   
        alertDialog.setMessage("确认要退出吗?");   
        alertDialog.setTitle("提示"); 
        
        alertDialog.setPositiveButton("确认",   
                new DialogInterface.OnClickListener() {   
            @Override   
            public void onClick(DialogInterface dialog, int which) {  
                android.os.Process.killProcess(android.os.Process.myPid());  
                dialog.dismiss();   
                   }   
               });   
        alertDialog.setNegativeButton("取消",   
                new DialogInterface.OnClickListener() {   
            @Override   
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();   
                   }   
               });   
               AlertDialog aDialog=alertDialog.create();   
               aDialog.show();   
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = false;
		// Only the first back press event opens the dialog, so holding the key doesn't stack
		// dialogs; returning true consumes it so the default back handling never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			dialog();
			
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
