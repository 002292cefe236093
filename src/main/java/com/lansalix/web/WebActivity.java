/*
 * Shows a single web page passed by extras in an HTML5WebView, wires its back button and network
 * tip, and ties WebView pause/resume to the activity lifecycle. A network check on every resume
 * either shows a settings dialog and tip, or hides the tip and reloads the page. The back key
 * leaves fullscreen video first, then walks page history, then closes the activity.
 */
package com.lansalix.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lansalix.NetworkManager;
import com.tencent.tmgp.crazycat.R;

public class WebActivity extends Activity {
	
	private static String LOGTAG = "HTM5Activity";
	private String Title = "";
	private String UDID = "";
	private HTML5WebView m_web_view;
	/**
	 * This is set in onPause (API 11+) and consumed in onResume; the WebView is resumed only when
	 * a URL was saved.
	 */
	private String m_temp_url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.v(LOGTAG, "on create");
		
		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		int has_login = mBundle.getInt("hasLogin");
		String url = mBundle.getString("url");
		Title = mBundle.getString("title");
		UDID = mBundle.getString("UDID");
		
		// The URL is loaded before setContentView; the view already exists inside its own layout,
		// so display order does not matter for loading.
		m_web_view = new HTML5WebView(this,has_login,UDID);
		
		m_web_view.loadUrl(url);
		
		
		// The back button and network tip are found only after this call, because they belong to
		// the WebView's inflated layout.
		setContentView(m_web_view.getLayout());

		// initial back button
		ImageButton back_btn = (ImageButton) findViewById(R.id.backButton);
		
		back_btn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0){
				
				do_close();
			}
		});
		
		final LinearLayout network_tip = (LinearLayout) findViewById(R.id.network_tip);
		network_tip.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				//重新检查网络状态
				check_network();
			}
			
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@TargetApi(11)
	@Override
	public void onResume() {
		super.onResume();
		
		Log.v(LOGTAG, "on resume");

		// WebView.onPause/onResume exist only from API 11, so older devices use hideCustomView in
		// onPause instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (m_temp_url != null && !m_temp_url.equals("")) {
				m_web_view.onResume();
				m_temp_url = null;
			}
		}
		
		check_network();
		
	}

	/**
	 * This runs on every resume and on each tap of the tip. The tip is shown only for the
	 * no-connection result; every other outcome hides it and reloads the page.
	 */
	private void check_network(){
		
		Boolean show_tip = false;
		String network_type = NetworkManager.get_connected_state(this );
		if ( network_type == "noconnect"){
			NetworkManager.show_setting_dialog(this);
			show_tip = true;
		}else if( network_type != "wifi" && Title.equals("开心超人剧情")){
			new AlertDialog.Builder(this).setTitle("流量消耗提示")
			.setMessage("当前不是WIFI网络，播放视频可能消耗巨大流量")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			}).show();
		}
		
		LinearLayout network_tip = (LinearLayout) findViewById(R.id.network_tip);
		if( show_tip ){			
			network_tip.setVisibility(LinearLayout.VISIBLE);
		}else{
			network_tip.setVisibility(LinearLayout.INVISIBLE);
			m_web_view.reload();
		}
		
		
	}
	
	@TargetApi(11)
	@Override
	public void onPause() {
		super.onPause();

		Log.v(LOGTAG, "on pause");

		// Loading is stopped before pausing, so a page load does not continue while the activity
		// is in the background.
		m_web_view.stopLoading();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			m_web_view.hideCustomView();
		} else {
			m_temp_url = m_web_view.getUrl();
			m_web_view.onPause();
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Log.v(LOGTAG, "on destroy");
	}

	@Override
	public void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		Log.v(LOGTAG,"onDetachedFromWindow");
		
		// destroy is the HTML5WebView override, so it also stops the injection timer before the
		// WebView is released.
		m_web_view.removeAllViews();
		m_web_view.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back presses unwind in order: fullscreen video, then WebView history; only when
			// neither applies does do_close finish the activity.
			if (m_web_view.inCustomView()) {
				m_web_view.hideCustomView();
				return true;
			} else if (m_web_view.canGoBack()) {
				m_web_view.goBack();
				return true;
			} else {
				// If close
				do_close();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hides the back bar and portrait shows it; while in a custom view, the chrome
		// client controls that bar instead.
		super.onConfigurationChanged(newConfig);

		// we don't need to handle call back while in custom view.
		if (m_web_view.inCustomView())
			return;

		RelativeLayout back_layout = (RelativeLayout) findViewById(R.id.back_layout);

		final int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			back_layout.setVisibility(View.INVISIBLE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			back_layout.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * A short toast is shown before finish, so the user sees that closing has started.
	 */
	private void do_close(){
		
		Toast.makeText(this, "正在返回", Toast.LENGTH_SHORT).show();

		finish();
	}
	
}
