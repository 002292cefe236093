/*
 * Main activity: on creation it stores itself in s_instance and starts version check type 0,
 * passing its handler so the server reply is compared on the main thread.
 */
package com.lansalix.crazycat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CrazyCat extends Activity {

	public static CrazyCat s_instance;

	// CheckVersion 在后台线程拿到服务器版本后发消息回主线程比较
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A missing "from" key reads as 0, so such messages are not compared.
			if(bundle.getInt("from") == 1){
				CheckVersion.do_compare_version(bundle.getString("net"));
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_instance = this;

		CheckVersion checkVersion = new CheckVersion(getPackageManager(), getPackageName(), this, handler);
		checkVersion.do_version_check(0);
	}

}
