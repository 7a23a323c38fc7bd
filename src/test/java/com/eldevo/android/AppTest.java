/*
 * Shared base for the app's Robolectric tests. Before the first test of each class it makes sure
 * two stub HTTPS servers are running as child JVMs. The static helpers then drive screens: start
 * and startTab build activities, type and click fill in forms, until and settle pump the main
 * looper while replies from those servers arrive, and the toast, dialog and context-menu helpers
 * read back what the app showed.
 */
package com.eldevo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

import user.android.Register;

/**
 * Base of the app's tests: the replacements in stubs/server run for the whole test run, and the
 * helpers drive screens the way a user and the TabHost would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Seeds nothing, so nicknames differ from run to run and tests do not collide on the servers'
	 * saved users.
	 */
	private static final Random RANDOM = new Random();

	@BeforeClass
	public static void startStubs() throws Exception {
		// The stubs.keys system property names the folder of the key stores; if it is unset the
		// paths start with "null".
		String keys = System.getProperty("stubs.keys");
		// Each stub listens on its own loopback address on port 443.
		launch("127.0.0.2", 443, "stubs/server/VoteServer.java", keys + "/vote.jks", "changeit");
		launch("127.0.0.3", 443, "stubs/server/WeiboStandIn.java", keys + "/weibo.jks", "changeit");
	}

	private static void launch(String host, int port, String... program) throws Exception {
		// A server still running from an earlier test class is reused, since the loopback port is
		// already taken.
		if (listening(host, port)) {
			return;
		}
		String[] command = new String[program.length + 1];
		// The child uses the same Java runtime as the tests; program[0] is a .java source file,
		// which that launcher runs directly.
		command[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(program, 0, command, 1, program.length);
		// Output goes to target/<source file name>.log, for example target/VoteServer.java.log.
		File log = new File("target/" + new File(program[0]).getName() + ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// The shutdown hook stops the child when the test JVM exits, so no server outlives the
		// run.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Waits up to 600 x 100 ms, about a minute, then returns even if the server never came up;
		// the tests then fail on their own requests.
		for (int i = 0; i < 600 && !listening(host, port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening(String host, int port) {
		try (Socket socket = new Socket()) {
			// A refused or timed-out connection within 200 ms counts as not listening.
			socket.connect(new InetSocketAddress(host, port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper, where network replies arrive, until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of idle plus 20 ms sleep, roughly ten seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			// The idle runs main-looper work posted by the app's network threads, where replies
			// are handled, so the condition can change between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Runs the main looper for a while, for replies that change nothing visible. */
	static void settle() throws InterruptedException {
		// Fixed 50 rounds, about a second; callers use it before checking that something did not
		// happen.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * setup runs create, start, post-create, resume, visible; a null intent gives the activity a
	 * default one.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Builds the activity of a tab, with the intent the tab was given, as the TabHost would. */
	static <T extends Activity> T startTab(Activity host, String tag, Class<T> type) {
		return start(type, tabIntent(host, tag));
	}

	/** A tab of a TabActivity as its TabHost holds it. */
	static ShadowTabSpec tab(Activity host, String tag) {
		// Assumes the host is a TabActivity; any other activity throws ClassCastException.
		return shadowOf(shadowOf(((TabActivity) host).getTabHost()).getSpecByTag(tag));
	}

	/** The intent a tab of a TabActivity was given. */
	static Intent tabIntent(Activity host, String tag) {
		return tab(host, tag).getContentAsIntent();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Looks in the decor view, so ids inside tab content and title bars are found as well.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The base-36 form of a nonnegative int has at most six characters, so a nickname is two to
	 * seven characters long.
	 */
	static String newNickname() {
		return "u" + Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
	}

	/**
	 * Casts to EditText, so the id must name an editable field.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for a toast after those already shown and gives its text. */
	static String nextToast(int shownBefore) throws InterruptedException {
		// Counting toasts rather than reading the latest one means a toast left from an earlier
		// step is not mistaken for the new one.
		until(() -> ShadowToast.shownToastCount() > shownBefore);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert shown, progress dialogs left aside. */
	static AlertDialog latestDialog() {
		AlertDialog latest = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is ruled out by hand.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				latest = (AlertDialog) dialog;
			}
		}
		return latest;
	}

	/**
	 * Null when no alert has been shown.
	 */
	static CharSequence dialogTitle() {
		return latestDialog() == null ? null : shadowOf(latestDialog()).getTitle();
	}

	/** Registers a new user through the Register screen; the app is then logged in as it. */
	static String register() throws InterruptedException {
		// Registration uses the password "secret1", which other tests rely on.
		return register(newNickname());
	}

	static String register(String nickname) throws InterruptedException {
		// The Register screen finishes itself after a successful registration, which is the signal
		// awaited below.
		Register register = start(Register.class, null);
		type(register, R.id.registerNickname, nickname);
		type(register, R.id.registerPw, "secret1");
		type(register, R.id.registerPw2, "secret1");
		type(register, R.id.registerEmail, nickname + "@mail.example");
		click(register, R.id.registerConfirmButton);
		until(register::isFinishing);
		return nickname;
	}

	/** A list row as the list shows it, position counted without the header. */
	static View row(ListActivity activity, int position) {
		// Passes no convertView, so a fresh row comes back.
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}

	/** The context menu a long press on a row opens. */
	static ContextMenuBuilder contextMenu(ListActivity activity, int position) {
		View row = row(activity, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The list position is one more than the adapter position because the list has a header,
		// and the row id is the adapter position, as getItemId gives.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(row, position + 1, position);
		menu.setCurrentMenuInfo(info);
		// Calls the activity's handler directly, so the menu holds exactly what that handler adds
		// for this row.
		activity.onCreateContextMenu(menu, activity.getListView(), info);
		return menu;
	}

	/** Selects the context menu item with that title; false where the menu lacks it. */
	static boolean select(ListActivity activity, ContextMenuBuilder menu, String title) {
		// Titles are compared as text, so the first item with a matching title wins.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	/** Taps the positive button of the latest alert; its handler runs on the main looper. */
	static void confirmDialog() {
		// Throws NullPointerException when no alert has been shown.
		confirm(latestDialog());
	}

	static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without this idle a handler that posts work would not have run when the caller checks
		// its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
