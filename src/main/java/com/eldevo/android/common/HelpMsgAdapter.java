/*
 * Shows a one-time tip dialog for the main, vote-center or user-center screen. displayHelpMsg
 * shows the tip only while that screen's stored flag is null, and it records which tip is open.
 * onClick, the dialog's positive-button listener, then stores "yes" under that flag and commits
 * it, so the tip is not shown again. Closing the dialog any other way leaves the flag unset.
 */
package com.eldevo.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import commons.android.PropAdapter;

public class HelpMsgAdapter implements DialogInterface.OnClickListener{
	public static final int MAIN = 0;
	public static final int VOTE_CENTER = 1;
	public static final int USER_CENTER = 2;
	private Context context;
	/**
	 * Set by displayHelpMsg and read by onClick to pick which flag to store. A second display call
	 * on the same instance changes the flag an earlier open dialog would set.
	 */
	private int msgId;
	public HelpMsgAdapter(Context context){
		this.context = context;
	}
	
	public void displayHelpMsg(int msgId){
		this.msgId = msgId;
		PropAdapter pa = new PropAdapter(context);
		// Any other id shows nothing.
		if(msgId==MAIN){
			if(pa.getString(Props.MAIN_HELP_MSG_DISPLAYED) == null){
				String helpMsg = 
					"MENU键：登录|注册、用户主页等。";
				new AlertDialog.Builder(context)
					.setTitle("操作提示")
					.setMessage(helpMsg)
		    		.setPositiveButton("知道了", this)
		    		.create().show();
			}
		}
		else if(msgId==VOTE_CENTER){
			if(pa.getString(Props.VOTE_CENTER_HELP_MSG_DISPLAYED) == null){
				String helpMsg = 
					"单击或长按列表项可进行更多相关操作。";
				new AlertDialog.Builder(context)
					.setTitle("操作提示")
					.setMessage(helpMsg)
		    		.setPositiveButton("知道了", this)
		    		.create().show();
			}
		}
		else if(msgId==USER_CENTER){
			if(pa.getString(Props.USER_CENTER_HELP_MSG_DISPLAYED) == null){
				String helpMsg = 
					"MENU键：退出。";
				new AlertDialog.Builder(context)
					.setTitle("操作提示")
					.setMessage(helpMsg)
		    		.setPositiveButton("知道了", this)
		    		.create().show();
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) {
		PropAdapter pa = new PropAdapter(context);
		if(msgId==MAIN){
			pa.setProperty(Props.MAIN_HELP_MSG_DISPLAYED, "yes");
			pa.commit();
		}
		else if(msgId==VOTE_CENTER){
			pa.setProperty(Props.VOTE_CENTER_HELP_MSG_DISPLAYED, "yes");
			pa.commit();
		}
		else if(msgId==USER_CENTER){
			pa.setProperty(Props.USER_CENTER_HELP_MSG_DISPLAYED, "yes");
			pa.commit();
		}
	}	
}
