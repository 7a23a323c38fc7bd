/*
 * Holds one vote's fields and writes them into the four TextViews of a vote row. The row's tag is
 * set to the vote, so a click or context-menu handler can get the VoteItem, and through getId its
 * id, back from the view.
 */
package com.eldevo.android.data;

import android.view.View;
import android.widget.TextView;

import com.eldevo.android.R;

/**
 * One vote; fillItem binds it onto a vote_item view and stores this object as the view's tag.
 */
public class VoteItem {
	private int id;
	private String content;
	private int optionCount;
	private String authorName;
	private String createTime;

	/**
	 * 填充列表项
	 */
	public void fillItem(View innerView) {
		innerView.setTag(this);
		((TextView)innerView.findViewById(R.id.content)).setText(this.content);
		((TextView)innerView.findViewById(R.id.optionCount)).setText("选项数：" + this.optionCount);
		((TextView)innerView.findViewById(R.id.authorName)).setText("— " + this.authorName);
		((TextView)innerView.findViewById(R.id.createTime)).setText(this.createTime);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setOptionCount(int optionCount) {
		this.optionCount = optionCount;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
