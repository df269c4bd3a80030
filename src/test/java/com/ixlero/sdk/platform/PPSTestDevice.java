package com.ixlero.sdk.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.mimelin.plugin.utils.PPSPluginDownload;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * 测试用的设备：外部存储、插件 apk、等待主线程回调
 */
public final class PPSTestDevice {
	/** 构建时打包的插件替身 apk，versionCode 1 和 2 */
	public static final File PLUGIN_V1 = new File("target/plugin/MimeLinSDK-1.apk");
	public static final File PLUGIN_V2 = new File("target/plugin/MimeLinSDK-2.apk");

	/**
	 * 挂载有 freeMb 剩余空间的外部存储，清空插件目录
	 */
	public static void mountStorage(int freeMb) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = freeMb * 256; // 每块 4096 字节
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
		File[] files = new File(PPSPluginDownload.PLUGIN_PATH).listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
	}

	/**
	 * 执行主线程消息直到条件成立，最多 10 秒
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
