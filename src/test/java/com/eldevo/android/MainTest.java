/*
 * Checks the Main screen against the stub server: its title, tabs and ad view, the one-time help
 * alert, the new-version offer and the options menu, which follows login state and includes
 * logout. Tests share one stub server, so state such as whether the help has been shown is checked
 * within a single test.
 */
package com.eldevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adview.AdViewLayout;
import com.eldevo.android.common.Props;

import commons.android.PropAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import user.android.UserOp;
import user.android.UserVerify;

public class MainTest extends AppTest {
	/**
	 * Text of the help alert; dialogs are recognised by this message.
	 */
	private static final String HELP = "MENU键：登录|注册、用户主页等。";

	@Test
	public void startShowsTitleTabsAdAndHelpOnce() throws Exception {
		Main main = start(Main.class, null);
		assertEquals("投票(v1.0)", ((TextView) main.findViewById(R.id.tabTitle)).getText().toString());
		// The newVotes tab must open Votes in mode "all", unlike the user's own list in
		// UserCenter.
		Intent votes = startTab(main, "newVotes", Votes.class).getIntent();
		assertEquals(Votes.class.getName(), votes.getComponent().getClassName());
		assertEquals("all", votes.getStringExtra("mode"));
		assertEquals(CreateVote.class.getName(),
				startTab(main, "createVote", CreateVote.class).getIntent().getComponent().getClassName());
		// An AdViewLayout has to be the first child of the ad container.
		assertTrue(((LinearLayout) main.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdViewLayout);
		assertEquals(1, helpDialogs().size());
		// Confirming the help alert stores "yes" under MAIN_HELP_MSG_DISPLAYED.
		confirm(helpDialogs().get(0));
		assertEquals("yes", new PropAdapter(main).getString(Props.MAIN_HELP_MSG_DISPLAYED));
		// A second Main after that flag is set must not add a help alert, so the count stays at 1.
		start(Main.class, null);
		assertEquals(1, helpDialogs().size());
	}

	private static List<AlertDialog> helpDialogs() {
		List<AlertDialog> help = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Shadow getMessage may return null; String.valueOf turns that into "null" so equals
			// does not throw.
			if (dialog instanceof AlertDialog && HELP.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				help.add((AlertDialog) dialog);
			}
		}
		return help;
	}

	@Test
	public void newerVersionIsOfferedOncePerInterval() throws Exception {
		Main main = start(Main.class, null);
		// Waits for the update alert, which appears only after the server's version reply.
		until(() -> "检测到新版本".equals(dialogTitle()));
		confirmDialog();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Confirming opens the download link from the server's reply in a browser intent.
		assertEquals("http://server.example/download/vote.apk", view.getDataString());

		start(Main.class, null);
		// A second start soon after must not offer the update again, so settle lets any reply
		// arrive before the check.
		settle();
		assertNotEquals("检测到新版本", dialogTitle());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		// Setting the installed versionCode to 2 must stop the update alert from appearing.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.eldevo.android").versionCode = 2;
		start(Main.class, null);
		settle();
		assertNotEquals("检测到新版本", dialogTitle());
	}

	@Test
	public void menuFollowsLogin() throws Exception {
		Main main = start(Main.class, null);
		RoboMenu menu = new RoboMenu(main);
		// The menu is rebuilt on each prepare, so item 0 reflects the current login.
		main.onPrepareOptionsMenu(menu);
		assertEquals("登录|注册", menu.getItem(0).getTitle());
		// While logged out, item 0 opens UserVerify.
		main.onOptionsItemSelected(menu.getItem(0));
		assertEquals(UserVerify.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Registering through the helper logs the app in.
		String nickname = register();
		main.onPrepareOptionsMenu(menu);
		assertEquals(nickname + " 主页", menu.getItem(0).getTitle());
		main.onOptionsItemSelected(menu.getItem(0));
		assertEquals(UserCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Item 1 exists only when logged in and logs the user out.
		main.onOptionsItemSelected(menu.getItem(1));
		assertFalse(new UserOp(main).isLogin());

		// Back on Main asks for confirmation before quitting.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确认要退出吗?", shadowOf(latestDialog()).getMessage().toString());
	}
}
