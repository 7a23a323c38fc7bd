/*
 * Drives VoteCenter and its three tabs (Options, Discussions, CreateDiscussion) under Robolectric.
 * Each test first calls vote(), which registers a user, creates a vote over the network through
 * call() and starts VoteCenter with that vote's id and author; the tab screens are then started
 * from VoteCenter's tab intents. Replies arrive asynchronously, so every check of list contents
 * waits with until() before it asserts, and a toast is read by counting ShadowToast before an
 * action and taking the next one after it. Rights are tested by switching the logged-in user with
 * register() and login() while the same activities stay open.
 */
package com.eldevo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eldevo.android.data.DiscussionItem;

import commons.android.NetAdapter;
import commons.android.PropAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import user.android.*;

public class VoteCenterTest extends AppTest {
	/**
	 * voteId is the message the CreateVote request answers with, used as the vote's id; author is
	 * the nickname register() returned.
	 */
	private String author, voteId;
	private VoteCenter vc;

	/** A new user creates a vote and opens its VoteCenter as Votes does. */
	private void vote() throws Exception {
		author = register();
		// The content is "V" plus the nickname, which authorAddsOptionsAndAVoteCounts expects in
		// the Options header.
		voteId = call("/client/CreateVote", "vote.content", "V" + author);
		// Both extras are read back by the tabs: the first test checks that voteId reaches every
		// tab and voteAuthorName only the discussions tab.
		vc = start(VoteCenter.class, new Intent().putExtra("voteId", voteId).putExtra("voteAuthorName", author));
	}

	/** An auth request of the app's NetAdapter as the user logged in; its message. */
	private static String call(String path, String... kv) throws Exception {
		// A one-element array lets the anonymous listener hand its message out of the callback;
		// null means no answer yet, which is what until() waits on.
		String[] r = {null};
		// NetAdapter takes an activity, so a bare Activity is started only to host the request.
		NetAdapter na = new NetAdapter(start(Activity.class, null));
		// kv must hold name,value pairs, an even count.
		for (int i = 0; i < kv.length; i += 2)
			na.addParam(kv[i], kv[i + 1]);
		// Success and failure both store the message, so a refused request still returns, with its
		// error text instead of a result.
		na.post(path, true, true, new NetAdapter.OnNetOpListener() {
			public void onNetOpSuccess(String m, int o, Object t) { r[0] = m; }
			public void onNetOpFailed(String m, int o, Object t) { r[0] = m; }
		}, 0, null);
		until(() -> r[0] != null);
		return r[0];
	}

	/** Logs in through Login (password secret1); a nickname not yet taken (admin) is registered. */
	private static void login(String nick) throws Exception {
		Login l = start(Login.class, null);
		type(l, R.id.loginNickname, nick);
		type(l, R.id.loginPw, "secret1");
		// Counting toasts before the click lets nextToast(t) wait for the toast the login answer
		// shows, whatever its text.
		int t = ShadowToast.shownToastCount();
		click(l, R.id.loginConfirmButton);
		nextToast(t);
		// A Login that is not finishing means the login was refused, so the nickname is registered
		// instead, as for admin when it does not exist yet.
		if (!l.isFinishing()) {
			register(nick);
		}
	}

	/**
	 * Built through an ActivityController rather than start() so a test can later call
	 * pause().resume() on it, which the tests use to make the list show posts made afterwards; it
	 * waits until the list holds exactly rows rows.
	 */
	private ActivityController<Discussions> discussions(int rows) throws Exception {
		ActivityController<Discussions> dc = Robolectric.buildActivity(Discussions.class,
				tabIntent(vc, "discussions")).setup();
		until(() -> n(dc.get()) == rows);
		return dc;
	}

	private Options options(int rows) throws Exception {
		Options o = startTab(vc, "options", Options.class);
		// Waiting on voteLayout as well as the row count makes sure the vote itself has loaded,
		// not only its option list.
		until(() -> n(o) == rows && header(o).findViewById(R.id.voteLayout).getVisibility() == View.VISIBLE);
		return o;
	}

	/** An intent the app started: VoteCenter brought forward on that tab. */
	private void center(Intent i, String tab) {
		// The intent must target VoteCenter with FLAG_ACTIVITY_CLEAR_TOP as its only flag;
		// Robolectric only records started intents, so it is delivered to the running VoteCenter
		// by hand and must switch it to the given tab.
		assertEquals(VoteCenter.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
		vc.onNewIntent(i);
		assertEquals(tab, vc.getTabHost().getCurrentTabTag());
	}

	private static int n(ListActivity a) {
		// Counts the adapter given to setListAdapter, which leaves out list header views.
		return a.getListAdapter().getCount();
	}

	private static View header(ListActivity a) {
		// Position 0 of the ListView's own adapter, which includes header views, unlike
		// getListAdapter() used by n(); for Options this is the vote header.
		return a.getListView().getAdapter().getView(0, null, a.getListView());
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	private static String titles(Menu m) {
		// Every title is followed by a comma, e.g. "回复,删除,", so one assert compares a whole menu
		// and its order; an empty menu gives "".
		String s = "";
		for (int i = 0; i < m.size(); i++)
			s += m.getItem(i).getTitle() + ",";
		return s;
	}

	/** Types into the edit box, taps the screen's confirmBtn and gives the toast. */
	private static String submit(View v, int edit, String s) throws Exception {
		((TextView) v.findViewById(edit)).setText(s);
		int t = ShadowToast.shownToastCount();
		v.findViewById(R.id.confirmBtn).performClick();
		return nextToast(t);
	}

	@Test
	public void voteCenterTabsCarryTheVoteAndTabNameSwitches() throws Exception {
		vote();
		// Tags, labels and types are index-aligned; only the discussions tab (index 1) carries
		// mode "all" and the author's name, the other two only voteId.
		String[] tags = {"options", "discussions", "createDiscussion"}, labels = {"投票内容", "讨论内容", "参与讨论"};
		Class<?>[] types = {Options.class, Discussions.class, CreateDiscussion.class};
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], text(tab(vc, tags[i]).getIndicatorAsView(), R.id.tabText));
			Intent in = tabIntent(vc, tags[i]);
			assertEquals(types[i].getName(), in.getComponent().getClassName());
			assertEquals(voteId, in.getStringExtra("voteId"));
			assertEquals(i == 1 ? "all" : null, in.getStringExtra("mode"));
			assertEquals(i == 1 ? author : null, in.getStringExtra("voteAuthorName"));
		}
		// Each tag differs from the one before it, so every assert sees a real switch made by the
		// tabName extra alone.
		for (String tag : new String[] {"createDiscussion", "discussions", "options"}) {
			vc.onNewIntent(new Intent().putExtra("tabName", tag));
			assertEquals(tag, vc.getTabHost().getCurrentTabTag());
		}
	}

	@Test
	public void authorAddsOptionsAndAVoteCounts() throws Exception {
		vote();
		// The new vote has no options, so options(0) waits only for the header.
		Options o = options(0);
		View h = header(o);
		assertEquals("V" + author, text(h, R.id.content));
		assertEquals("— " + author, text(h, R.id.authorName));
		// The tip is hidden for the vote's author; deleteAndAddRightsFollowAuthorsAndAdmin shows
		// it visible, with the add button gone, for another user.
		assertEquals(View.GONE, shown(h, R.id.optionTipText));
		h.findViewById(R.id.addOptionBtn).performClick();
		assertEquals(View.VISIBLE, shown(h, R.id.addOptionLayout));
		assertEquals("结束添加", text(h, R.id.addOptionBtn));
		// Boundaries of the option text: empty is refused, 121 characters are too many and exactly
		// 120 are accepted, so only the third submit adds a row.
		assertEquals("选项内容不能为空…", submit(h, R.id.optionEdit, ""));
		assertEquals("内容不能超过120字符…", submit(h, R.id.optionEdit, "x".repeat(121)));
		assertEquals("添加成功！", submit(h, R.id.optionEdit, "x".repeat(120)));
		until(() -> n(o) == 1);
		assertEquals("x".repeat(120), text(row(o, 0), R.id.content));
		// The header's option count follows the list after the add.
		assertEquals("选项数：1", text(h, R.id.optionCount));
		assertEquals("票数：0", text(row(o, 0), R.id.counts));
		// select returns whether the title was in the menu, so the assert also checks that the
		// vote item is offered.
		assertTrue(select(o, contextMenu(o, 0), "投票：选这条！"));
		until(() -> text(row(o, 0), R.id.counts).equals("票数：1"));
		// Deleting asks for confirmation first; confirmDialog accepts it.
		assertTrue(select(o, contextMenu(o, 0), "删除"));
		confirmDialog();
		until(() -> n(o) == 0);
	}

	@Test
	public void discussionsReplyFoldBecomeOptionAndDelete() throws Exception {
		vote();
		// Longer than ten characters, so the folded quote below shows its first ten, "第一条讨论的内容长于",
		// followed by an ellipsis.
		String first = "第一条讨论的内容长于十个字";
		// Posted through call() rather than the UI, so the list starts with exactly this row.
		call("/client/CreateDiscussion", "discussion.vote.id", voteId, "discussion.content", first);
		ActivityController<Discussions> dc = discussions(1);
		Discussions d = dc.get();
		// typeView stays hidden until the discussion has been turned into an option.
		assertEquals(View.GONE, shown(row(d, 0), R.id.typeView));
		// Choosing 回复 stores the row's id and content in the app's PropAdapter preferences and
		// starts VoteCenter on the createDiscussion tab.
		assertTrue(select(d, contextMenu(d, 0), "回复"));
		PropAdapter pa = new PropAdapter(d);
		assertEquals("" + ((DiscussionItem) row(d, 0).getTag()).getId(), pa.getString("replyDiscussionId"));
		assertEquals(first, pa.getString("replyDiscussionContent"));
		center(shadowOf(d).getNextStartedActivity(), "createDiscussion");

		// Started after those preferences are set, so it opens in reply mode with the quoted text.
		CreateDiscussion c = startTab(vc, "createDiscussion", CreateDiscussion.class);
		assertEquals("回复", text(root(c), R.id.titleView));
		assertEquals(first, text(root(c), R.id.replyDiscussionView));
		assertEquals(View.VISIBLE, shown(root(c), R.id.replyDiscussionView));
		assertEquals("提交成功！", submit(root(c), R.id.contentEdit, "回复一下"));
		dc.pause().resume();
		until(() -> n(d) == 2);
		// The reply is newest, so it is row 0 and the discussion it answers moves to row 1.
		View r = row(d, 0);
		String folded = "回复：“ 第一条讨论的内容长于… ”";
		assertEquals(folded, text(r, R.id.replyDiscussionContent));
		assertEquals(View.GONE, shown(r, R.id.replyDiscussionAuthorName));
		// A tap on the quote unfolds it to the full content with the author line shown and the
		// unfold hint hidden; a second tap folds it back.
		r.findViewById(R.id.replyDiscussion).performClick();
		assertEquals("回复：“ " + first, text(r, R.id.replyDiscussionContent));
		assertEquals("— " + author + " ”", text(r, R.id.replyDiscussionAuthorName));
		assertEquals(View.VISIBLE, shown(r, R.id.replyDiscussionAuthorName));
		assertEquals(View.GONE, shown(r, R.id.unfold));
		r.findViewById(R.id.replyDiscussion).performClick();
		assertEquals(folded, text(r, R.id.replyDiscussionContent));
		assertEquals(View.VISIBLE, shown(r, R.id.unfold));

		// Only the original, row 1, becomes an option; afterwards its menu loses this item.
		assertTrue(select(d, contextMenu(d, 1), "添加到本投票的选项"));
		until(() -> "已被设为投票选项！".equals(text(row(d, 1), R.id.typeView)));
		// Fills row 0's view, where typeView was hidden, with row 1's item, showing that fillItem
		// sets typeView from the item and not from the view's earlier state.
		View rebound = row(d, 0);
		((DiscussionItem) row(d, 1).getTag()).fillItem(rebound, false);
		assertEquals(View.VISIBLE, shown(rebound, R.id.typeView));
		// Turning a discussion into an option also sends VoteCenter to the options tab.
		center(shadowOf(d).getNextStartedActivity(), "options");
		assertEquals("回复,删除,", titles(contextMenu(d, 1)));
		// The new option carries the discussion's full text.
		assertEquals(first, text(row(options(1), 0), R.id.content));
		// Row 0 is the reply, so the original stays and one row is left.
		assertTrue(select(d, contextMenu(d, 0), "删除"));
		confirmDialog();
		until(() -> n(d) == 1);
		// The same CreateDiscussion posts again after its reply went through; the new row has no
		// quote, so the reply target does not carry over to the next post.
		assertEquals("提交成功！", submit(root(c), R.id.contentEdit, "回复后再发表"));
		dc.pause().resume();
		until(() -> n(d) == 2);
		assertEquals(View.GONE, shown(row(d, 0), R.id.replyDiscussion));
	}

	@Test
	public void createDiscussionPostsAndDiscussionsShowIt() throws Exception {
		vote();
		// Counted before Discussions starts, because an empty list shows the 没有内容… toast as it
		// loads.
		int t = ShadowToast.shownToastCount();
		ActivityController<Discussions> dc = discussions(0);
		assertEquals("没有内容…", nextToast(t));
		CreateDiscussion c = startTab(vc, "createDiscussion", CreateDiscussion.class);
		// Without a reply target the title reads 发表.
		assertEquals("发表", text(root(c), R.id.titleView));
		assertEquals("提交成功！", submit(root(c), R.id.contentEdit, "讨论" + author));
		// A successful post sets needRefresh to yes and clears the edit box before VoteCenter is
		// sent to the discussions tab.
		assertEquals("yes", new PropAdapter(c).getString("needRefresh"));
		assertEquals("", text(root(c), R.id.contentEdit));
		center(shadowOf(c).getNextStartedActivity(), "discussions");
		dc.pause().resume();
		until(() -> n(dc.get()) == 1);
		assertEquals("讨论" + author, text(row(dc.get(), 0), R.id.content));
		assertEquals("— " + author, text(row(dc.get(), 0), R.id.authorName));
	}

	@Test
	public void createDiscussionChecksTextAndAsksLoginFirst() throws Exception {
		vote();
		// Logged out first, so the valid submit below has to go through UserVerify.
		new UserOp(vc).logout();
		CreateDiscussion c = startTab(vc, "createDiscussion", CreateDiscussion.class);
		// Both checks refuse before any login step, so no activity is started.
		assertEquals("内容不能为空…", submit(root(c), R.id.contentEdit, ""));
		assertEquals("内容太多啦…", submit(root(c), R.id.contentEdit, "x".repeat(121)));
		assertNull(shadowOf(c).getNextStartedActivity());
		type(c, R.id.contentEdit, "x".repeat(120));
		click(c, R.id.confirmBtn);
		// With valid text and nobody logged in, confirm starts UserVerify for a result instead of
		// posting.
		Intent verify = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(UserVerify.class.getName(), verify.getComponent().getClassName());
		// A user is registered and logged in before the result comes back, so the retried post has
		// credentials.
		String nick = register();
		int t = ShadowToast.shownToastCount();
		// RESULT_OK makes CreateDiscussion post the text it still holds.
		shadowOf(c).receiveResult(verify, Activity.RESULT_OK, null);
		assertEquals("提交成功！", nextToast(t));
		Discussions d = discussions(1).get();
		assertEquals("x".repeat(120), text(row(d, 0), R.id.content));
		// The post is credited to the newly registered user, not to the vote's author.
		assertEquals("— " + nick, text(row(d, 0), R.id.authorName));
	}

	@Test
	public void deleteAndAddRightsFollowAuthorsAndAdmin() throws Exception {
		vote();
		// The author adds option a; user b then posts b1 and b2.
		call("/client/AddOption", "option.vote.id", voteId, "option.content", "a");
		String b = register();
		call("/client/CreateDiscussion", "discussion.vote.id", voteId, "discussion.content", "b1");
		call("/client/CreateDiscussion", "discussion.vote.id", voteId, "discussion.content", "b2");
		// Back as the vote's author to turn b1 (row 1, as lists are newest first) into an option
		// by b.
		login(author);
		Discussions d = discussions(2).get();
		call("/client/DiscussionToOption", "discussion.id", "" + ((DiscussionItem) row(d, 1).getTag()).getId());

		// A third user who authored nothing: options may only be voted on, discussions only
		// replied to, and the add button is hidden.
		register();
		Options o = options(2);
		assertEquals(View.VISIBLE, shown(header(o), R.id.optionTipText));
		assertEquals(View.GONE, shown(header(o), R.id.addOptionBtn));
		// The same activities are reused; their menus follow whoever is logged in when the menu is
		// built.
		assertEquals("投票：选这条！,", titles(contextMenu(o, 0)));
		assertEquals("投票：选这条！,", titles(contextMenu(o, 1)));
		assertEquals("回复,", titles(contextMenu(d, 0)));

		login(b);
		// As b, delete is offered on b's own option (row 0, made from b1) and on b2, but not on
		// the author's option a.
		assertEquals("投票：选这条！,删除,", titles(contextMenu(o, 0)));
		assertEquals("投票：选这条！,", titles(contextMenu(o, 1)));
		assertEquals("回复,删除,", titles(contextMenu(d, 0)));

		// As admin, delete is offered and works on rows admin never wrote: option a and discussion
		// b2.
		login("admin");
		assertTrue(select(o, contextMenu(o, 1), "删除"));
		confirmDialog();
		until(() -> n(o) == 1);
		assertTrue(select(d, contextMenu(d, 0), "删除"));
		confirmDialog();
		until(() -> n(d) == 1);
	}
}
