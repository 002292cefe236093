/*
 * Drives CheckVersion end to end against the local update server: manual and start-up checks, the
 * no-network path, downloads on Wi-Fi and on mobile data, numeric version comparison, and a
 * malformed reply. Each test sets the served version and the active network first, then pumps the
 * main looper until the dialog or installer it expects appears.
 */
package com.lansalix.crazycat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.Settings;

import com.lansalix.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class CheckVersionTest extends TestSupport {

	/** A manual check (type 1) that answers to CrazyCat's own handler. */
	private static void manualCheck(CrazyCat activity) throws Exception {
		// The handler field is private, so reflection hands the activity's own handler to the
		// check; its reply then goes through the same compare path as at start-up.
		Field handler = CrazyCat.class.getDeclaredField("handler");
		handler.setAccessible(true);
		new CheckVersion(activity.getPackageManager(), activity.getPackageName(), activity,
				(Handler) handler.get(activity)).do_version_check(1);
	}

	/** Waits for the installer to be started and checks that it opens the downloaded APK. */
	private static void assertInstallerStarted(CrazyCat activity) throws Exception {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// Both callers serve version 2.0; the file is expected under this name in the external
		// files directory.
		assertEquals(new File(activity.getExternalFilesDir(null), "quanquan_v2.0.apk"), apk);
		assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void manualCheckOfTheSameVersionSaysItIsTheLatest() throws Exception {
		serve("1.0");
		// Starting with no network keeps the start-up check from sending a request, as the request
		// count in the next test shows, so only the manual check below can produce a dialog.
		network(null);
		CrazyCat activity = startCrazyCat();
		network(ConnectivityManager.TYPE_MOBILE);
		manualCheck(activity);
		waitUntil(() -> dialogMessage() != null);
		assertEquals("此版本已是最新版本,无需更新。", dialogMessage());
	}

	@Test
	public void manualCheckWithNoNetworkOpensTheSettingsDialogAndSendsNoRequest() throws Exception {
		serve("2.0");
		network(null);
		CrazyCat activity = startCrazyCat();
		manualCheck(activity);
		assertEquals("网络连接不可用,是否进行设置?", dialogMessage());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(0, server.versionRequests());
	}

	@Test
	public void updateOnWifiDownloadsAtOnceAndStartsTheInstaller() throws Exception {
		serve("2.0");
		network(ConnectivityManager.TYPE_WIFI);
		CrazyCat activity = startCrazyCat();
		waitUntil(() -> dialogMessage() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertInstallerStarted(activity);
	}

	@Test
	public void updateOnMobileDataWarnsAndOffersWifiSettings() throws Exception {
		serve("2.0");
		// No network is set here, so the test relies on Robolectric's default active network,
		// which is a connected mobile network.
		CrazyCat activity = startCrazyCat();
		waitUntil(() -> dialogMessage() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("当前使用的不是WIFI，下载将消耗流量，是否继续下载？", dialogMessage());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens the Wi-Fi settings; the same warning's positive button is then
		// used to start the download.
		click(warning, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		click(warning, DialogInterface.BUTTON_POSITIVE);
		assertInstallerStarted(activity);
	}

	@Test
	public void versionsAreComparedPartByPartAsNumbers() throws Exception {
		// Compared as text or as a decimal, 1.10 would lose to 1.9; the offer shows that each
		// dot-separated part is compared as an integer, so 10 > 9.
		serve("1.10");
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(name).versionName = "1.9";
		startCrazyCat();
		waitUntil(() -> dialogMessage() != null);
		assertEquals("有更新版本 1.10 可用，是否更新？", dialogMessage());
	}

	@Test
	public void aReplyWithNoCommaOffersNothing() {
		network(null);
		startCrazyCat();
		// A reply with no comma separator, such as an error page, must show no dialog.
		CheckVersion.do_compare_version("<html>error</html>");
		assertNull(dialogMessage());
	}
}
