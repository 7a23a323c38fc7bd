/*
 * Binds DiscussionItem rows for a list: the shared ItemListAdapter inflates
 * R.layout.discussion_item for each row and hands it to the item's own two-argument fillItem,
 * always passing false.
 */
package com.eldevo.android.data;

import android.content.Context;
import android.view.View;

import com.eldevo.android.R;

import java.util.ArrayList;

public class DiscussionListAdapter extends ItemListAdapter<DiscussionItem> {
	public DiscussionListAdapter(Context context, ArrayList<DiscussionItem> discussions) {
		super(context, discussions, R.layout.discussion_item);
	}

	public void setDiscussions(ArrayList<DiscussionItem> discussions) {
		setItems(discussions);
	}

	@Override
	void fillItem(DiscussionItem discussion, View view) {
		discussion.fillItem(view, false);
	}
}
