/*
 * Checks the start-up version check of CrazyCat: a newer served version leads to an update offer
 * naming it, and a served version equal to the installed one shows no dialog.
 */
package com.lansalix.crazycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lansalix.TestSupport;

import org.junit.Test;

public class CrazyCatTest extends TestSupport {

	@Test
	public void startShowsTheUpdateDialogForANewerVersion() throws Exception {
		serve("2.0");
		CrazyCat activity = startCrazyCat();
		assertSame(activity, CrazyCat.s_instance);
		waitUntil(() -> dialogMessage() != null);
		assertEquals("有更新版本 2.0 可用，是否更新？", dialogMessage());
	}

	@Test
	public void startWithTheSameVersionShowsNothing() throws Exception {
		// A served 1.0 counts as the installed version, as the manual-check test also shows.
		serve("1.0");
		startCrazyCat();
		waitUntil(() -> server.versionRequests() == 1);
		Thread.sleep(300); // the answer comes back as a message on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogMessage());
	}
}
