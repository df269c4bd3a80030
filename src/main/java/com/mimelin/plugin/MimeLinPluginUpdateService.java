/*
 * Reads the version code of the plugin apk already stored under PPSPluginDownload.PLUGIN_PATH and
 * passes it to PPSPluginDownload.checkPluginVersion. If that check reports an update, it confirms
 * free space and then downloads the new apk under the same file name. Each path through the
 * callbacks ends in stopSelf, so the service stops once the chain finishes.
 */
package com.mimelin.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

import com.ixlero.sdk.platform.PPSPlatformConstans;
import com.mimelin.plugin.utils.PPSLog;
import com.mimelin.plugin.utils.PPSPluginDownload;
import com.mimelin.plugin.utils.PPSResourcesUtil;

import java.io.File;

/**
 * 检查本地插件 apk 的版本，有新版本时下载更新
 */
public class MimeLinPluginUpdateService extends Service {
	/**
	 * Read only inside onCreate, so it has to be assigned before the service starts for the
	 * version check to receive it.
	 */
	public static String gameId = "";
	private static String fileName = "MimeLinSDK";
	@Override
	public void onCreate() {
		super.onCreate();
		PPSLog.log_i("MimeLinPluginUpdateService onCreate");
		// fileName is static, so once it is switched to the Taiwan name it keeps that value for
		// later instances in the same process.
		if(PPSPlatformConstans.defaultCountry == PPSPlatformConstans.Country.Taiwan){
			fileName = "MimeLinSDK_tw";
		}
		String filePath = PPSPluginDownload.PLUGIN_PATH + "/"+fileName+".apk";
		PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
		// getPackageArchiveInfo gives null when the apk is missing or can't be parsed, so there is
		// no version to compare and the service stops.
		if(packageInfo == null ){
			stopSelf();
			return;
		}
		int apkVersionCode = packageInfo.versionCode;
		PPSPluginDownload.checkPluginVersion(this, gameId, apkVersionCode, new PPSPluginDownload.PPSPluginUpdateListener() {
			@Override
			public void onUpdate(String url) {
				PPSLog.log_i("MimeLinSDK 发现新版本");
                // With too little space the user sees a localized toast and nothing is downloaded.
                if(! PPSPluginDownload.isAvaiableSpace()) {
                	Toast.makeText(MimeLinPluginUpdateService.this, PPSResourcesUtil.getStringFormResouse(MimeLinPluginUpdateService.this, "mimelin_plugin_space_error"), Toast.LENGTH_SHORT).show();
                	MimeLinPluginUpdateService.this.stopSelf();
                	return;
                }
                // The same fileName that located the current apk is passed to the download.
                PPSPluginDownload.downloadPlugin(fileName, url, new PPSPluginDownload.PPSPluginDownloadListener() {
					@Override
					public void onSuccess(File file) {
						PPSLog.log_i("更新完成");
						MimeLinPluginUpdateService.this.stopSelf();
					}
					
					@Override
					public void onFail() {
						PPSLog.log_i("更新失败");
						MimeLinPluginUpdateService.this.stopSelf();
					}
				});
			}
			
			@Override
			public void onFail() {
				PPSLog.log_i("MimeLinSDK 当前是最新版本");
				MimeLinPluginUpdateService.this.stopSelf();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service can only be started.
		return null;
	}

}
