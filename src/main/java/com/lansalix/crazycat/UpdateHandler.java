/*
 * Downloads an APK into the app's external files directory on a worker thread while a modal dialog
 * shows percent progress, then opens the package installer on the file. setName must run before
 * showDownloadDialog, which builds the dialog and starts the thread. The thread reports only by
 * posting DOWN_UPDATE, DOWN_OVER or DOWN_FAIL to this handler, so all view work happens on the
 * handler's thread.
 */
package com.lansalix.crazycat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.tencent.tmgp.crazycat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 下载新版本apk 显示进度 下载完成后打开安装
public class UpdateHandler extends Handler {
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;
	private Context mContext;
	private String apkUrl;
	private File apkFile;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	/**
	 * Set by the cancel button on the UI thread and read by the download thread, hence volatile;
	 * once set, the loop stops and no completion message is sent, so the installer is not opened.
	 */
	private volatile boolean interceptFlag = false;

	public UpdateHandler(Context context) {
		mContext = context;
	}

	public void setName(String url, String appName){
		apkUrl = url;
		apkFile = new File(mContext.getExternalFilesDir(null), appName);
	}

	public void showDownloadDialog(){
		View v = LayoutInflater.from(mContext).inflate(R.layout.update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		downloadDialog = new AlertDialog.Builder(mContext)
		.setTitle("正在下载更新")
		.setView(v)
		.setCancelable(false)
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				interceptFlag = true;
				dialog.dismiss();
			}
		}).show();

		new Thread(){
			public void run(){
				download();
			}
		}.start();
	}

	private void download(){
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte buf[] = new byte[1024];
			int count = 0;
			int numread = is.read(buf);
			while(numread != -1 && !interceptFlag){
				fos.write(buf, 0, numread);
				count += numread;
				// The length is -1 when the server does not send it, so progress is sent only when
				// it is known; the long multiply avoids int overflow, e.g. 30,000,000 of
				// 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
				if(length > 0){
					sendMessage(obtainMessage(DOWN_UPDATE, (int) (count * 100L / length), 0));
				}
				numread = is.read(buf);
			}
			fos.close();
			is.close();
			if(!interceptFlag){
				sendEmptyMessage(DOWN_OVER);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendEmptyMessage(DOWN_FAIL);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DOWN_UPDATE:
			mProgress.setProgress(msg.arg1);
			break;
		case DOWN_OVER:
			downloadDialog.dismiss();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
			break;
		case DOWN_FAIL:
			downloadDialog.dismiss();
			break;
		}
	}

}
