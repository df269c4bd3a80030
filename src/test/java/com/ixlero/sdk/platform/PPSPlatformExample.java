/*
 * Walks one game through PPSPlatform under Robolectric and prints each result instead of asserting
 * it. It publishes plugin version 1, mounts 100 MB of storage, initializes game 1001 and waits for
 * the init callback, then calls login, payment and getSDKVersion. Next it starts the push ads
 * service that init asked for and runs its scheduled notification. Finally it publishes version 2,
 * runs the update service, and prints the stored apk's versionCode.
 */
package com.ixlero.sdk.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mimelin.plugin.MimeLinPluginUpdateService;
import com.mimelin.plugin.utils.PPSPluginDownload;
import com.mimelin.sdk.server.MimeLinServer;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：游戏接入 PPSPlatform。README 中的命令在 Robolectric 下运行它：
 * mvn -B test -Dtest=PPSPlatformExample
 */
@RunWith(RobolectricTestRunner.class)
public class PPSPlatformExample {

	@Test
	public void run() throws Exception {
		// Android 的部分：替身后台发布插件，设备挂载外部存储，游戏的 Activity
		MimeLinServer server = new MimeLinServer();
		// The arguments are country, versionCode, sdk version and apk file.
		server.publishPlugin("China", 1, "3.7.5", PPSTestDevice.PLUGIN_V1);
		PPSTestDevice.mountStorage(100);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// 游戏的部分
		final PPSPlatform platform = PPSPlatform.getInstance();
		// A one-element array lets the anonymous listener record the outcome for the polling
		// lambda below.
		final String[] init = new String[1];
		System.out.println("initPlatform -> " + platform.initPlatform(activity, "1001", new MimeLinPlatformInitListener() {
			@Override
			public void onSuccess() {
				init[0] = "onSuccess";
			}

			@Override
			public void onFail(String reason) {
				init[0] = "onFail: " + reason;
			}
		}));
		// The init callback arrives as main-looper messages, so the main looper is idled until the
		// callback has set the value, or until 10 seconds pass.
		PPSTestDevice.idleUntil(() -> init[0] != null);
		System.out.println("listener: " + init[0]);
		PPSPlatformListener listener = new PPSPlatformListener() {
			@Override
			public void loginResult(int result, PPSUser user) {
				System.out.println("loginResult: " + result);
			}

			@Override
			public void paymentResult(int result) {
				System.out.println("paymentResult: " + result);
			}
		};
		System.out.println("ppsLogin -> " + platform.ppsLogin(activity, listener));
		System.out.println("ppsPayment -> " + platform.ppsPayment(activity, 6, "m1", "role1", "s1", listener));
		System.out.println("getSDKVersion -> " + platform.getSDKVersion());

		// Android 启动 initPlatform 请求的推送广告服务
		server.publishPushAds("1001", "{\"is_open\":1,\"download_mode\":1,\"next_open_time\":0,"
				+ "\"open_content\":\"新服开启\",\"open_url\":\"http://ads.example/game\"}");
		// Robolectric records started services without running them, so the intent from
		// initPlatform is taken here and the service is built from it by hand.
		Intent pushAds = shadowOf(activity).getNextStartedService();
		MimeLinPushAdsService service = Robolectric.buildService(MimeLinPushAdsService.class, pushAds).create()
				.startCommand(0, 1).get();
		PPSTestDevice.awaitTimers(service);
		// 今天 0 点已过，通知定在明天 0 点：这里直接执行定好的任务
		((TimerTask) PPSTestDevice.field(service, "timerTask")).run();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(564);
		System.out.println("push notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " -> " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		// 下次启动时 initPlatform 请求的插件更新服务
		server.publishPlugin("China", 2, "3.7.5", PPSTestDevice.PLUGIN_V2);
		// Only create() is run, with no start command, before waiting for the service to stop
		// itself.
		MimeLinPluginUpdateService update = Robolectric.buildService(MimeLinPluginUpdateService.class).create().get();
		PPSTestDevice.idleUntil(() -> shadowOf(update).isStoppedBySelf());
		System.out.println("stored plugin versionCode after update: " + activity.getPackageManager()
				.getPackageArchiveInfo(PPSPluginDownload.PLUGIN_PATH + "/MimeLinSDK.apk", 0).versionCode);
		server.stop();
	}
}
