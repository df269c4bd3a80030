/*
 * Loads plugin apk files into class loaders and remembers each one by its package name for the
 * lifetime of the process. getInstance lazily creates one shared instance, loadApk registers a
 * package, and getPackage later returns it by that name.
 */
package com.mimelin.plugin.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;

import java.util.HashMap;

/**
 * 插件管理：加载插件 apk，按包名保存
 */
public class MimeLinPluginManager {
	private static MimeLinPluginManager sInstance;
	private final Context mContext;
	private final HashMap<String, MimeLinPluginPackage> mPackagesHolder = new HashMap<String, MimeLinPluginPackage>();

	private MimeLinPluginManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static MimeLinPluginManager getInstance(Context context) {
		// The first caller's context is kept, and contexts passed on later calls are ignored.
		if (sInstance == null) {
			sInstance = new MimeLinPluginManager(context);
		}
		return sInstance;
	}

	/**
	 * 加载插件 apk，文件不是 apk 时返回 null
	 */
	public MimeLinPluginPackage loadApk(String dexPath) {
		PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(dexPath,
				PackageManager.GET_ACTIVITIES);
		if (packageInfo == null) {
			return null;
		}
		String dexOutputPath = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		// Optimized dex goes to the app-private dex directory. The host app's loader is the
		// parent, so plugin code resolves host classes through it.
		DexClassLoader loader = new DexClassLoader(dexPath, dexOutputPath, null, mContext.getClassLoader());
		MimeLinPluginPackage pluginPackage = new MimeLinPluginPackage(packageInfo.packageName, loader);
		// Loading a second apk with the same package name replaces the earlier entry.
		mPackagesHolder.put(packageInfo.packageName, pluginPackage);
		return pluginPackage;
	}

	public MimeLinPluginPackage getPackage(String packageName) {
		return mPackagesHolder.get(packageName);
	}
}
