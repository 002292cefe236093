/*
 * Checks DataManager.load on a JSON file in the app's files directory: the name works with or
 * without .dat, a dotted key walks nested objects, an empty key returns the whole object, and a
 * missing file gives an empty string.
 */
package com.lansalix.crazycat;

import static org.junit.Assert.assertEquals;

import com.lansalix.TestSupport;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class DataManagerTest extends TestSupport {

	@Test
	public void loadReadsTheValueAtADottedKey() throws Exception {
		network(null);
		CrazyCat activity = startCrazyCat();
		String saved = "{\"player\":{\"level\":7,\"name\":\"cat\"}}";
		Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), saved.getBytes("UTF-8"));

		assertEquals(7, DataManager.load("save", "player.level"));
		assertEquals("cat", DataManager.load("save.dat", "player.name"));
		assertEquals(new JSONObject(saved).toString(), DataManager.load("save", "").toString());
		assertEquals("", DataManager.load("missing", "player"));
	}
}
