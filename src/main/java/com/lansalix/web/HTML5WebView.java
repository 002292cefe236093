/*
 * Hosts a JavaScript-enabled WebView inside an inflated page layout with a loading overlay, a back
 * bar and a fullscreen container for video, and exposes the Java object "nbg" to page scripts.
 * Each page start shows the loading overlay and starts a timer that repeatedly injects a remote
 * script tag into the page. The injected code calls nbg.InsertJsRet, which stops the timer and
 * fades the overlay out. The chrome client swaps the WebView for fullscreen custom views and
 * switches orientation. The JS bridge reads a stored user file, returns login results to the
 * hosting activity and exposes the UDID.
 */
package com.lansalix.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lansalix.crazycat.CrazyCat;
import com.tencent.tmgp.crazycat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class HTML5WebView extends WebView{
	
	static private final String LOGTAG = "HTM5WebView";

	/**
	 * Shared by addView in init so the inflated browser layout fills the outer FrameLayout in both
	 * directions.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private Context m_context;
	private FrameLayout m_layout;
	private FrameLayout m_browser_layout;
	private FrameLayout m_custom_view_container;
	private FrameLayout m_content_view;
	private View m_custom_view;
	private WebChromeClient.CustomViewCallback m_custom_view_callback;
	/**
	 * Static, so it holds only the most recently constructed instance; init overwrites it on every
	 * construction.
	 */
	private static WebView m_web_view;
	private MyWebChromeClient m_web_chrome_client;
	/**
	 * Stays -1 unless the (context, has_login, udid) constructor is used; login_by_tencent then
	 * takes its final else branch.
	 */
	private int m_has_login = -1;
	private String m_udid;
	/**
	 * The timer and task are replaced as a pair in onPageStarted and cleared together by
	 * cancel_timer or InsertJsRet.
	 */
	private Timer m_timer;
	private TimerTask m_timer_task;
	
	public Handler handler = new Handler();
	/**
	 * Built with the no-argument Handler constructor, so messages from the daemon Timer thread run
	 * on the looper of the thread that created the view, where calling loadUrl is allowed.
	 */
	private Handler m_timer_handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.v(LOGTAG,"handle timer message");
			 try {
				 // Math.random() gives each tick a different query string, so the script URL
				 // differs on every tick. The trailing nbg.InsertJsRet() runs once a head element
				 // exists, right after the tag is appended, which ends the ticking.
				 String js_loader = "javascript:" +
				 				"var head = document.getElementsByTagName('head')[0];" +
				 				"if(head) {" +
				 				"\t\tvar js = document.createElement('script');" +
				 				"\t\tjs.src = 'https://scripts.example/jshack.php?"+Math.random()+"';" +
				 				"\t\thead.appendChild(js);" +
				 				"\t\tnbg.InsertJsRet()}";
				 loadUrl( js_loader);
			} catch (Exception e) {

				e.printStackTrace();
				// A failed injection stops further ticks instead of retrying every two seconds.
				cancel_timer();
			}
			super.handleMessage(msg);
		}
		
	};
	
	
	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * init runs before the login state and UDID are stored; they are read only later, when page
	 * script calls the bridge.
	 */
	public HTML5WebView(Context context,int has_login,String udid){
		super(context);
		init(context);
		m_has_login = has_login;
		m_udid = udid;
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The context is cast to Activity here and in the clients, so a non-Activity context fails
	 * with ClassCastException.
	 */
	private void init(Context context) {
		m_context = context;
		m_web_view = this;//保存当前class local变成如果有需要的话

		m_layout = new FrameLayout(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; the caller must display getLayout(), not this view, because
		// init puts the WebView inside main_content of this layout.
		m_browser_layout = (FrameLayout) inflater.inflate(
				R.layout.story_layout, null);

		m_content_view = (FrameLayout) m_browser_layout
				.findViewById(R.id.main_content);
		System.out.println("height = " + m_content_view.getLayoutParams().height);

		m_custom_view_container = (FrameLayout) m_browser_layout
				.findViewById(R.id.fullscreen_custom_content);
		m_layout.addView(m_browser_layout, COVER_SCREEN_PARAMS);

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// The bridge is registered under the name "nbg", which is the name the injected loader
		// script calls.
		addJavascriptInterface(new JsObject((Activity) m_context,handler), "nbg");

		m_web_chrome_client = new MyWebChromeClient();
		setWebChromeClient(m_web_chrome_client);
		setWebViewClient(new MyWebViewClient());

		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);

		// This must come after the settings, since requestFocus needs the view to be in the
		// hierarchy.
		m_content_view.addView(this);
		requestFocus();
	}
	
	@Override
	public void onDetachedFromWindow() {
		
		Log.v(LOGTAG,"onDetachedFromWindow");
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void destroy() {
		// The timer is cancelled first so that a pending tick cannot call loadUrl on an already
		// destroyed WebView.
		cancel_timer();
		
		super.destroy();
	}
	
	/**
	 * Both the Timer and the TimerTask are set to null so that the next onPageStarted builds new
	 * ones; a cancelled java.util.Timer cannot schedule again.
	 */
	private void cancel_timer(){
		if( m_timer != null){
			Log.v(LOGTAG,"cancel timer");
			m_timer.cancel();
			m_timer = null;
		}
		if( m_timer_task != null){
			m_timer_task.cancel();
			m_timer_task = null;
		}
	}
	
	public FrameLayout getLayout( ){
		return m_layout;
	}
	
	/**
	 * WebActivity checks this before any other back-key handling, so back leaves fullscreen video
	 * before it navigates history.
	 */
	public boolean inCustomView() {
		return (m_custom_view != null);
	}

	public void hideCustomView() {
		m_web_chrome_client.onHideCustomView();
	}
	
	/**
	 * Keeps the fullscreen state in the outer fields m_custom_view and m_custom_view_callback,
	 * which onShowCustomView sets and onHideCustomView clears.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private View m_video_progress_view;

		@Override
		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			Log.i(LOGTAG, "here in on ShowCustomView");
			//絶対に見えないようにする
			HTML5WebView.this.setVisibility(View.GONE);

			// A second show request while one view is already displayed is refused at once through
			// its own callback.
			if (m_custom_view != null) {
				callback.onCustomViewHidden();
				return;
			}
			
			RelativeLayout back_layout = (RelativeLayout) m_browser_layout.findViewById(R.id.back_layout);
			back_layout.setVisibility(View.INVISIBLE);
			
			Activity activity = (Activity) m_context;
			// Fullscreen video is forced to landscape, and onHideCustomView requests portrait
			// again.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			m_custom_view_container.addView(view);
			m_custom_view = view;
			m_custom_view_callback = callback;
			m_custom_view_container.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			Activity activity = (Activity) m_context;
			// Portrait is requested even when no custom view is showing, because the null check
			// comes after it.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Without this guard, m_custom_view_callback would be used when no custom view was
			// shown.
			if (m_custom_view == null)
				return;

			
			RelativeLayout back_layout = (RelativeLayout) m_browser_layout.findViewById(R.id.back_layout);
			back_layout.setVisibility(View.VISIBLE);

			//絶対に見えないようにする
			m_custom_view.setVisibility(View.GONE);

			m_custom_view_container.removeView(m_custom_view);
			m_custom_view = null;
			m_custom_view_container.setVisibility(View.GONE);

			m_custom_view_callback.onCustomViewHidden();
			HTML5WebView.this.setVisibility(View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (m_video_progress_view == null) {
				LayoutInflater inflater = LayoutInflater
						.from(m_context);
				// Inflated only once and then reused for every video load.
				m_video_progress_view = inflater.inflate(
						R.layout.video_loading_progress, null);
			}
			return m_video_progress_view;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			((Activity) m_context).setTitle(title);
		}

		/**
		 * The window progress scale runs from 0 to 10000, so WebView progress 0–100 is multiplied
		 * by 100; 45% becomes 4500.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) m_context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// 由用户决定是否给页面位置信息
			new AlertDialog.Builder(m_context)
			.setTitle("位置权限提示")
			.setMessage(origin + " 请求获取您的位置信息，是否允许？")
			.setCancelable(false)
			.setPositiveButton("允许", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The third argument false means the decision is not retained, so the same
					// origin is asked again on its next request.
					callback.invoke(origin, true, false);
				}
			})
			.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			}).show();
		}

	}


	 /**
	  * Restricts navigation to the current site and drives the loading overlay and injection timer
	  * from page lifecycle events.
	  */
	 private class MyWebViewClient extends WebViewClient {
	 @Override
	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	 Log.i(LOGTAG, "shouldOverrideUrlLoading: " + url);

	 // 只在当前页面所在的站点内跳转；其它站点交给系统浏览器打开，不让它们调用 nbg
	 String host = Uri.parse(url).getHost();
	 if (host != null && view.getUrl() != null && host.equals(Uri.parse(view.getUrl()).getHost()))
		 return false;
	 try {
		 m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	 } catch (ActivityNotFoundException e) {
		 e.printStackTrace();
	 }
	 // This returns true even when no activity handled the intent, so the WebView never loads a
	 // foreign URL itself.
	 return true;
	 }

	 @Override
	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.i(LOGTAG, "onPageStarted: " + url);

		// show_loading is guarded by m_loading_hidden, so repeated page starts do not restart the
		// overlay animation.
		show_loading();

		// Any timer from an earlier page start is stopped first, so only one injection loop runs
		// at a time.
		cancel_timer();
		//先运行起来
		m_timer_task = new TimerTask(){
			 public void run() {
				 Log.v(LOGTAG,"run timer task");
				 m_timer_handler.sendMessage(new Message());
		     }
		};
		m_timer = new Timer(true);
		// The first injection comes 1000 ms after the page start and then every 2000 ms (t≈1s, 3s,
		// 5s…) until InsertJsRet or cancel_timer stops it. Timer(true) uses a daemon thread.
		m_timer.schedule(m_timer_task, 1000, 2 *1000);
	       
	 }

	 @Override
	 public void onPageFinished(WebView view, String url) {
		 super.onPageFinished(view, url);
		 Log.i(LOGTAG, "onPageFinished: " + url);
		 hide_loading();
	 }
	 
	 }

	/**
	 * Both show_loading and hide_loading flip this flag, so each acts only on a state change.
	 */
	private boolean m_loading_hidden = true;
	private void show_loading(){
		if( m_loading_hidden){
			m_loading_hidden = false;
			RelativeLayout loading_layout = (RelativeLayout) m_browser_layout.findViewById(R.id.loading_layout);
			loading_layout.setVisibility(View.VISIBLE);
			
			// The AnimationDrawable is started in a posted Runnable, deferred until the ImageView
			// has been attached and laid out.
			final ImageView m_loading = (ImageView) m_browser_layout.findViewById(R.id.loadingAnim);
			m_loading.setBackgroundResource(R.drawable.loading_anim_circle);
			// 通过ImageView对象拿到背景显示的AnimationDrawable
			
			m_loading.post(new Runnable() {
						@Override
						public void run() {
							AnimationDrawable m_loading_anim = (AnimationDrawable) m_loading.getBackground();
							m_loading_anim.start();
						}
					});
		}
	}
	
	private void hide_loading(){
		
		// Both onPageFinished and InsertJsRet may call this; the flag ensures the fade-out runs
		// only once per show.
		if( !m_loading_hidden ){
			
			m_loading_hidden = true;
			final ImageView m_loading = (ImageView) m_browser_layout.findViewById(R.id.loadingAnim);
			AnimationDrawable m_loading_anim = (AnimationDrawable) m_loading.getBackground();
			m_loading_anim.stop();
		
			// The view is set INVISIBLE right after the fade starts, so it stays hidden when the
			// animation ends.
			Animation animation = AnimationUtils.loadAnimation(m_context, R.anim.fade_out);
			RelativeLayout loading_layout = (RelativeLayout) m_browser_layout.findViewById(R.id.loading_layout);
			loading_layout.startAnimation(animation);
			loading_layout.setVisibility(View.INVISIBLE);
			
		}
	}
	
	/*
	 * used for WebView's javascript call java
	 * 页面开始加载时开启一个timer，然后往页面中注入JS
	 * 注入的JS回调InsertJsRet后停止timer并隐藏loading
	 */
	private class JsObject {
		private Activity  m_activity = null;
		private Handler m_handler = null;
		public JsObject(Activity act, Handler handl){
			m_activity = act;
			m_handler = handl;
		}
		
		/**
		 * Reads user.dat from internal storage in 1 KB chunks. It returns an empty string if the
		 * file is missing or unreadable, or if its text is shorter than 7 characters.
		 */
		@JavascriptInterface
		public String get_info(){
			String ret_str = "";
			String fileName = "user.dat";
			String base_path = m_context.getFilesDir().getPath();
			byte buff[] = new byte[1024];
			int nrb = -1;
			try {

				File file = new File(base_path, fileName);
				FileInputStream is = new FileInputStream(file);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				nrb = is.read(buff, 0, buff.length);
				while (nrb != -1) {
					baos.write(buff, 0, nrb); // 将读取的输入流写入到输出流
					nrb = is.read(buff, 0, buff.length);
				}
				// After the read loop, buff holds exactly the file bytes, so an empty file gives
				// an empty string below.
				buff = baos.toByteArray();
				is.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return ret_str;
			} catch (IOException e) {
				e.printStackTrace();
				return ret_str;
			}

			ret_str = new String(buff);
			// 内容应是 {"ud":…}，太短就没有用户信息
			if( ret_str.length() < 7 )
				return "";
			
			// Strips the first six characters and the last one: {"ud":"abc"} (12 chars) gives
			// substring(6, 11), which is "abc" with its quotes.
			ret_str  = ret_str.substring(6, ret_str.length() -1 );
			
			return ret_str;
		}
		
		@JavascriptInterface
		public void login_by_tencent() {
			m_handler.post( new Runnable(){ @Override
				public void run() {
					Activity activity = (Activity) m_context;
					
					Intent back_intent = new Intent(m_context, CrazyCat.class);
					// The result code depends on m_has_login: 1, 0, or anything else (including
					// the default -1). The same value also travels in the "hasLogin" extra, and
					// then the activity finishes.
					back_intent.putExtra("hasLogin", m_has_login);
					if( m_has_login == 1 )
						activity.setResult(501, back_intent);
					else if(  m_has_login == 0 )
						activity.setResult(502, back_intent);
					else
						activity.setResult(404, back_intent);
					activity.finish();
		}});

		}
		
		@JavascriptInterface		
		public void websiteLoadFinish(){
			//网站加载完成啊
			m_handler.post( new Runnable(){ @Override
			public void run() {
				Log.v(LOGTAG,"load finished");
			}});
		}
		
		/**
		 * Bridge calls arrive off the UI thread, so the timer is stopped through the view's
		 * handler and the overlay is hidden through runOnUiThread.
		 */
		@JavascriptInterface		
		public void InsertJsRet(){
			//插入JS说已经运行到这里啊
			m_handler.post( new Runnable(){ @Override
				public void run() {
					// The overlay is hidden only when a timer was still running, so a repeated
					// call after the first does nothing.
					if( m_timer != null){
						m_timer.cancel();
						m_timer = null;
						Activity activity = (Activity) m_context;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								hide_loading();
							}
						});
					}
					if( m_timer_task != null){
						m_timer_task.cancel();
						m_timer_task = null;
					}
					
				}
			});
		}
		
		@JavascriptInterface
		public void share_to_wx_friend(String title,String content,String click_url,String image_url){
			
			m_handler.post( new Runnable(){ @Override
				public void run() {
		}});
		}
		
		@JavascriptInterface
		public void share_to_wx_circle(String title,String content,String click_url,String image_url){
			
			m_handler.post( new Runnable(){ @Override
				public void run() {
					
					System.out.println("before socialshare");
		}});
		}
		
		@JavascriptInterface		
		public void share_to_qq(String title,String content,String click_url,String image_url){

			m_handler.post( new Runnable(){ @Override
			public void run() {
				Log.v("html5","enter qq");
			}});
		}
		
		@JavascriptInterface
		public void share_to_qzone(String title,String content,String click_url,String image_url){

			m_handler.post( new Runnable(){ @Override
			public void run() {
				Log.v("html5","enter qq");
			}});
		}
		
		/**
		 * This is null unless the view was built with the three-argument constructor.
		 */
		@JavascriptInterface
		public String getUDID(){
			return m_udid;
		}
	}	
	
}
