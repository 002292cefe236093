/*
 * Points UpdateHandler at a path the local server answers with 404, so the download fails; the
 * progress dialog must close and no installer activity may start.
 */
package com.lansalix.crazycat;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lansalix.TestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateHandlerTest extends TestSupport {

	@Test
	public void aFailedDownloadClosesTheDialogAndStartsNoInstaller() throws Exception {
		serve("2.0");
		network(null);
		CrazyCat activity = startCrazyCat();
		UpdateHandler update = new UpdateHandler(activity);
		update.setName(server.base() + "/missing.apk", "quanquan_v2.0.apk");
		update.showDownloadDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> !dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
