/*
 * Shows a paged list of votes fetched from the server: either every vote or only the logged-in
 * user's, depending on the "mode" extra. getList sends the page request, and onNetOpSuccess hands
 * the XML reply to fillList. fillList parses the reply into VoteItem rows and paging state and
 * then updates or replaces the adapter. Tapping a row opens VoteCenter for that vote.
 * Long-pressing may offer deletion, which is confirmed in a dialog, posted, and followed by a
 * background reload of the same page. The refreshBackground flag links that reload to an in-place
 * update of the current adapter.
 */
package com.eldevo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eldevo.android.common.NetActions;
import com.eldevo.android.data.VoteItem;
import com.eldevo.android.data.VoteListAdapter;

import commons.android.CustomListActivity;
import commons.android.NetAdapter;
import commons.android.NetAdapter.OnNetOpListener;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserOp;

public class Votes extends CustomListActivity implements OnNetOpListener{	 
	/**
	 * GET_VOTE_LIST and DELETE_VOTE tag the network calls so onNetOpSuccess can tell replies
	 * apart. DELETE_VOTE also serves as the context-menu item id.
	 */
	private static final int VOTE_OP = 1;
	private static final int GET_VOTE_LIST = 0;
	private static final int DELETE_VOTE = 1;
	public static final String MODE_ALL = "all";
	public static final String MODE_USER = "user";
	private String mode;
	 
	@Override
	public void onCreate(Bundle icicle) {
		try{
			// mode is read ahead of super.onCreate. getList, onCreateContextMenu and fillList all
			// call equals on it, and getList sends no request unless it is MODE_ALL or MODE_USER.
			this.mode = this.getIntent().getExtras().getString("mode");
			super.onCreate(icicle);
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	protected void setCustomListAdapter() {
		// The list starts with an empty adapter, and rows arrive later through fillList.
		super.setListAdapter(new VoteListAdapter(this, new ArrayList<VoteItem>()));
	}

	@Override
	protected void onListItemClick(final ListView l, final View view,final  int position,final long id) {
		super.onListItemClick(l, view, position, id);
		try{
			Intent intent = new Intent().setClass(Votes.this, VoteCenter.class);
			// Each row view carries its VoteItem as its tag. The int id is sent as a string
			// because VoteCenter reads "voteId" with getString.
			VoteItem vi = (VoteItem)view.getTag();
			intent.putExtra("voteId", new Integer(vi.getId()).toString());
			intent.putExtra("voteAuthorName", vi.getAuthorName());
			this.startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override   
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {   
		try{
			super.onCreateContextMenu(menu, v, menuInfo);   
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;   
			final View view = info.targetView;   
			VoteItem vi = (VoteItem)view.getTag();
			// Deletion is offered only in MODE_ALL, and then only to the logged-in author of the
			// vote or to a nickname in the admins list from a parsed reply. While admins is null,
			// only the author check counts.
			if(mode.equals(MODE_ALL)){
				UserOp uo = new UserOp(this);
				if((uo.isLogin()&&uo.getNickname().equals(vi.getAuthorName())) || 
				  (admins!=null&&admins.contains(uo.getNickname()))){
					menu.add(0, DELETE_VOTE, 0, "删除");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	} 	
    public boolean onContextItemSelected(MenuItem item) { 
    	try{
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();   
        	final View view = info.targetView;  	
        	// The id is captured here so that the dialog's OK handler, which runs later, posts the
        	// id of the row that was long-pressed.
        	final int voteId = ((VoteItem)view.getTag()).getId();
        	switch (item.getItemId()){   
        	    case DELETE_VOTE : {   
        				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        				alertDialog.setMessage("确认删除吗?");
        				alertDialog.setTitle("提示");
        				//ok
        				alertDialog.setPositiveButton("确认",new DialogInterface.OnClickListener() {
        								@Override
        								public void onClick(DialogInterface dialog, int which) {
        									dialog.dismiss();
        									try{
        					    	    		NetAdapter na = new NetAdapter(Votes.this);
        					    	    		na.addParam("vote.id", voteId);
        					    	    		// The reply comes back to onNetOpSuccess with opId
        					    	    		// DELETE_VOTE.
        					    	    		na.post(NetActions.DELETE_VOTE, true, false, Votes.this, DELETE_VOTE, null);
        				    	    		}catch (Exception e) {
        							    		e.printStackTrace();
        									}
        								}
        							});
        				//cancel
        				alertDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
        								@Override
        								public void onClick(DialogInterface dialog, int which) {
        									dialog.dismiss();
        								}
        							});
        				alertDialog.create().show();
        				break;  
        	    } 
            }     
    	}catch (Exception e) {
			e.printStackTrace();
		}
   	    // The base handler is called for every item, after any dialog has been shown.
   	    return super.onContextItemSelected(item);   
    } 	
    
	@Override
	protected void getList(int page) {
		try{
			 NetAdapter na = new NetAdapter(this);
			 // The page number is sent as given, and the user list also sends the user id.
			 // refreshBackground is passed on with either request.
			 na.addParam("page", page);
			 if(this.mode.equals(MODE_ALL)){
				 na.get(NetActions.GET_ALL_VOTE_LIST, false, this.refreshBackground, this, GET_VOTE_LIST, null);	 
			 }
			 else if(this.mode.equals(MODE_USER)){
				 na.addParam("userId", new UserOp(this).getUserId());
				 na.get(NetActions.GET_USER_VOTE_LIST, false, this.refreshBackground, this, GET_VOTE_LIST, null);
			 }
		}catch (Exception e) {
			e.printStackTrace();					 
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the base class, so this activity handles no
		// key itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return false;
	}
		
	/**
	 * Expects a votes root holding vote elements, each with id, content, optionCount, authorName
	 * and createTime children, plus page, pageCount and admins values. Field tags must sit inside
	 * a vote, because vi is null before the first vote tag; the resulting exception ends parsing
	 * with nothing shown. A non-numeric id, optionCount, page or pageCount ends it the same way.
	 */
	private void fillList(String result){
		ArrayList<VoteItem> votes = null;
		VoteItem vi = null;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String content = parser.getName();
						if (content.equals("votes")) {
							votes = new ArrayList<VoteItem>();
						}
						else if (content.equals("vote")) {
							vi = new VoteItem();			
						}
						else if (content.equals("id")) {
							vi.setId(new Integer(parser.nextText()));
						}
						else if (content.equals("content")) {
							vi.setContent(parser.nextText());
						}
						else if (content.equals("optionCount")) {
							vi.setOptionCount(new Integer(parser.nextText()));
						}
						else if (content.equals("authorName")) {
							vi.setAuthorName(parser.nextText());
						}
						else if (content.equals("createTime")) {
							vi.setCreateTime(parser.nextText());
						}
						else if (content.equals("page")) {
							this.page = new Integer(parser.nextText());						
						}
						else if (content.equals("pageCount")) {
							this.pageCount = new Integer(parser.nextText());										
						}
						else if (content.equals("admins")) {
							// The admins list is rebuilt for each reply that has this tag; for
							// example "a,b" becomes [a, b]. A reply without the tag keeps the
							// earlier list.
							admins = new ArrayList<String>();
							String strs[] = parser.nextText().split(",");
							for(int i=0;i<strs.length;i++) 
								admins.add(strs[i]);
						}
						break;
					case XmlPullParser.END_TAG:
						content = parser.getName();
						// A vote is added only at its end tag, after all its fields are set.
						if (content.equals("vote")) {
							votes.add(vi);
						}
						break;
				}
				parser.next();
			}  
			// With no votes tag there is no list to show, so the failure toast appears.
			if (votes != null) {
		 		  if (votes.isEmpty()) {					 
			 		  // An empty list still replaces the adapter's rows, so a deleted last vote
			 		  // disappears, and paging is hidden.
			 		  this.hiddenPageInfos(); 
			 		  Toast.makeText(this, "没有内容…", Toast.LENGTH_SHORT).show();
			 		  ((VoteListAdapter)this.getListAdapter()).setVotes(votes);
			 		  return;
				  } else {
					  // Paging controls show whenever pageCount is not 1, and a single page hides
					  // them.
					  if(pageCount!=1){
						  this.displayPageInfos();  
					  }else{
						  this.hiddenPageInfos();  
					  }
					  // A background reload, such as the one after a deletion, swaps rows into the
					  // current adapter and clears the flag. Other loads install a new adapter.
					  if (refreshBackground) {
						((VoteListAdapter)this.getListAdapter()).setVotes(votes);
						refreshBackground = false;
						return;
					  } 
					  VoteListAdapter vla = null;
					  if(this.mode.equals(MODE_ALL)){
						  vla = new VoteListAdapter(this, votes); 
					  }else{
						  vla = new VoteListAdapter(this, votes);
					  }
					  super.setListAdapter(vla);
				  }
			  } else {
				  Toast.makeText(this, "内容解析失败…", Toast.LENGTH_SHORT).show();						 
		      }			  	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onNetOpSuccess(String result, int opId, Object tag){
		if(opId == DELETE_VOTE) {
			Toast.makeText(this, "操作成功！", Toast.LENGTH_SHORT).show();
			// Reloads the page that was on screen, marked as a background refresh so fillList
			// updates the existing adapter instead of creating one.
			this.refreshBackground = true;
			this.amtDirection = "none";
			this.getList(this.page);
		}else if(opId == GET_VOTE_LIST){
			fillList(result);
			this.displayAnimation();
		}
	}
	
	public void onNetOpFailed(String msg, int requestId, Object tag){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		// Clearing the flag makes the next successful load build a new adapter instead of updating
		// the current one in place.
		this.refreshBackground = false;
	}
}
