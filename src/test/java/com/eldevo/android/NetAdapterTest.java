/*
 * Tests NetAdapter against the stub server: downloading a file to a path, reporting a missing file
 * as a failure, and naming the network type. With no active network, a request fails at once with
 * a message and never reaches the server. Results come through an OnNetOpListener that writes into
 * a one-slot array, which the tests poll with until.
 */
package com.eldevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import commons.android.NetAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetAdapterTest extends AppTest {
	/**
	 * An array, not a local, so the anonymous listener can set it and a test can reset it to null
	 * between requests.
	 */
	private final String[] outcome = new String[1];

	private final NetAdapter.OnNetOpListener listener = new NetAdapter.OnNetOpListener() {
		public void onNetOpSuccess(String message, int opId, Object tag) {
			// Prefixes "ok " or "failed " so one string records both the outcome and the message.
			outcome[0] = "ok " + message;
		}

		public void onNetOpFailed(String message, int opId, Object tag) {
			outcome[0] = "failed " + message;
		}
	};

	@Test
	public void getFileDownloadsTheServersBytes() throws Exception {
		Activity activity = start(Activity.class, null);
		File saved = new File(activity.getCacheDir(), "settings");
		// On success the message is the saved path, which the assertion below expects.
		new NetAdapter(activity).getFile("http://server.example/download/vote-server.properties",
				saved.getPath(), false, listener, 0, null);
		until(() -> outcome[0] != null);
		assertEquals("ok " + saved.getPath(), outcome[0]);
		// The saved file must match byte for byte the properties file the stub server serves from
		// stubs/server.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/vote-server.properties").toPath()),
				Files.readAllBytes(saved.toPath()));

		// Reset so the next wait is for the second request's result, not the first's.
		outcome[0] = null;
		new NetAdapter(activity).getFile("http://server.example/download/missing.apk",
				new File(activity.getCacheDir(), "missing").getPath(), true, listener, 0, null);
		until(() -> outcome[0] != null);
		// Only the first word is checked, since the failure text depends on the server's error.
		assertEquals("failed", outcome[0].split(" ")[0]);
	}

	@Test
	public void networkStateDecidesRequests() throws Exception {
		Activity activity = start(Activity.class, null);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// ifNetAvailable returns the type name of the active network, "WIFI" or "MOBILE", and null
		// when none.
		assertEquals("WIFI", NetAdapter.ifNetAvailable(activity));
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("MOBILE", NetAdapter.ifNetAvailable(activity));

		shadowOf(manager).setActiveNetworkInfo(null);
		assertNull(NetAdapter.ifNetAvailable(activity));
		// With no network the post fails before any request; the test waits for the listener
		// anyway because the failure may be reported through the looper.
		new NetAdapter(activity).post("/client/AllVotes", false, true, listener, 0, null);
		until(() -> outcome[0] != null);
		assertEquals("failed 网络不可用，请检查……", outcome[0]);
	}
}
