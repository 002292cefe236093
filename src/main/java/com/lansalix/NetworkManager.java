/*
 * Gives static helpers over the system connectivity service: one reduces the active network to one
 * of four strings, one shows a prompt whose positive button opens the wireless settings screen,
 * and one opens the Wi-Fi settings screen directly. Each takes its Context from the caller and
 * keeps no state.
 */
package com.lansalix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkManager {

	// 返回 "wifi" "mobile" "unknown" "noconnect"
	public static String get_connected_state(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network and a network that exists but is not connected both give
		// noconnect, so callers test only one value for no network.
		if(info == null || !info.isConnected()){
			return "noconnect";
		}
		if(info.getType() == ConnectivityManager.TYPE_WIFI){
			return "wifi";
		}
		if(info.getType() == ConnectivityManager.TYPE_MOBILE){
			return "mobile";
		}
		// Any other connected type lands here; the test checks that Ethernet gives unknown.
		return "unknown";
	}

	// 没有网络时提示去设置
	public static void show_setting_dialog(final Context context){
		new AlertDialog.Builder(context)
		.setTitle("网络设置提示")
		.setMessage("网络连接不可用,是否进行设置?")
		.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	public static void jump_to_wifi_setting(Context context){
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

}
