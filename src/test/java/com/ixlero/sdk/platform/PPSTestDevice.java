/*
 * Test helpers for device conditions. mountStorage fakes a mounted external storage with a chosen
 * amount of free space and empties the plugin directory. idleUntil pumps the main looper while
 * background threads work. field and awaitTimers reach into MimeLinPushAdsService's private fields
 * to wait for its thread and timers.
 */
package com.ixlero.sdk.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.mimelin.plugin.utils.PPSPluginDownload;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * 测试用的设备：外部存储、插件 apk、等待主线程回调和推送广告服务的定时器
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
		// For example, 100 MB gives 25600 blocks and 1 MB gives 256.
		int blocks = freeMb * 256; // 每块 4096 字节
		// Registers 2^20 total blocks for the storage root, with the same count free and
		// available. isAvaiableSpace reads these figures through StatFs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
		File[] files = new File(PPSPluginDownload.PLUGIN_PATH).listFiles();
		// listFiles gives null when the directory does not exist yet, so an empty array is used.
		// Only files directly inside the directory are deleted.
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
			// Sleeps between checks so background threads have time to post their callbacks before
			// the looper is idled again.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static Object field(MimeLinPushAdsService service, String name) throws Exception {
		Field field = MimeLinPushAdsService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	/**
	 * 等待推送广告服务拉取配置，并等两个定时器执行完已到时的任务
	 */
	public static void awaitTimers(MimeLinPushAdsService service) throws Exception {
		// Waits until the service's mThread field is non-null before looking at its timers.
		idleUntil(() -> field(service, "mThread") != null);
		for (String timer : new String[] { "fetchTimer", "timer" }) {
			final CountDownLatch done = new CountDownLatch(1);
			((Timer) field(service, timer)).schedule(new TimerTask() {
				@Override
				public void run() {
					done.countDown();
				}
			}, 0);
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}
}
