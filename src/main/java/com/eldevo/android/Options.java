/*
 * Shows one vote's header and a paged list of its options, requested from the server with the
 * "voteId" extra of the launching intent. getList sends the request, and onNetOpSuccess routes
 * each reply by its operation id. A list reply goes to fillList, which first lets fillVoteItem
 * parse the vote header and then parses the option items from the same XML string. Voting,
 * deleting and adding an option are sent through NetAdapter, and a successful reply reloads the
 * current page in the background. The header views are inflated and wired before super.onCreate is
 * called.
 */
package com.eldevo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.common.NetActions;
import com.eldevo.android.data.OptionItem;
import com.eldevo.android.data.OptionListAdapter;
import com.eldevo.android.data.VoteItem;

import commons.android.CustomListActivity;
import commons.android.NetAdapter;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserOp;

public class Options extends CustomListActivity implements NetAdapter.OnNetOpListener{
	private TextView voteTipText, optionTipText;
	private LinearLayout customListHeader,
				voteLayout, addOptionLayout;
	private Button addOptionBtn, confirmBtn;
	private EditText optionEdit;
	/**
	 * Vote parsed by fillVoteItem; onCreateContextMenu compares its author with the logged-in
	 * nickname, so it must be set before a row is long-pressed or tapped.
	 */
	private VoteItem vi;
	
	/**
	 * ADD_OPTION serves both as the NetAdapter operation id and as the request code passed to
	 * gotoVerify.
	 */
	private static final int ADD_OPTION = 0;
	/**
	 * Network operation ids, matched only in onNetOpSuccess; they share numbers with the menu ids
	 * below without clashing, because those are matched only in onContextItemSelected.
	 */
	private static final int GET_OPTION_LIST = 1, OPTION_OP = 2;
	private static final int DELETE_OPTION = 3, UP_OPTION = 1, DOWN_OPTION = 2;
	
	@Override
    public void onCreate(Bundle icicle) {
		// The header starts from the vote_item layout with option_list_header appended; passing
		// false builds it against the list's layout params without attaching it.
		customListHeader = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.vote_item, list, false);
		customListHeader.addView(LayoutInflater.from(this).inflate(R.layout.option_list_header, list, false));
		voteLayout = (LinearLayout)customListHeader.findViewById(R.id.voteLayout);
		// The vote block, add button and both tips stay hidden until a reply has been parsed and
		// decides which of them to show.
		voteLayout.setVisibility(LinearLayout.GONE);
		addOptionBtn = (Button)customListHeader.findViewById(R.id.addOptionBtn);
		addOptionBtn.setOnClickListener(this);
		addOptionBtn.setVisibility(Button.GONE);
		voteTipText = (TextView)customListHeader.findViewById(R.id.voteTipText);
		voteTipText.setVisibility(TextView.GONE);
		optionTipText = (TextView)customListHeader.findViewById(R.id.optionTipText);
		optionTipText.setVisibility(TextView.GONE);
		addOptionLayout = (LinearLayout)customListHeader.findViewById(R.id.addOptionLayout);
		optionEdit = (EditText)customListHeader.findViewById(R.id.optionEdit);
		confirmBtn = (Button)customListHeader.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);
		super.onCreate(icicle);
    }
	
	@Override
	protected View getCustomListHeader() {
		return customListHeader;
	}
	
	@Override
	protected void setCustomListAdapter() {
		setListAdapter(new OptionListAdapter(this, new ArrayList<OptionItem>()));
	}
	
	/**
	 * The reply arrives in onNetOpSuccess tagged GET_OPTION_LIST; a missing extras bundle throws
	 * here and is only printed.
	 */
	protected void getList(int page) {
		try {
			NetAdapter na = new NetAdapter(this);
			na.addParam("vote.id", getIntent().getExtras().getString("voteId"));
			na.addParam("page", page);
			na.get(NetActions.GET_OPTION_LIST, false, 
					refreshBackground, this, GET_OPTION_LIST, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pull-parses the reply until the closing vote tag and then returns, leaving the option items
	 * to fillList. Child tags are read into vi only after a vote tag has created it. page,
	 * pageCount and admins are read wherever they appear before that point.
	 */
	private void fillVoteItem(String result) throws Exception {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));
			while (true) {
				int eventType = parser.getEventType();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String content = parser.getName();
						// Each nextText call moves the parser to the element's end tag, so the
						// parser.next at the bottom of the loop steps past it.
						if (content.equals("vote")) {
							vi = new VoteItem();
						} else if (vi != null) {
							if (content.equals("id")) {
								vi.setId(new Integer(parser.nextText()));
							} else if (content.equals("content")) {
								vi.setContent(parser.nextText());
							} else if (content.equals("optionCount")) {
								vi.setOptionCount(new Integer(parser.nextText()));
							} else if (content.equals("authorName")) {
								vi.setAuthorName(parser.nextText());
							} else if (content.equals("createTime")) {
								vi.setCreateTime(parser.nextText());
							} 
						} 
						if (content.equals("page")) {
							page = new Integer(parser.nextText());
						} else if (content.equals("pageCount")) {
							pageCount = new Integer(parser.nextText());
						} else if (content.equals("admins")) {
							admins = new ArrayList<String>();
							// Admin names come as one comma-separated text, e.g. "a,b" becomes
							// ["a","b"]; an empty text gives a single empty name.
							String strs[] = parser.nextText().split(",");
							for (int i = 0; i < strs.length; i++) 
								admins.add(strs[i]);
						}
						break;
					case XmlPullParser.END_TAG:
						content = parser.getName();
						if (content.equals("vote")) {
							vi.fillItem(customListHeader);
							voteLayout.setVisibility(LinearLayout.VISIBLE);
							// The vote's author gets the add-option button; everyone else sees the
							// tip text instead.
							UserOp userOp = new UserOp(this);
							if (userOp.isLogin() && 
									userOp.getNickname().equals(vi.getAuthorName())) {
								addOptionBtn.setVisibility(Button.VISIBLE);
							} else {
								optionTipText.setVisibility(TextView.VISIBLE);
							}
							return;
						}
						break;
					}
					parser.next();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the whole reply a second time for option items, then chooses between a failure toast,
	 * an empty list, or a filled list with paging shown or hidden.
	 */
	private void fillList(String result) {
		try {
			fillVoteItem(result);
			ArrayList<OptionItem> options = null;
			OptionItem oi = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));
			while (true) {
				int eventType = parser.getEventType();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String content = parser.getName();
						// Items are collected only after an options tag has been seen; if it never
						// appears, options stays null and the parse is reported as failed.
						if (content.equals("options")) {
							options = new ArrayList<OptionItem>();
						} else if (options != null) {
							if (content.equals("optionItem")) {
								oi = new OptionItem();
							} else if (oi != null) {
								if (content.equals("id")) {
									oi.setId(new Integer(parser.nextText()));
								} else if (content.equals("content")) {
									oi.setContent(parser.nextText());
								} else if (content.equals("upCount")) {
									oi.setUpCount(new Integer(parser.nextText()));
								} else if (content.equals("downCount")) {
									oi.setDownCount(new Integer(parser.nextText()));
								} else if (content.equals("authorName")) {
									oi.setAuthorName(parser.nextText());
								} else if (content.equals("createTime")) {
									oi.setCreateTime(parser.nextText());
								} 
							}
						} 
						// page and pageCount are read again here because fillVoteItem stops at the
						// closing vote tag and never reaches tags after it.
						if (content.equals("page")) {
							page = new Integer(parser.nextText());
						} else if (content.equals("pageCount")) {
							pageCount = new Integer(parser.nextText());
						} else if (content.equals("admins")) {
							admins = new ArrayList<String>();
							String strs[] = parser.nextText().split(",");
							for (int i = 0; i < strs.length; i++) 
								admins.add(strs[i]);
						}
						break;
					case XmlPullParser.END_TAG:
						content = parser.getName();
						// Each item is added on its closing tag, once all its child fields have
						// been set.
						if (content.equals("optionItem")) {
							options.add(oi);
						}
						break;
					}
					parser.next();
				}
			}
			
			// A null list means no options element was found, which is different from an empty
			// list, where the vote simply has no options.
			if (options == null) {
				Toast.makeText(this, "内容解析失败…", Toast.LENGTH_SHORT).show();
				
				return;
			} else if (options.isEmpty()) {
				hiddenPageInfos();
				voteTipText.setVisibility(TextView.GONE);
				Toast.makeText(this, "这个投票一个选项也没有…", Toast.LENGTH_SHORT).show();
				((OptionListAdapter)getListAdapter()).setOptions(options);
				return;
			} else {
				voteTipText.setVisibility(TextView.VISIBLE);
				// Paging controls are shown only when there is more than one page, e.g. pageCount
				// 3 shows them and pageCount 1 hides them.
				if (pageCount != 1) 
					displayPageInfos();
				else 
					hiddenPageInfos();
			}
			
			// A background refresh updates the existing adapter in place and clears the flag;
			// otherwise a new adapter replaces the old one.
			if (refreshBackground) {
				((OptionListAdapter)getListAdapter()).setOptions(options);
				refreshBackground = false;
			} else 
				setListAdapter(new OptionListAdapter(this, options));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		try {
			// A plain tap on a row opens the same context menu as a long press.
			super.openContextMenu(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			// Every row offers the vote item; delete is added only for the vote's logged-in
			// author, the option's author, or a name in the admins list.
			menu.add(Menu.NONE, UP_OPTION, Menu.NONE, "投票：选这条！");
			View view = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
			// The row view's tag is read as the OptionItem shown in that row.
			OptionItem oi = (OptionItem)view.getTag();
			UserOp userOp = new UserOp(this);
			if ((userOp.isLogin() && 
					userOp.getNickname().equals(vi.getAuthorName())) || 
					userOp.getNickname().equals(oi.getAuthorName()) || 
					(admins != null && admins.contains(userOp.getNickname()))) 
				menu.add(Menu.NONE, DELETE_OPTION, Menu.NONE, "删除");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {	
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			View view = info.targetView;
			// Declared final so the delete dialog's listener can capture it after this method has
			// returned.
			final int optionId = ((OptionItem)view.getTag()).getId();
			switch (item.getItemId()) {
			case UP_OPTION:
				try {
					NetAdapter na = new NetAdapter(this);
					na.addParam("option.id", optionId);
					na.get(NetActions.UP_OPTION, false, false, this, OPTION_OP, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case DOWN_OPTION:
				try {
					NetAdapter na = new NetAdapter(this);
					na.addParam("option.id", optionId);
					na.get(NetActions.DOWN_OPTION, false, false, this, OPTION_OP, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case DELETE_OPTION:
				// A delete is posted only after the user confirms in this dialog; cancel only
				// dismisses it.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
				alertDialog.setMessage("确认删除吗?"); 
				alertDialog.setTitle("提示"); 
				alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss(); 
						try {
							NetAdapter na = new NetAdapter(Options.this);
							na.addParam("option.id", optionId);
							na.post(NetActions.DELETE_OPTION, 
									true, false, Options.this, OPTION_OP, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} 
				}); 
				alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss(); 
					} 
				}); 
				alertDialog.create().show(); 
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    
		// The base result is returned whichever branch ran.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		try {
			super.onClick(v);
			if (confirmBtn.equals(v)) {
				// Input must be non-empty and at most 120 chars by String.length, e.g. 121
				// characters is rejected with a toast.
				if (optionEdit.getText() == null || optionEdit.getText().toString().equals("")) 
					Toast.makeText(this, "选项内容不能为空…", Toast.LENGTH_SHORT).show();
				else if (optionEdit.getText().toString().length() > 120) 
					Toast.makeText(this, "内容不能超过120字符…", Toast.LENGTH_SHORT).show();
				else {
					UserOp userOp = new UserOp(this);
					// A user who is not logged in is sent to verification first, and the option is
					// added later in onActivityResult.
					if (userOp.isLogin()) 
						addOption();
					else 
						userOp.gotoVerify(ADD_OPTION);
				}
			} else if (addOptionBtn.equals(v)) {
				// The same button toggles the input row open and closed and switches its label to
				// match.
				if (addOptionLayout.getVisibility() == LinearLayout.GONE) {
					addOptionLayout.setVisibility(LinearLayout.VISIBLE);
					addOptionBtn.setText("结束添加");
				} else {
					addOptionLayout.setVisibility(LinearLayout.GONE);
					addOptionBtn.setText("添加选项");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addOption() throws Exception {
		NetAdapter na = new NetAdapter(this);
		na.addParam("option.vote.id", getIntent().getExtras().getString("voteId"));
		na.addParam("option.content", optionEdit.getText().toString());
		na.post(NetActions.ADD_OPTION, true, false, this, ADD_OPTION, null);
	}
	
	/**
	 * Any activity result, whatever its request or result code, adds the option when loginOK
	 * reports a successful login.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			UserOp userOp = new UserOp(this);
			if (userOp.loginOK()) 
				addOption();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNetOpSuccess(String result, int opId, Object tag) {
		try {
			if (opId == OPTION_OP) {
				Toast.makeText(this, "操作成功！", Toast.LENGTH_SHORT).show();
				// Setting the flag before getList makes fillList update the current adapter rather
				// than replace it.
				refreshBackground = true;
				getList(page);
			} else if (opId == GET_OPTION_LIST) {
				fillList(result);
				displayAnimation();
			} else if (opId == ADD_OPTION) {
				Toast.makeText(this, "添加成功！", Toast.LENGTH_SHORT).show();
				// The input is cleared only after the server confirms the add.
				optionEdit.setText(null);
				refreshBackground = true;
				getList(page);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag) {
		// Every failure, whatever its operation id, is shown as a short toast of the server's
		// message.
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}
}
