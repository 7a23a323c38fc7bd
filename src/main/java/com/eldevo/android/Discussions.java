/*
 * Shows a paged list of one vote's discussions, loaded from the server as XML and bound through
 * DiscussionListAdapter. getList requests a page, and onNetOpSuccess routes the reply by operation
 * id to fillList. fillList sets the inherited page, pageCount and admins fields before it fills
 * the list. Tapping a row opens its context menu, whose entries depend on whether the user is the
 * vote's author, the discussion's author or an admin. The menu can post an option conversion or a
 * deletion, or pass a reply to the create-discussion tab through shared properties.
 */
package com.eldevo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eldevo.android.common.NetActions;
import com.eldevo.android.common.Props;
import com.eldevo.android.data.DiscussionItem;
import com.eldevo.android.data.DiscussionListAdapter;

import commons.android.CustomListActivity;
import commons.android.NetAdapter;
import commons.android.PropAdapter;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserOp;

public class Discussions extends CustomListActivity implements NetAdapter.OnNetOpListener {
	/**
	 * Operation ids are passed to NetAdapter and matched in onNetOpSuccess to tell list loads,
	 * deletions and option conversions apart.
	 */
	private static final int GET_DISCUSSION_LIST = 0;
	private static final int DISCUSSION_OP = 1;	
	private static final int DISCUSSION_TO_OPTION_OP = 2;	
	
	/**
	 * Context menu item ids are offset from Menu.FIRST; the switch in onContextItemSelected needs
	 * them to be distinct.
	 */
	private static final int DISCUSSION_TO_OPTION = Menu.FIRST;	
	private static final int REPLY_DISCUSSION = Menu.FIRST + 1;		
	private static final int DELETE_DISCUSSION = Menu.FIRST + 2;	
	
	public static final String MODE_ALL = "all";

	/**
	 * Read from the "mode" intent extra; list loading in getList and the context menu entries only
	 * happen in MODE_ALL.
	 */
	private String mode;
	
	@Override	
	public void onCreate(Bundle icicle) {  
		try {
			// The mode is read before super.onCreate; if the extras or the mode are missing, the
			// exception is caught here and super.onCreate is skipped.
			mode = getIntent().getExtras().getString("mode");
			mode.equals(MODE_ALL);
			super.onCreate(icicle);
		} catch (Exception e) {
			e.printStackTrace();		
		}		
    }     	
	
	@Override
	protected void setCustomListAdapter() {
		this.setListAdapter(new DiscussionListAdapter(this, new ArrayList<DiscussionItem>()));
	}
	
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		try {
			// A plain tap opens the same context menu as a long press.
			super.openContextMenu(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,  
            ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);			
			View view = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;

			// Each row view carries its DiscussionItem as its tag, which is how the menu finds the
			// tapped discussion.
			DiscussionItem di = (DiscussionItem) view.getTag();
			if (mode.equals(MODE_ALL)) {			
				UserOp userOp = new UserOp(this);
				// The option conversion entry is offered only to the logged-in vote author, and
				// only for discussions whose type is not 1.
				if (di.getType() != 1) { 
					if (userOp.isLogin() && userOp.getNickname().equals(getIntent().getExtras().getString("voteAuthorName")))	
						menu.add(0, DISCUSSION_TO_OPTION, 0, "添加到本投票的选项");
				}
				menu.add(0, REPLY_DISCUSSION, 0, "回复"); 
				// Delete is offered to the logged-in vote author, to a user whose nickname matches
				// the discussion's author, or to any nickname in the admins list from the last
				// parsed page.
				if ((userOp.isLogin() && userOp.getNickname().equals(getIntent().getExtras().getString("voteAuthorName"))) || 
						userOp.getNickname().equals(di.getAuthorName()) || (admins != null && admins.contains(userOp.getNickname())))  
					menu.add(0, DELETE_DISCUSSION, 0, "删除"); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			View view = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView;
			final int discussionId = ((DiscussionItem)view.getTag()).getId();
			final String discussionContent = ((DiscussionItem)view.getTag()).getContent();
			
			PropAdapter pa = new PropAdapter(this);
			switch (item.getItemId()) {
			case DISCUSSION_TO_OPTION:
				NetAdapter na = new NetAdapter(this);
				na.addParam("discussion.id", discussionId);
				na.post(NetActions.DISCUSSION_TO_OPTION, true, false, this, DISCUSSION_TO_OPTION_OP, null);
				break;
			case REPLY_DISCUSSION:
				// The reply target is handed to CreateDiscussion through stored properties rather
				// than intent extras; its onResume consumes them.
				pa.setProperty(Props.REPLY_DISCUSSION_ID, Integer.valueOf(discussionId).toString());
				pa.setProperty(Props.REPLY_DISCUSSION_CONTENT, discussionContent);
				pa.commit();

				Intent intent = new Intent().setClass(this, VoteCenter.class);
				intent.putExtra("tabName", VoteCenter.CREATE_DISCUSSION);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case DELETE_DISCUSSION:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
		        alertDialog.setMessage("确认删除吗?");  
		        alertDialog.setTitle("提示");  
		        // Deletion waits for the positive button; the request is tagged DISCUSSION_OP so a
		        // success reloads the list.
		        alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
		             public void onClick(DialogInterface dialog, int which) {  
		            	 dialog.dismiss();
		            	 try {
		            		 NetAdapter na = new NetAdapter(Discussions.this);
		            		 na.addParam("discussion.id", discussionId);
		            		 na.post(NetActions.DELETE_DISCUSSION, true, false, Discussions.this, DISCUSSION_OP, null);
		            	 } catch (Exception e) {
		            		 e.printStackTrace();  
		            	 }
		             }  
		        });  
		        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		             public void onClick(DialogInterface dialog, int which) {  
		                dialog.dismiss();
		             }  
		        });  
		        alertDialog.create().show();
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	} 
  
    @Override
	protected void getList(int page) {
    	try {
			NetAdapter na = new NetAdapter(this);
			// A page is requested only in MODE_ALL; in any other mode nothing is sent.
			// refreshBackground is passed through to NetAdapter.get.
			na.addParam("page", page);
			if (mode.equals(MODE_ALL)) {
				na.addParam("vote.id", getIntent().getExtras().getString("voteId"));
				na.get(NetActions.GET_DISCUSSION_LIST, false, refreshBackground, this, GET_DISCUSSION_LIST, null);
			}
    	} catch (Exception e) {
    		e.printStackTrace();  
    	}
    } 
    
    private void fillList(String result) {
    	try {
    		DiscussionItem di = null;
    		ArrayList<DiscussionItem> discussions = null;

    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
    		XmlPullParser parser = factory.newPullParser();
    		parser.setInput(new StringReader(result));
    		// Each pass reads the current event, handles it and then advances with parser.next();
    		// nextText already moves to the matching end tag, so the following next() steps past
    		// it.
    		while (true) {
    			int eventType = parser.getEventType();    
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				
    			switch (eventType) {
    			case XmlPullParser.START_TAG:
    				String content = parser.getName();
    				// Field tags fill the DiscussionItem created by the latest discussion start
    				// tag. id and type are parsed as integers, so non-numeric text throws and is
    				// caught below, leaving the list unchanged.
    				if (content.equals("discussions"))
    					discussions = new ArrayList<DiscussionItem>();
    				else if (content.equals("discussion"))
    					di = new DiscussionItem();
    				else if (content.equals("id"))
    					di.setId(new Integer(parser.nextText()));
    				else if (content.equals("replyDiscussionContent"))
    					di.setReplyDiscussionContent(parser.nextText());
    				else if (content.equals("replyDiscussionAuthorName"))
    					di.setReplyDiscussionAuthorName(parser.nextText());
    				else if (content.equals("content"))
    					di.setContent(parser.nextText());
    				else if (content.equals("type"))
    					di.setType(new Integer(parser.nextText()));
    				else if (content.equals("authorName"))
    					di.setAuthorName(parser.nextText());
    				else if (content.equals("createTime"))
    					di.setCreateTime(parser.nextText());
    				else if (content.equals("page"))
    					page = new Integer(parser.nextText());
    				else if (content.equals("pageCount"))
    					pageCount = new Integer(parser.nextText());
    				else if (content.equals("admins")) {
    					// The admins value is split on commas: "a,b" gives the entries "a" and
    					// "b".
    					admins = new ArrayList<String>(); 
    					String[] strs = parser.nextText().split(",");
    					for (int i=0; i< strs.length; i++)
    						admins.add(strs[i]);
    				}
    				break;
    			case XmlPullParser.END_TAG:
    				// A discussion is added to the list only at its end tag, after all its fields
    				// have been set.
    				if (parser.getName().equals("discussion")) {
    					discussions.add(di);
    				}
    				break;
    			case XmlPullParser.START_DOCUMENT:
    				break;
    			}
    			parser.next();
    		}
		    // discussions stays null when no discussions tag appeared, and that is reported as a
		    // parse failure.
		    if (discussions != null) {
				// An empty page hides the paging info and empties the adapter's data before
				// returning.
				if (discussions.isEmpty()) {
					hiddenPageInfos();
					Toast.makeText(this, "没有内容…", Toast.LENGTH_SHORT).show();
					((DiscussionListAdapter)getListAdapter()).setDiscussions(discussions);
					return;
				}
				// Paging info is shown whenever pageCount is not 1.
				if (pageCount != 1)
					displayPageInfos();
				else
					hiddenPageInfos();
		    	// A background refresh reuses the current adapter and then clears the flag;
		    	// otherwise a new adapter replaces it.
		    	if (refreshBackground) {
		    		((DiscussionListAdapter)getListAdapter()).setDiscussions(discussions);
		    		refreshBackground = false;
		    	} else
	        		this.setListAdapter(new DiscussionListAdapter(this, discussions));
    		} else
    			Toast.makeText(this, "内容解析失败…", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onNetOpSuccess(String result, int opId, Object tag) {
		// After a conversion to an option, the current page reloads in the background,
		// NEED_REFRESH is set and VoteCenter is brought forward on its options tab.
		if (opId == DISCUSSION_TO_OPTION_OP) {
			Toast.makeText(this, "操作成功！", Toast.LENGTH_SHORT).show();
			// Setting refreshBackground before getList makes fillList swap the data into the
			// existing adapter.
			refreshBackground = true;
			amtDirection = "none";
			getList(page);
			PropAdapter pa = new PropAdapter(this);
			pa.setProperty(Props.NEED_REFRESH, "yes");
			pa.commit();
			Intent intent = new Intent(this, VoteCenter.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tabName", VoteCenter.OPTIONS);
			startActivity(intent);
		} else if (opId == DISCUSSION_OP) {
			Toast.makeText(this, "操作成功！", Toast.LENGTH_SHORT).show();
			refreshBackground = true;
			amtDirection = "none";
			getList(page);
		} else if (opId == GET_DISCUSSION_LIST) {
			fillList(result);
			displayAnimation();
		}
	}

	@Override
	public void onNetOpFailed(String msg, int opId, Object tag) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		// Clearing the flag keeps a failed background refresh from making the next load reuse the
		// adapter.
		refreshBackground = false;			
	}
}
