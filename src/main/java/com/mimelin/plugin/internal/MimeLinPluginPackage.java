/*
 * Pairs a plugin's package name with the class loader that loadApk built for its apk; both are
 * fixed at construction.
 */
package com.mimelin.plugin.internal;

import dalvik.system.DexClassLoader;

/**
 * 已加载的插件 apk
 */
public class MimeLinPluginPackage {
	public final String packageName;
	public final DexClassLoader classLoader;

	public MimeLinPluginPackage(String packageName, DexClassLoader classLoader) {
		this.packageName = packageName;
		this.classLoader = classLoader;
	}
}
