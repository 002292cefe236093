/*
 * Checks the server's version text against the installed app's versionName and leads the user
 * through an update. do_version_check fetches the server reply on a background thread and passes
 * it to the supplied Handler as a Message. do_compare_version parses the reply. The dialog chain
 * of show_dialog, check_if_wifi and start_download then leads to the download. Most state is
 * static and is set by the constructor and do_version_check, so an instance must be built before
 * any static method runs.
 */
package com.lansalix.crazycat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lansalix.NetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheckVersion {
	/**
	 * These static fields are shared by every instance, so a later constructor call or check
	 * replaces the context, package and type that the dialog click handlers read.
	 */
	private static String netState;
	private static PackageManager packageManager;
	private static Context context;
	private static String packageName;
	private Handler handler;
	/**
	 * Set true when a check starts and cleared only when the update dialog appears, so it stays
	 * true after a failed or up-to-date check.
	 */
	private static boolean show_loading = false;
	/**
	 * 0 means a background check and 1 a manual one; only a manual check reports "already latest"
	 * or opens network settings when offline.
	 */
	private static int type;
	private static String local_version;
	/**
	 * Set just before the update dialog opens; both the dialog message and the downloaded file
	 * name read it.
	 */
	private static String web_version;
	// 版本检测地址，返回 "版本号,下载地址"
	static private String url = "https://update-server.example/javaversion.php";
	
	/**
	 * Only the Handler is kept per instance; everything else goes into static fields that the
	 * static dialog methods use.
	 */
	public CheckVersion(PackageManager pManager, String pName,Context ct, Handler hand) {
		packageManager = pManager;
		packageName = pName;
		context = ct;
		handler = hand;
	}
	
	// type 0 后台检测
	// type 1 手动检测
	public void do_version_check(int typ){
		type = typ;
		show_loading = true;
		System.out.println(context);
		netState = NetworkManager.get_connected_state(context);
		System.out.println("netState " + netState);
		// 已有网络连接
		if(netState != "noconnect" && netState != "unknown")
		{
			Thread td = new Thread(){
			public void run(){
					HttpResponse httpResponse;
					try {
						// The system property update.url, when set, replaces the default address.
						HttpGet httpGet = new HttpGet(System.getProperty("update.url", url));
						httpResponse = new DefaultHttpClient().execute(httpGet);
						// Only a 200 reply is forwarded; any other status or an exception ends the
						// check after logging.
						if(httpResponse.getStatusLine().getStatusCode()==200){
							String net_version = EntityUtils.toString(httpResponse.getEntity());
							// This runs on the worker thread, so the reply is handed to the
							// Handler rather than used for dialogs here.
							compare_version(net_version);
							System.out.println("success");
							System.out.println(net_version);
						}else{
							System.out.println("error");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("quanquan", "Network-error");
					}
					
				}
			};
			td.start();
		}
		else
		{
			// With no connection, only a manual check prompts, by sending the user to network
			// settings.
			if(type == 1)
			{
				NetworkManager.show_setting_dialog(context);
			}
		}
	}
	
	public void compare_version(String net){
		// The Message is delivered on the Handler's thread, and the receiver reads from=1 and the
		// raw reply text under "net".
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("from", 1);
		bundle.putString("net", net);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	// 拿服务器版本号 和本地版本号 比较
	public static void do_compare_version(String net){
		packageManager.getInstalledPackages(0);
		// Stays "0" if the package lookup fails, so any server version above 0 counts as newer.
		local_version = "0";
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			local_version = info.versionName;
			System.out.println("local version "+local_version);
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("packageName " + packageName);
			e.printStackTrace();
		}
		// For example, the reply "1.3,X" gives version 1.3 and download address X; any text after
		// a second comma is ignored.
		String[] nets = net.split(",");
		// 没有逗号的回复（如出错页面）不是版本信息
		if(nets.length < 2)
		{
			return;
		}
		System.out.println("nets:"+nets[0]);
		System.out.println("nets2:"+nets[1]);
		// 按 "." 分段逐段比较版本号
		int result = compare_version_name(local_version, nets[0]);
		System.out.println("result : "+result);
		// Zero or a positive result means the local version is equal or newer.
		if(result>=0)
		{
			// 当前版本已是最新
			if(type == 1)
			{
				show_same_dialog();
			}
		}
		else{
			web_version = nets[0];
			show_dialog(nets[1]);
		}
	}
	
	// 逐段比较：都是数字的段按数值比较（1.10 比 1.9 新），否则按字符串比较；缺的段当作 0
	private static int compare_version_name(String local, String net){
		String[] locals = local.split("\\.");
		String[] nets = net.split("\\.");
		// For example, "2.1" against "2.1.0" pads the local side with 0 at index 2 and returns 0,
		// while "1.2a" against "1.2b" compares "2a" and "2b" as strings and gives a negative
		// result.
		for(int i = 0; i < Math.max(locals.length, nets.length); i++){
			String l = i < locals.length ? locals[i] : "0";
			String n = i < nets.length ? nets[i] : "0";
			int result = l.matches("\\d+") && n.matches("\\d+")
					? Long.compare(Long.parseLong(l), Long.parseLong(n)) : l.compareTo(n);
			if(result != 0)
			{
				return result;
			}
		}
		return 0;
	}
	
	// 检测更新返回有新版本 询问是否更新
	public static void show_dialog(final String download_url){
		// The loading flag is cleared only on this path.
		show_loading = false;
		new AlertDialog.Builder(context)
		.setTitle("提示")  
	    .setMessage("有更新版本 "+web_version+" 可用，是否更新？")  
	    .setCancelable(false)
	    .setPositiveButton("现在更新", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	            // The connection is checked again when the user accepts, before the download
	            // starts.
	            check_if_wifi(context, download_url);
	        } 
	    })  
	    .setNegativeButton("以后更新", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	dialog.dismiss();
	        } 
	    }).show();  
	}
	
	// 提示最新版本
	public static void show_same_dialog(){
		new AlertDialog.Builder(context)
		.setTitle("提示")  
	    .setMessage("此版本已是最新版本,无需更新。")  
	    .setCancelable(false)
	    .setPositiveButton("确认", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	            dialog.dismiss();
	        }
	    }).show();  
	}
	
	// 检查是否wifi
	// 如果不是提示消耗流量
	// 也可以去设置网络
	public static void check_if_wifi(final Context ct,final String download_url){
		System.out.println("enter check if wifi");
		String netState = NetworkManager.get_connected_state(ct);
		// 已有网络连接
		if(netState != "noconnect" && netState != "unknown")
		{
			// Any connected state other than wifi asks first, because the download would use
			// mobile data.
			if(netState != "wifi"){
				new AlertDialog.Builder(ct)
					.setTitle("网络设置提示")  
					.setMessage("当前使用的不是WIFI，下载将消耗流量，是否继续下载？")  
					.setCancelable(false)
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {  
							start_download(download_url);
						}
					})
					.setNeutralButton("去设置", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {  
							NetworkManager.jump_to_wifi_setting(context);
						}
					})
					.setNegativeButton("以后更新", new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {  
							dialog.dismiss();
						} 
					})
					.show(); 
			}
			else
			{
				start_download(download_url);
			}
		}
		else
		{
			NetworkManager.show_setting_dialog(ct);
		}		
	}
	
	// 用apk名字和下载连接下载
	public static void start_download(String download_url){
		// The file name is built from web_version, so do_compare_version must have run first.
		String appName = "quanquan_v"+web_version+".apk";
		UpdateHandler updateH = new UpdateHandler(context);
		updateH.setName(download_url, appName);
		updateH.showDownloadDialog();
	}
	
	// 检测版本号失败的回调
	public static void bridge_check_online_version_fail(){
		
	}
	
	
	// 返回是否要显示loading 
	public static boolean bridge_check_show_loading(){
		return show_loading;
	}
	
	
	
}
