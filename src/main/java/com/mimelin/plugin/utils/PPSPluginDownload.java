/*
 * Talks to the plugin server and the device's external storage to update plugins.
 * checkPluginVersion and downloadPlugin each run their HTTP GET on a new thread and post the
 * listener callback to the main looper. A successful version check saves the plugin's md5 and sdk
 * version in shared preferences, and getPluginMd5 and getPluginSdkVersion read them back from
 * there. getFileMD5 hashes a file on disk, and isAvaiableSpace tells whether external storage has
 * room for a download.
 */
package com.mimelin.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.ixlero.sdk.platform.PPSPlatformConstans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 插件下载：检查插件版本，下载插件，校验插件
 */
public class PPSPluginDownload {

	/**
	 * 插件存放目录
	 */
	public static final String PLUGIN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MimeLin/plugin";
	private static final String CHECK_URL = "http://ads.example/api_plugin/checkVersion";
	private static final String PREFS_NAME = "mimelin_plugin";
	/**
	 * 下载插件至少需要的空间 5M
	 */
	private static final long MIN_SPACE = 5 * 1024 * 1024;

	/**
	 * 版本检查回调
	 */
	public interface PPSPluginUpdateListener {
		/**
		 * 有新版本插件
		 */
		public void onUpdate(String url);

		/**
		 * 没有新版本或检查失败
		 */
		public void onFail();
	}

	/**
	 * 下载回调
	 */
	public interface PPSPluginDownloadListener {
		public void onSuccess(File file);

		public void onFail();
	}

	/**
	 * 向插件服务器检查新版本，有新版本时保存其 md5 和 sdk 版本号，回调在主线程
	 */
	public static void checkPluginVersion(final Context context, String gameId, int versionCode,
			final PPSPluginUpdateListener listener) {
		// The country value is the enum constant's name, for example China or Taiwan.
		final String strUrl = CHECK_URL + "?game_id=" + gameId + "&version_code=" + versionCode + "&country="
				+ PPSPlatformConstans.defaultCountry.name();
		// The handler is bound to the main looper, so the callback runs on the main thread
		// whichever thread calls this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String url = null;
				try {
					HttpEntity entity = get(strUrl);
					// A non-200 reply gives a null entity and so a null object. That leaves url
					// null, which ends in onFail just as an exception does.
					JSONObject object = entity == null ? null : new JSONObject(EntityUtils.toString(entity));
					// Only status 1 means a newer plugin. Any other status, or a missing field
					// that makes the JSON getters throw, leaves url null.
					if (object != null && object.getInt("status") == 1) {
						JSONObject data = object.getJSONObject("data");
						// The md5 and sdk version are committed before the url is read, so they
						// are stored even when the url field is absent and the listener gets
						// onFail.
						getPreferences(context).edit().putString("md5", data.getString("md5"))
								.putString("sdk_version", data.getString("sdk_version")).commit();
						url = data.getString("url");
					}
				} catch (Exception e) {
					PPSLog.log_e("checkPluginVersion : " + e);
				}
				// The value is copied into a final local so that the anonymous Runnable can
				// capture it.
				final String newUrl = url;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (newUrl != null) {
							listener.onUpdate(newUrl);
						} else {
							listener.onFail();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 下载插件到 PLUGIN_PATH/fileName.apk，回调在主线程
	 */
	public static void downloadPlugin(final String fileName, final String url,
			final PPSPluginDownloadListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				// The name gets .apk appended: MimeLinSDK becomes PLUGIN_PATH/MimeLinSDK.apk.
				// FileOutputStream truncates any file already at that path.
				File file = new File(PLUGIN_PATH, fileName + ".apk");
				try {
					HttpEntity entity = get(url);
					if (entity == null) {
						file = null;
					} else {
						// Creates the plugin directory on the first download. The result is not
						// checked, so a failure shows up as an IOException from opening the
						// stream.
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						try {
							// get has already buffered the body in memory, so this step only
							// copies bytes to disk.
							entity.writeTo(out);
						} finally {
							out.close();
						}
					}
				} catch (IOException e) {
					// Only IOException is caught here, unlike checkPluginVersion, which catches
					// every Exception.
					PPSLog.log_e("downloadPlugin : " + e);
					file = null;
				}
				final File f = file;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (f != null) {
							listener.onSuccess(f);
						} else {
							listener.onFail();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * GET 请求：200 时返回读入内存的响应内容，否则为 null；随后关闭连接
	 */
	private static HttpEntity get(String url) throws IOException {
		// A new client is made for each request. Shutting down its connection manager in finally
		// releases the connection whatever the status was.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// Wrapping the entity in BufferedHttpEntity reads its content into memory before
			// finally shuts the connection down, so the caller can still read it afterwards.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					? new BufferedHttpEntity(response.getEntity()) : null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * sd卡已挂载且剩余空间足够
	 */
	public static boolean isAvaiableSpace() {
		// Returns false for any state other than mounted, including a read-only mount.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long cast keeps blocks times block size from overflowing int. For example, 25600
		// blocks of 4096 bytes is 104857600, above the 5242880 minimum, while 256 blocks is
		// 1048576 and fails. Exactly 5 MB fails too, because the comparison is strict.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() > MIN_SPACE;
	}

	/**
	 * 文件的 md5（小写十六进制），读取失败时为 null
	 */
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				// Reads in 8 KB chunks, so large apks are hashed without being loaded whole.
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Formatter treats a negative byte as unsigned, and %02x keeps the leading zero.
				// So 0x0a gives "0a", and the 16-byte digest always becomes 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			PPSLog.log_e("getFileMD5 : " + e);
			return null;
		}
	}

	/**
	 * 最近一次版本检查得到的插件 md5
	 */
	public static String getPluginMd5(Context context) {
		// Null until a version check has stored an md5.
		return getPreferences(context).getString("md5", null);
	}

	/**
	 * 最近一次版本检查得到的插件 sdk 版本号
	 */
	public static String getPluginSdkVersion(Context context) {
		// Null until a version check has stored an sdk version.
		return getPreferences(context).getString("sdk_version", null);
	}

	private static SharedPreferences getPreferences(Context context) {
		// This is the same private preferences file that checkPluginVersion writes to.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
