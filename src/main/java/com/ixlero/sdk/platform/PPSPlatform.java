/*
 * The game calls this facade, which gets a plugin APK onto the device, checks it, loads it and
 * then forwards each PPSPlatformSDKApi call to the plugin's own implementation held in api.
 * initPlatform records the listener and starts MimeLinPushAdsService for China. It then either
 * loads an existing file whose MD5 and SDK version match, after a 3 s handler delay, or downloads
 * a new one through downloadPlugin. The caller learns of success or failure only through
 * MimeLinPlatformInitListener. Until loadPlugin succeeds, the forwarding methods return 9, false
 * or nothing.
 */
package com.ixlero.sdk.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixlero.sdk.platform.PPSPlatformConstans.Country;
import com.mimelin.plugin.MimeLinPluginUpdateService;
import com.mimelin.plugin.internal.MimeLinPluginManager;
import com.mimelin.plugin.internal.MimeLinPluginPackage;
import com.mimelin.plugin.utils.PPSLog;
import com.mimelin.plugin.utils.PPSPluginDownload;
import com.mimelin.plugin.utils.PPSPluginDownload.PPSPluginDownloadListener;
import com.mimelin.plugin.utils.PPSPluginDownload.PPSPluginUpdateListener;
import com.mimelin.plugin.utils.PPSResourcesUtil;

import dalvik.system.DexClassLoader;

import java.io.File;

public class PPSPlatform implements PPSPlatformSDKApi {

	/**
	 * 当前集成的sdk版本号
	 */
	public static final String PLUGIN_SDK_VERSION = "3.7.5";
	/**
	 * Created on the first getInstance call and reused after that; api, listener and
	 * pluginFileName are static and shared by every caller.
	 */
	private static PPSPlatform ppsPlatform;
	private PPSPlatform() {
	}

	/**
	 * The plugin's implementation, set only by loadPlugin; null means no plugin is loaded yet.
	 */
	private static PPSPlatformSDKApi api;
	/**
	 * Base name of the APK under PLUGIN_PATH, with ".apk" appended; setCountry changes it, so
	 * setCountry must run before initPlatform.
	 */
	private static String pluginFileName = "MimeLinSDK";
	/**
	 * Kept static so the delayed handler can report the result after initPlatform has returned.
	 */
	private static MimeLinPlatformInitListener listener;

	public static PPSPlatform getInstance() {
		if (ppsPlatform == null) {
			ppsPlatform = new PPSPlatform();
		}
		return ppsPlatform;
	}

	private static final String PLUGIN_PACKAGE_NAME = "com.mimelin.sdk";
	/**
	 * loadPlugin instantiates and casts this class, so it must have a public no-argument
	 * constructor and implement PPSPlatformSDKApi.
	 */
	private static final String PLUGIN_CLASS_NAME = "com.mimelin.sdk.platform.PPSSDKPlatfrom";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries the Activity posted by initPlatform; the file path is rebuilt from
			// the current pluginFileName.
			Activity activity = (Activity) msg.obj;
			File file = new File(PPSPluginDownload.PLUGIN_PATH + "/"
					+ pluginFileName + ".apk");
			if (loadPlugin(activity, MimeLinPluginUpdateService.gameId, file)) {
				// The update service is started only on this path, after an existing file loads
				// through the handler.
				Intent intent = new Intent(activity,MimeLinPluginUpdateService.class);
				activity.startService(intent);
				if (listener != null) {
					listener.onSuccess();
				}
			} else if (listener != null) {
				listener.onFail("load plugin fail");
			}
		}
	};

	/**
	 * 设置使用哪个国家哪个地区的sdk功能 , 默认使用大陆sdk
	 * 
	 * @param country
	 *            Country.China 大陆 Country.Taiwan 台湾
	 */
	public void setCountry(Country country) {
		PPSPlatformConstans.defaultCountry = country;
		// Example: Taiwan selects MimeLinSDK_tw.apk, and initPlatform then skips the push service.
		if (PPSPlatformConstans.defaultCountry == Country.China) {
			pluginFileName = "MimeLinSDK";
		} else {
			pluginFileName = "MimeLinSDK_tw";
		}
	}

	/**
	 * 设置 谷歌支付方式
	 * 
	 */
	public void setGoogleBilling(boolean billing) {
		PPSPlatformConstans.googleBilling = billing;
	}

	@Override
	public int initPlatform(Activity activity, String gameId,
			MimeLinPlatformInitListener listener) {
		PPSLog.log_i("SDK VERSION : " + PLUGIN_SDK_VERSION);
		/**
		 * 当前指定的渠道id
		 */
		MimeLinPluginUpdateService.gameId = gameId;
		// Overwrites any earlier listener; the latest initPlatform caller receives the result.
		PPSPlatform.listener = listener;
		// Push ads start only for the China setting.
		if (PPSPlatformConstans.defaultCountry == Country.China) {
			Intent intent = new Intent(activity, MimeLinPushAdsService.class);
			intent.putExtra("game_id", gameId);
			activity.startService(intent);
		}
		File file = new File(PPSPluginDownload.PLUGIN_PATH + "/"
				+ pluginFileName + ".apk");
		if (file.exists()) { // 插件是否存在
			// 确认插件的完整性
			if(PPSPlatformConstans.DEBUG){
				Message msg = new Message();
				msg.obj = activity;
				handler.sendMessageDelayed(msg, 3000);
			}else{
				String md5 = PPSPluginDownload.getPluginMd5(activity);
				String fileMd5 = PPSPluginDownload.getFileMD5(file);
				String version = PPSPluginDownload.getPluginSdkVersion(activity);
				// The file's MD5 must equal the stored one, and the stored plugin SDK version must
				// equal PLUGIN_SDK_VERSION. Example: a stored "3.7.4" fails against "3.7.5" and
				// leads to a fresh download.
				if (TextUtils.equals(md5, fileMd5) && TextUtils.equals(PLUGIN_SDK_VERSION, version)) {
					Message msg = new Message();
					msg.obj = activity;
					// The 3,000 ms delay posts loading to the handler, so initPlatform returns
					// first.
					handler.sendMessageDelayed(msg, 3000);
				} else {
					// Without free space nothing is downloaded; a toast shows and the listener
					// gets the same text.
					if (PPSPluginDownload.isAvaiableSpace()) {
						downloadPlugin(activity, gameId, listener, file);
					}else{
						Toast.makeText(activity, PPSResourcesUtil.getStringFormResouse(activity,"mimelin_plugin_space_error"), Toast.LENGTH_SHORT).show();
						if (listener != null) {
							listener.onFail(PPSResourcesUtil.getStringFormResouse(activity,"mimelin_plugin_space_error"));
						}
					}
				}
			}
		} else {
			// 插件不存在,空间足够时下载
			if (PPSPluginDownload.isAvaiableSpace()) {
				downloadPlugin(activity, gameId, listener, file);
			}else{
				Toast.makeText(activity, PPSResourcesUtil.getStringFormResouse(activity,"mimelin_plugin_space_error"), Toast.LENGTH_SHORT).show();
				if (listener != null) {
					listener.onFail(PPSResourcesUtil.getStringFormResouse(activity,"mimelin_plugin_space_error"));
				}
			}
		}
		// Every path returns 10 at once; the real outcome arrives later through the listener.
		return 10;
	}

	/**
	 * Shows a spinner, asks PPSPluginDownload for the plugin URL, downloads the file under
	 * pluginFileName and checks it the same way initPlatform does before loading. Every callback
	 * path dismisses the dialog and reports one onSuccess or onFail to the listener, if there is
	 * one.
	 */
	private void downloadPlugin(final Activity activity, final String gameId,
			final MimeLinPlatformInitListener listener, final File file) {
		// Creates the plugin directory first so the download has somewhere to land.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(PPSResourcesUtil.getStringFormResouse(activity,
				"mimelin_plugin_loading"));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(false);
		// Neither the back key nor a touch closes it, so it stays until a callback dismisses it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// 下载
		PPSPluginDownload.checkPluginVersion(activity, gameId, 0,
				new PPSPluginUpdateListener() {

					@Override
					public void onUpdate(String url) {
						// 用新下载的插件拷贝
						PPSPluginDownload.downloadPlugin(pluginFileName, url,
								new PPSPluginDownloadListener() {
									@Override
									public void onSuccess(File f) {
										PPSLog.log_i("downloadPlugin success");
										dialog.dismiss();

										String md5 = PPSPluginDownload.getPluginMd5(activity);
										// The downloaded file gets the same MD5 and version check;
										// a mismatch reports failure with no retry.
										String fileMd5 = PPSPluginDownload.getFileMD5(f);
										String version = PPSPluginDownload.getPluginSdkVersion(activity);
										if (TextUtils.equals(md5, fileMd5) && TextUtils.equals(PLUGIN_SDK_VERSION, version)) {
											// This success path loads the plugin but doesn't start
											// MimeLinPluginUpdateService.
											if (loadPlugin(activity, gameId, f)) {
												
												if (listener != null) {
													listener.onSuccess();
												}
											} else {
												Toast.makeText(
														activity,
														PPSResourcesUtil.getStringFormResouse(activity, "mimelin_init_error"),
														Toast.LENGTH_SHORT)
														.show();
												if (listener != null) {
													listener.onFail("download plugin fail");
												}
											}
										} else {
											Toast.makeText(
													activity,
													PPSResourcesUtil.getStringFormResouse(activity, "mimelin_init_error"),
													Toast.LENGTH_SHORT)
													.show();
											if (listener != null) {
												listener.onFail("download plugin fail");
											}
										}
									}

									@Override
									public void onFail() {
										PPSLog.log_i("downloadPlugin fail");
										dialog.dismiss();
										if (listener != null) {
											listener.onFail("download plugin fail");
										}
									}
								});
					}

					@Override
					public void onFail() {
						PPSLog.log_i("checkPluginVersion fail");
						dialog.dismiss();
						if (listener != null) {
							listener.onFail("download plugin fail");
						}
					}
				});
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean loadPlugin(Activity activity, String gameId, File file) {
		// loadApk registers the file; getPackage returns null when that package didn't load, and
		// this method then returns false.
		MimeLinPluginManager.getInstance(activity).loadApk(file.getAbsolutePath());
		try {
			MimeLinPluginPackage pkg = MimeLinPluginManager.getInstance(activity).getPackage(PLUGIN_PACKAGE_NAME);
			if(pkg==null){
				return false;
			}
			DexClassLoader loader = pkg.classLoader;
			// Both classes load through the plugin's DexClassLoader; a missing one throws
			// ClassNotFoundException, and the method returns false.
			Class<?> platformClass = loader.loadClass(PLUGIN_CLASS_NAME);
			Class<?> userActivityClass = loader.loadClass("com.mimelin.sdk.PPSUserActivity");
			PPSLog.log_d((userActivityClass == null) + "");
			api = (PPSPlatformSDKApi) platformClass.newInstance();
			// The plugin gets a null listener because this class reports to the caller itself.
			api.initPlatform(activity, gameId, null);
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getSDKVersion() {
		// Reports this wrapper's version, not the plugin's.
		return PLUGIN_SDK_VERSION;
	}

	@Override
	public int createRole(Context context, String roleId) {
		// Every forwarding method below follows this pattern: delegate to the loaded plugin, or
		// else return 9 (isLogin returns false and initSliderBar does nothing).
		if (api != null) {
			return api.createRole(context, roleId);
		}
		return 9;
	}

	@Override
	public int enterGame(Context context, String roleId) {
		if (api != null) {
			return api.enterGame(context, roleId);
		}
		return 9;
	}

	@Override
	public int ppsLogin(Activity activity, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsLogin(activity, listener);
		}
		return 9;
	}

	@Override
	public int ppsLogout(Activity activity, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsLogout(activity, listener);
		}
		return 9;
	}

	@Override
	public int ppsAccountCenter(Activity activity, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsAccountCenter(activity, listener);
		}
		return 9;
	}

	@Override
	public int ppsPayment(Activity activity, String moneyId, String roleId,
			String serverId, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsPayment(activity, moneyId, roleId, serverId,
					listener);
		}
		return 9;
	}

	@Override
	public int ppsPayment(Activity activity, int money, String moneyId,
			String roleId, String serverId, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsPayment(activity, money, moneyId, roleId, serverId,
					listener);
		}
		return 9;
	}

	@Override
	public int ppsChangeAccount(Activity activity, PPSPlatformListener listener) {
		if (api != null) {
			return api.ppsChangeAccount(activity, listener);
		}
		return 9;
	}

	@Override
	public boolean isLogin() {
		if (api != null) {
			return api.isLogin();
		}
		return false;
	}

	@Override
	public void initSliderBar(Activity activity) {
		if (api != null) {
			api.initSliderBar(activity);
		}
	}

	@Override
	public int googlePlay(Activity activity,String googleId, int price, String moneyIds,
			String roleId, String serverId, PPSPlatformListener listener) {

		if (api != null) {
			return api.googlePlay(activity, googleId, price, moneyIds, roleId, serverId, listener);
		}
		return 9;
	}

}
