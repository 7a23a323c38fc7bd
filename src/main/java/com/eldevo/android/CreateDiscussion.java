/*
 * Lets the user post a discussion on the vote named by the "voteId" intent extra, or reply to an
 * earlier discussion. onResume picks up reply mode from the REPLY_DISCUSSION_ID and
 * REPLY_DISCUSSION_CONTENT properties and removes them once read, and init sets the heading and
 * quoted text to match. onClick checks the text and then either posts through updateDiscussion or
 * starts verification; onActivityResult posts after a successful login. A successful post clears
 * reply mode, sets NEED_REFRESH and returns to VoteCenter's discussions tab.
 */
package com.eldevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.common.NetActions;
import com.eldevo.android.common.Props;

import commons.android.NetAdapter;
import commons.android.PropAdapter;

import user.android.UserOp;

public class CreateDiscussion extends Activity implements View.OnClickListener, NetAdapter.OnNetOpListener {
	private Button confirmBtn;

	private EditText contentEdit;
	
	private TextView title;

	private TextView replyDiscussionView;

	/**
	 * Non-null only while replying; it decides both the heading in init and whether
	 * updateDiscussion sends the reply id.
	 */
	private String replyDiscussionId;
	
	private String replyDiscussionContent;

	/**
	 * Inclusive maximum content length: 120 characters pass the check in onClick and 121 are
	 * rejected.
	 */
	private static final int CONTENT_LEN_LIMIT = 120;

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.create_discussion);
			
			title = (TextView) findViewById(R.id.titleView);
			replyDiscussionView = (TextView) findViewById(R.id.replyDiscussionView);
			// replyDiscussionId is still null here, so the screen opens in new-post mode; onResume
			// switches it to reply mode when a reply was stored.
			init();

			contentEdit = (EditText) findViewById(R.id.contentEdit);

			confirmBtn = (Button) findViewById(R.id.confirmBtn);
			confirmBtn.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void init() {
		if (replyDiscussionId != null) {
			title.setText("回复");
			replyDiscussionView.setText(replyDiscussionContent);
			replyDiscussionView.setVisibility(View.VISIBLE);
		}
		else 
			title.setText("发表");
	}

	@Override
	public void onClick(View v) {
		try {
			if (confirmBtn.equals(v)) {
				// Empty text, or text longer than CONTENT_LEN_LIMIT, gets a toast and no request
				// is sent.
				if (contentEdit.getText().toString().length() == 0)
					Toast.makeText(this, "内容不能为空…", Toast.LENGTH_SHORT).show();
				else if (contentEdit.getText().toString().length() > CONTENT_LEN_LIMIT)
					Toast.makeText(this, "内容太多啦…", Toast.LENGTH_SHORT).show();
				else {
					UserOp userOp = new UserOp(this);
					// When the user is not logged in, gotoVerify(0) starts verification and the
					// post is sent later from onActivityResult.
					if (userOp.isLogin()) {
						updateDiscussion();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
					}
					else
						userOp.gotoVerify(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateDiscussion() throws Exception {
		NetAdapter na = new NetAdapter(this);
		// The vote id comes from the launching intent's extras; if they are missing this throws
		// and the caller's catch swallows it.
		na.addParam("discussion.vote.id", getIntent().getExtras().getString("voteId"));
		if (replyDiscussionId != null)
			na.addParam("discussion.replyDiscussion.id", replyDiscussionId);
		na.addParam("discussion.content", contentEdit.getText().toString());
		na.post(NetActions.CREATE_DISCUSSION, true, false, this, 0, null);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked; the post is sent whenever loginOK reports
		// success.
		try {
			UserOp userOp = new UserOp(this);
			if (userOp.loginOK())
				updateDiscussion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNetOpSuccess(String result, int opId, Object tag) {
		Toast.makeText(this, "提交成功！", Toast.LENGTH_SHORT).show();
		contentEdit.setText(null);
		
		// Removing both the stored reply properties and the in-memory id returns the screen to
		// new-post mode, so the next post is not sent as a reply again.
		PropAdapter pa = new PropAdapter(this);
		pa.remove(Props.REPLY_DISCUSSION_ID);
		pa.remove(Props.REPLY_DISCUSSION_CONTENT);
		pa.setProperty(Props.NEED_REFRESH, "yes");
		pa.commit();
		replyDiscussionId = null;
		
		replyDiscussionView.setText("");
		replyDiscussionView.setVisibility(View.GONE);
		title.setText("发表");

		Intent intent = new Intent(this, VoteCenter.class);
		// CLEAR_TOP brings an existing VoteCenter forward and closes the activities above it,
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tabName", VoteCenter.DISCUSSIONS);
		startActivity(intent);
	}

	@Override
	public void onNetOpFailed(String msg, int opId, Object tag) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			PropAdapter pa = new PropAdapter(this);
			// The reply properties are read, removed and committed, so a later resume does not
			// enter reply mode again; when no id is stored the current mode is kept.
			if (pa.getString(Props.REPLY_DISCUSSION_ID) != null) {
				replyDiscussionId = pa.getString(Props.REPLY_DISCUSSION_ID);
				replyDiscussionContent = pa.getString(Props.REPLY_DISCUSSION_CONTENT);
				pa.remove(Props.REPLY_DISCUSSION_ID);
				pa.remove(Props.REPLY_DISCUSSION_CONTENT);
				pa.commit();
				init();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
