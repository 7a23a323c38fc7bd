/*
 * Checks the title in onClick and posts it through updateVoteTitle when the user is logged in.
 * Otherwise it starts verification and retries the post in onActivityResult once loginOK succeeds;
 * onNetOpSuccess then clears the field.
 */
package com.eldevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldevo.android.common.NetActions;

import commons.android.NetAdapter;

import user.android.UserOp;

/**
 * Screen for creating a vote from a title. On success it opens VoteCenter with the id the server
 * returned and the logged-in user as the vote's author.
 */
public class CreateVote extends Activity implements View.OnClickListener, NetAdapter.OnNetOpListener {
	private Button confirmBtn;

	private EditText voteTitleEdit;

	/**
	 * CREATE_VOTE tags the network request so onNetOpSuccess can recognise the reply; USER_VERIFY
	 * is the request code passed to gotoVerify and checked in onActivityResult.
	 */
	private static final int CREATE_VOTE = 0;
	
	private static final int USER_VERIFY = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.create_vote);

		voteTitleEdit = (EditText) findViewById(R.id.voteTitleEdit);

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);

	}

	private void updateVoteTitle() throws Exception {
		NetAdapter na = new NetAdapter(this);
		na.addParam("vote.content", voteTitleEdit.getText().toString());
		na.post(NetActions.CREATE_VOTE, true, false, this, CREATE_VOTE, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == USER_VERIFY) {
			try {
				UserOp userOp = new UserOp(this);
				if (userOp.loginOK())
					updateVoteTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (confirmBtn.equals(v)) {
				// Titles must be 1 to 120 characters long: an empty title or one of 121 characters
				// gets a toast and no request is sent.
				if (voteTitleEdit.getText() == null || voteTitleEdit.getText().toString().equals("")) 
					Toast.makeText(this, "标题不能为空…", Toast.LENGTH_SHORT).show();
				else if (voteTitleEdit.getText().toString().length() > 120) 
					Toast.makeText(this, "标题不能超过120字符…", Toast.LENGTH_SHORT).show();
				else {
					UserOp userOp = new UserOp(this);
					if (userOp.isLogin())
						updateVoteTitle();
					else
						userOp.gotoVerify(USER_VERIFY);
				}
			}
		} catch (Exception e) {
			// 什么都不做
		}
	}

	/**
	 * This returns false without calling super, so the Activity's own key handling does not run
	 * for any key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onNetOpSuccess(String result, int opId, Object tag) {
		if (opId == CREATE_VOTE) {
			try {
				voteTitleEdit.setText(null);
				Intent intent = new Intent(this, VoteCenter.class);
				// The server's reply body is passed on unchanged as the new vote's id.
				intent.putExtra("voteId", result);
				intent.putExtra("voteAuthorName", new UserOp(this).getNickname());
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag) {
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

}
