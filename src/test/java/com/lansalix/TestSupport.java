/*
 * Shared base for the Robolectric tests. serve starts a local HTTP update server holding APK_BYTES
 * and publishes its version URL in the update.url system property; the @After hook clears that
 * property and stops the server. Static helpers set the active network, start CrazyCat, pump the
 * main looper until a condition holds, and read or click the latest alert dialog. Tests call serve
 * before starting CrazyCat so that the start-up check reaches this server.
 */
package com.lansalix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lansalix.crazycat.CrazyCat;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/** Base of the Robolectric tests: the update-server stand-in, the network and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	/**
	 * Fixed bytes written to the served file; download tests compare the installed file with them
	 * byte for byte.
	 */
	protected static final byte[] APK_BYTES = {'P', 'K', 3, 4, 0, 1, 2};
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	protected UpdateServer server;

	/** Starts the stand-in with this version and points CheckVersion at it. */
	protected void serve(String version) throws IOException {
		File apk = folder.newFile("served.apk");
		Files.write(apk.toPath(), APK_BYTES);
		server = new UpdateServer(version, apk);
		// Cleared again in stopServer, so the property from one test does not carry into the next.
		System.setProperty("update.url", server.versionUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty("update.url");
		if (server != null) server.stop();
	}

	protected static CrazyCat startCrazyCat() {
		return Robolectric.buildActivity(CrazyCat.class).setup().get();
	}

	/** Makes a network of the given ConnectivityManager type the active one, or none for null. */
	protected static void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked connected and available, so get_connected_state reports it by its
		// type.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idles once before the first check, so queued messages are handled even when the
		// condition already holds.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
