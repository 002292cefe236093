/*
 * Exercises WebActivity through Robolectric. Each test opens it with an intent carrying the
 * hasLogin, url, title and UDID extras, takes the HTML5WebView as the first child of main_content,
 * and then drives the web view's clients, key and button events, the network state and the
 * JavaScript bridge named nbg. The checks cover the loading layer, link routing, location prompts,
 * back handling, offline and mobile-data prompts, full-screen video with orientation, and what the
 * bridge returns.
 */
package com.lansalix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.lansalix.TestSupport;
import com.tencent.tmgp.crazycat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class WebActivityTest extends TestSupport {
	private static final String URL = "http://127.0.0.1/story.html";
	private ActivityController<WebActivity> controller;
	private WebActivity activity;
	private HTML5WebView webView;

	private void open(int hasLogin, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("hasLogin", hasLogin).putExtra("url", URL)
				.putExtra("title", title).putExtra("UDID", "udid-1");
		// setup takes the activity through create, start and resume, so the page load and any
		// start-up dialogs have already happened when open returns.
		controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
		activity = controller.get();
		webView = (HTML5WebView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
	}

	/** Calls a method of the page's JavaScript bridge "nbg" as the page would. */
	private Object bridge(String name) throws Exception {
		// Finds the public bridge method by name and invokes it with no arguments; the idle
		// afterwards runs anything the call queued on the main looper before the result is
		// checked.
		Object nbg = shadowOf(webView).getJavascriptInterface("nbg");
		Method method = nbg.getClass().getMethod(name);
		method.setAccessible(true);
		Object result = method.invoke(nbg);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void openingLoadsTheUrlAndTheLoadingLayerFollowsThePage() throws Exception {
		open(1, "page");
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, visibility(R.id.loading_layout));
		ShadowWebView shadow = shadowOf(webView);
		shadow.getWebViewClient().onPageStarted(webView, URL, null);
		assertEquals(View.VISIBLE, visibility(R.id.loading_layout));
		// The layer appears only on onPageStarted; the page's InsertJsRet callback hides it, and
		// so does a later onPageFinished.
		bridge("InsertJsRet");
		assertEquals(View.INVISIBLE, visibility(R.id.loading_layout));
		shadow.getWebViewClient().onPageStarted(webView, URL, null);
		shadow.getWebViewClient().onPageFinished(webView, URL);
		assertEquals(View.INVISIBLE, visibility(R.id.loading_layout));
	}

	@Test
	public void linksToOtherSitesOpenOutsideThePage() {
		open(1, "page");
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next.html"));
		String outside = "https://other.example/page.html";
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		open(1, "page");
		// asked[0] records whether the callback ran and asked[1] its allow flag; asked[1] starts
		// true, so the test passes only if a deny actually reaches the callback.
		boolean[] asked = {false, true};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
				(origin, allow, retain) -> { asked[0] = true; asked[1] = allow; });
		assertFalse(asked[0]);
		assertEquals("http://127.0.0.1 请求获取您的位置信息，是否允许？", dialogMessage());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(asked[0]);
		assertFalse(asked[1]);
	}

	@Test
	public void backButtonAndBackKeyClose() {
		open(1, "page");
		shadowOf(webView).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With history, the back key goes back once and keeps the activity open; without history,
		// it finishes the activity.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());

		// A fresh activity for the on-screen back button, which shows a toast and finishes.
		open(1, "page");
		activity.findViewById(R.id.backButton).performClick();
		assertEquals("正在返回", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineTipShowsWithTheSettingsDialogAndATapChecksAgain() {
		network(null);
		open(1, "page");
		assertEquals("网络连接不可用,是否进行设置?", dialogMessage());
		// The tip shows together with the settings dialog; once Wi-Fi is active, a tap rechecks
		// the network and hides the tip.
		assertEquals(View.VISIBLE, visibility(R.id.network_tip));
		network(ConnectivityManager.TYPE_WIFI);
		activity.findViewById(R.id.network_tip).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.network_tip));
	}

	@Test
	public void storyPageOnMobileDataWarnsOfDataUse() {
		network(ConnectivityManager.TYPE_WIFI);
		open(1, "开心超人剧情");
		// On Wi-Fi this title opens with no dialog; reopened on mobile data, the same title gets
		// the data-use warning.
		assertNull(dialogMessage());
		network(ConnectivityManager.TYPE_MOBILE);
		open(1, "开心超人剧情");
		assertEquals("当前不是WIFI网络，播放视频可能消耗巨大流量", dialogMessage());
	}

	@Test
	public void fullScreenVideoAndOrientationHideTheBackBar() {
		open(1, "page");
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		boolean[] hidden = {false};
		// The lambda is the custom view callback; hidden[0] shows whether onHideCustomView invoked
		// it.
		chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
		// Showing the custom view forces landscape, shows the full-screen container and hides the
		// back bar; hiding reverses all three, leaving the container GONE rather than INVISIBLE.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, visibility(R.id.fullscreen_custom_content));
		assertEquals(View.INVISIBLE, visibility(R.id.back_layout));
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.GONE, visibility(R.id.fullscreen_custom_content));
		assertEquals(View.VISIBLE, visibility(R.id.back_layout));

		// Orientation alone also toggles the back bar: a configuration change to landscape hides
		// it, and a change back to portrait shows it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(View.INVISIBLE, visibility(R.id.back_layout));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, visibility(R.id.back_layout));
	}

	@Test
	public void bridgeGivesTheSavedUserAndTheUdid() throws Exception {
		open(1, "page");
		// get_info gives an empty string when user.dat is missing or has no ud key, and otherwise
		// the ud object as JSON text.
		assertEquals("", bridge("get_info"));
		File user = new File(activity.getFilesDir(), "user.dat");
		Files.write(user.toPath(), "{}".getBytes("UTF-8"));
		assertEquals("", bridge("get_info"));
		Files.write(user.toPath(), "{\"ud\":{\"name\":\"cat\"}}".getBytes("UTF-8"));
		assertEquals("{\"name\":\"cat\"}", bridge("get_info"));
		assertEquals("udid-1", bridge("getUDID"));
	}

	@Test
	public void loginByTencentAnswersByHasLoginAndCloses() throws Exception {
		// Each pair is a hasLogin extra and the result code expected after login_by_tencent: 1
		// gives 501, 0 gives 502 and 2 gives 404, and in every case hasLogin is echoed in the
		// result intent.
		int[][] cases = {{1, 501}, {0, 502}, {2, 404}};
		for (int[] c : cases) {
			open(c[0], "page");
			bridge("login_by_tencent");
			assertEquals(c[1], shadowOf(activity).getResultCode());
			assertEquals(c[0], shadowOf(activity).getResultIntent().getIntExtra("hasLogin", -1));
			assertTrue(activity.isFinishing());
		}
	}
}
