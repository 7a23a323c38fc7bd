/*
 * Holds one discussion post and binds it onto a row view inflated elsewhere. fillItem finds the
 * row's child views by id and writes the post's text, author, time and vote flag into them. When
 * the post replies to another post, it also shows a quoted excerpt of that earlier post. The inner
 * listener class switches the excerpt between a shortened form and a full form on each click. The
 * only state it keeps for this is the visibility of the views.
 */
package com.eldevo.android.data;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevo.android.R;

public class DiscussionItem {
	private int id;
	private String content;
	private String authorName;
	private String createTime;
	/**
	 * These two fields describe the post being replied to. A non-empty author name turns the reply
	 * area on, and the content must then be non-null because fillItem measures its length.
	 */
	private String replyDiscussionContent;
	private String replyDiscussionAuthorName;
	private int type;

	/**
	 * 填充列表项
	 */
	public void fillItem(View innerView, boolean displayReplyCount) {
		/*
		 * 设置tag对象
		 */
		innerView.setTag(this);
		
		/*
		 * 被回复的帖子
		 */
		RelativeLayout replyDiscussionLayout = (RelativeLayout)innerView.findViewById(R.id.replyDiscussion);
		
		/*
		 * 设置是否是投票选项
		 */
		TextView typeView = (TextView)innerView.findViewById(R.id.typeView);
		// Only type 1 shows the vote notice; any other value hides the label.
		if(this.type==1){
			typeView.setText("已被设为投票选项！");
			typeView.setVisibility(View.VISIBLE);
		}
		else
			typeView.setVisibility(View.GONE);
		
		/*
		 * 折叠
		 */
		TextView unfold = (TextView)innerView.findViewById(R.id.unfold);
		
		/*
		 * 被回复的帖子的内容
		 */
		TextView replyDiscussionContentView = (TextView)innerView.findViewById(R.id.replyDiscussionContent);
		
		/*
		 * 被回复的帖子的作者昵称
		 */
		TextView replyDiscussionAuthorNameView = (TextView)innerView.findViewById(R.id.replyDiscussionAuthorName);
		
		/*
		 * 若有“回复的帖子”存在，则显示该区域
		 */
		if(replyDiscussionAuthorName!=null&&!replyDiscussionAuthorName.equals("")){
			//显示被回复的贴子区域
			replyDiscussionLayout.setVisibility(View.VISIBLE);
			
			//准备展开后的回复贴子的内容
			String content = "回复：“ "+this.replyDiscussionContent;
			//准备折叠过的回复贴子的内容
			String filterContent = "回复：“ "+this.replyDiscussionContent+" ”";
			
			//如果回复贴子内容超过10个字符，就将内容缩短并加注省略号
			if(this.replyDiscussionContent.length()>10)
				filterContent = "回复：“ "+this.replyDiscussionContent.substring(0, 10)+"… ”";
				
			//填充被回复的帖子的内容，默认是折叠过的（简短的）
			replyDiscussionContentView.setText(filterContent);
			
			//填充被回复的帖子的作者昵称
			replyDiscussionAuthorNameView.setText("— "+this.replyDiscussionAuthorName+" ”");
			// The author line starts hidden and the unfold hint visible; the listener reads this
			// as the collapsed state. Because every fill resets both, a reused row always starts
			// collapsed. When expanded, the full text has no closing quote and this line supplies
			// it after the name. The collapsed text carries its own closing quote while this line
			// stays hidden.
			replyDiscussionAuthorNameView.setVisibility(View.GONE);
			unfold.setVisibility(View.VISIBLE);
			
			//设置监听器（方法见类最下方）
			clickReplyDiscussion cp = new clickReplyDiscussion(unfold, replyDiscussionContentView, 
					replyDiscussionAuthorNameView, content, filterContent);
			// A fresh listener is set on every fill, replacing the one left by the item this row
			// showed before, so clicks always act on this item's texts. Example: for a
			// 15-character reply, clicks alternate between its first 10 characters plus an
			// ellipsis and the whole text with the author line. A reply of exactly 10 characters
			// is never shortened.
			replyDiscussionLayout.setOnClickListener(cp);
			
		}
		else
			replyDiscussionLayout.setVisibility(View.GONE);
		
		/*
		 * 填充回复贴子内容
		 */
		TextView contentView = (TextView)innerView.findViewById(R.id.content);
		contentView.setText(this.content);
		
		/*
		 * 设置作者昵称
		 */
		TextView nicknameView = (TextView)innerView.findViewById(R.id.authorName);
		nicknameView.setText("— "+this.authorName);
		
		/*
		 * 设置时间
		 */
		TextView createTimeView = (TextView)innerView.findViewById(R.id.createTime);
		createTimeView.setText(this.createTime);
		
		/*
		 * 统计数字
		 */
		TextView countsView = (TextView)innerView.findViewById(R.id.counts);
		StringBuffer sb = new StringBuffer();
		if(!sb.toString().equals("")){
			countsView.setText(sb.toString());
			countsView.setVisibility(TextView.VISIBLE);
		}
		else
			countsView.setVisibility(TextView.GONE);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getReplyDiscussionContent() {
		return replyDiscussionContent;
	}

	public void setReplyDiscussionContent(String replyDiscussionContent) {
		this.replyDiscussionContent = replyDiscussionContent;
	}

	public String getReplyDiscussionAuthorName() {
		return replyDiscussionAuthorName;
	}

	public void setReplyDiscussionAuthorName(String replyDiscussionAuthorName) {
		this.replyDiscussionAuthorName = replyDiscussionAuthorName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Keeps the three views of one reply area and both prepared texts, so a click can swap them
	 * without going back to the item.
	 */
	private class clickReplyDiscussion implements View.OnClickListener{
		TextView unfold, replyDiscussionContent, replyDiscussionAuthorName;
		String content, filterContent;
		
		public clickReplyDiscussion(TextView unfold,TextView replyDiscussionContent,
				TextView replyDiscussionAuthorName, String content, String filterContent){
			this.unfold = unfold;
			this.replyDiscussionContent = replyDiscussionContent;
			this.replyDiscussionAuthorName = replyDiscussionAuthorName;
			this.content = content;
			this.filterContent = filterContent;
		}
		
		@Override
		public void onClick(View v) {
			// The author line's visibility is the only state: GONE means collapsed. This branch
			// expands by showing the full text and the author and hiding the unfold hint. The else
			// branch restores the collapsed look that fillItem set up.
			if(this.replyDiscussionAuthorName.getVisibility()==View.GONE){
				this.unfold.setVisibility(View.GONE);
				this.replyDiscussionContent.setText(this.content);
				this.replyDiscussionAuthorName.setVisibility(View.VISIBLE);
			}
			else{
				this.unfold.setVisibility(View.VISIBLE);
				this.replyDiscussionAuthorName.setVisibility(View.GONE);
				this.replyDiscussionContent.setText(this.filterContent);
			}
		}
	}
}
