/*
 * Tests the vote list Votes and the CreateVote screen. Votes are made through the CreateVote UI by
 * vote(), whose id is read from the VoteCenter intent that the confirm starts; Votes is started in
 * mode all or user and polled with until() for its first row. Paging is driven by the firstPage
 * and lastPage buttons and by synthetic horizontal flings on the list, and the page indicator
 * "page/count" is compared as a string. Toasts are checked by counting them before an action, as
 * toast() does.
 */
package com.eldevo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eldevo.android.common.NetActions;
import com.eldevo.android.data.VoteItem;

import commons.android.NetAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import user.android.UserVerify;

public class VotesTest extends AppTest {
	/** Creates a vote through the CreateVote screen (logged in); its id from the VoteCenter started. */
	private static int vote(String title) throws Exception {
		CreateVote c = start(CreateVote.class, null);
		type(c, R.id.voteTitleEdit, title);
		// Draining until null leaves started() only the intent this confirm produces.
		while (shadowOf(c).getNextStartedActivity() != null) {
			// started before, e.g. by a swipe that the list also took as a tap
		}
		click(c, R.id.confirmBtn);
		return id(started(c));
	}

	private static Intent started(android.app.Activity a) throws Exception {
		Intent[] i = new Intent[1];
		// Polls until an intent is started and takes it off the queue, so each intent is seen
		// once; it must open VoteCenter.
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(VoteCenter.class.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	private static int id(Intent i) {
		// voteId travels as a string extra; a missing one makes parseInt throw.
		return Integer.parseInt(i.getStringExtra("voteId"));
	}

	private static Votes votes(String mode) {
		return start(Votes.class, new Intent().putExtra("mode", mode));
	}

	/** Starts Votes (mode all) and waits for its first row to be that vote. */
	private static Votes all(int first) throws Exception {
		Votes v = votes("all");
		until(() -> first(v) == first);
		return v;
	}

	private static int first(Votes v) {
		// -1 stands for an empty list, so until(first(v) == id) keeps waiting rather than failing
		// on a missing row 0.
		return v.getListAdapter().getCount() == 0 ? -1 : ((VoteItem) row(v, 0).getTag()).getId();
	}

	private static String shownText(View v, int id) {
		View t = v.findViewById(id);
		// A hidden view reads as null, which is how a hidden page indicator is told apart from an
		// empty one.
		return t.getVisibility() == View.VISIBLE ? ((TextView) t).getText().toString() : null;
	}

	interface Act {
		void run() throws Exception;
	}

	private static void toast(Act r, String text) throws Exception {
		int n = ShadowToast.shownToastCount();
		r.run();
		assertEquals(text, nextToast(n));
	}

	private static String pg(Votes v) {
		return shownText(v.getWindow().getDecorView(), R.id.pageStr);
	}

	private static void fling(Votes v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float[][] steps = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, (from + to) / 2},
				{MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
		for (int i = 0; i < 4; i++) {
			// Down, two moves and up, 10 ms apart, along x at y 100; 300 to 100 is a leftward
			// swipe, expected to go to the next page, and 100 to 300 goes back.
			v.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, (int) steps[i][0], steps[i][1], 100, 0));
		}
	}

	@Test
	public void browsesPagesAndOpensVote() throws Exception {
		String nick = register();
		int last = 0;
		// Eleven votes so the list has at least two pages to swipe between.
		for (int i = 0; i < 11; i++) {
			last = vote("browse " + i);
		}
		Votes v = all(last);
		assertEquals("browse 10", shownText(row(v, 0), R.id.content));
		// The page count is read off the indicator itself, e.g. "1/2" gives "2", so the checks do
		// not depend on the page size.
		String count = pg(v).split("/")[1];
		assertEquals("1/" + count, pg(v));
		// On page one the firstPage button only toasts.
		toast(() -> click(v, R.id.firstPage), "已经是第一页…");
		fling(v, 300, 100);
		until(() -> ("2/" + count).equals(pg(v)));
		fling(v, 100, 300);
		until(() -> ("1/" + count).equals(pg(v)));
		click(v, R.id.lastPage);
		until(() -> (count + "/" + count).equals(pg(v)));
		toast(() -> click(v, R.id.lastPage), "已经是最后一页…");
		click(v, R.id.firstPage);
		until(() -> ("1/" + count).equals(pg(v)));

		// A vote made after the list loaded shows only after refresh.
		int newer = vote("browse 11");
		click(v, R.id.refresh);
		until(() -> first(v) == newer);
		v.getListView().performItemClick(row(v, 0), 1, 0);
		Intent open = started(v);
		assertEquals(newer, id(open));
		// The opened vote carries its creator's nickname.
		assertEquals(nick, open.getStringExtra("voteAuthorName"));
	}

	@Test
	public void userModeListsOnlyOwnVotes() throws Exception {
		register();
		vote("someone else's");
		register();
		// The second user has no votes of their own although another user has one, so user mode
		// toasts 没有内容… on start.
		toast(() -> votes("user"), "没有内容…");
		int own = vote("own");
		Votes v = votes("user");
		until(() -> first(v) == own);
		assertEquals(1, v.getListAdapter().getCount());
		// User mode hides the page indicator.
		assertNull(pg(v));
	}

	@Test
	public void authorDeletesVote() throws Exception {
		register();
		int keep = vote("keep");
		// all() waits until the newest vote, the one to delete, is row 0.
		Votes v = all(vote("delete me"));
		assertTrue(select(v, contextMenu(v, 0), "删除"));
		toast(AppTest::confirmDialog, "操作成功！");
		until(() -> first(v) == keep);
	}

	@Test
	public void othersCannotDelete() throws Exception {
		register();
		int keep = vote("not yours");
		register();
		Votes v = all(keep);
		// No delete item for a non-author; the request is then sent directly, with the Votes
		// activity as listener showing the refusal toast.
		assertFalse(select(v, contextMenu(v, 0), "删除"));
		NetAdapter na = new NetAdapter(v);
		na.addParam("vote.id", keep);
		toast(() -> na.post(NetActions.DELETE_VOTE, true, false, v, 1, null), "没有权限进行此操作…");
	}

	@Test
	public void createsVoteWhenLoggedIn() throws Exception {
		String author = register();
		CreateVote c = start(CreateVote.class, null);
		type(c, R.id.voteTitleEdit, "created");
		click(c, R.id.confirmBtn);
		Intent center = started(c);
		assertEquals(author, center.getStringExtra("voteAuthorName"));
		assertEquals("created", shownText(row(all(id(center)), 0), R.id.content));
	}

	@Test
	public void createChecksTitleAndLogsInFirst() throws Exception {
		CreateVote c = start(CreateVote.class, null);
		toast(() -> click(c, R.id.confirmBtn), "标题不能为空…");
		// 120 characters exactly; the extra "!" makes 121, over the limit.
		String title = "长".repeat(120);
		type(c, R.id.voteTitleEdit, title + "!");
		toast(() -> click(c, R.id.confirmBtn), "标题不能超过120字符…");
		// Invalid titles start nothing.
		assertNull(shadowOf(c).getNextStartedActivity());
		type(c, R.id.voteTitleEdit, title);
		click(c, R.id.confirmBtn);
		// Nobody is logged in in this test, so a valid title starts UserVerify.
		Intent verify = shadowOf(c).getNextStartedActivity();
		assertEquals(UserVerify.class.getName(), verify.getComponent().getClassName());
		int n = ShadowToast.shownToastCount();
		// 0 is RESULT_CANCELED: nothing is posted and no toast appears, checked after settle() by
		// an unchanged count.
		shadowOf(c).receiveResult(verify, 0, null);
		settle();
		assertEquals(n, ShadowToast.shownToastCount());
		register();
		// -1 is RESULT_OK, after which the held title is posted and VoteCenter started.
		shadowOf(c).receiveResult(verify, -1, null);
		assertEquals(title, shownText(row(all(id(started(c))), 0), R.id.content));
	}
}
