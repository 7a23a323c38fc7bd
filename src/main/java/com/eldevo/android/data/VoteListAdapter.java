/*
 * Binds VoteItem rows for a list: each row is inflated from R.layout.vote_item and filled by the
 * vote, which tags the row with itself.
 */
package com.eldevo.android.data;

import android.content.Context;
import android.view.View;

import com.eldevo.android.R;

import java.util.ArrayList;

public class VoteListAdapter extends ItemListAdapter<VoteItem> {
	public VoteListAdapter(Context context, ArrayList<VoteItem> votes) {
		super(context, votes, R.layout.vote_item);
	}

	public void setVotes(ArrayList<VoteItem> votes) {
		setItems(votes);
	}

	@Override
	void fillItem(VoteItem vote, View view) {
		vote.fillItem(view);
	}
}
