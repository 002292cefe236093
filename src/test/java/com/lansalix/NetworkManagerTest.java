/*
 * Checks that get_connected_state maps an active Wi-Fi, mobile or Ethernet network, and no
 * network, to wifi, mobile, unknown and noconnect, switching the active network between calls on
 * the same application context.
 */
package com.lansalix;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkManagerTest extends TestSupport {

	@Test
	public void connectedStateNamesTheActiveNetwork() {
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("wifi", NetworkManager.get_connected_state(RuntimeEnvironment.getApplication()));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("mobile", NetworkManager.get_connected_state(RuntimeEnvironment.getApplication()));
		network(ConnectivityManager.TYPE_ETHERNET);
		assertEquals("unknown", NetworkManager.get_connected_state(RuntimeEnvironment.getApplication()));
		network(null);
		assertEquals("noconnect", NetworkManager.get_connected_state(RuntimeEnvironment.getApplication()));
	}
}
