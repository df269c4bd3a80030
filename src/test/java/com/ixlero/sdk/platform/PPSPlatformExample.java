package com.ixlero.sdk.platform;

import android.app.Activity;

import com.mimelin.sdk.server.MimeLinServer;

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
		server.publishPlugin("China", 1, "3.7.5", PPSTestDevice.PLUGIN_V1);
		PPSTestDevice.mountStorage(100);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// 游戏的部分
		final PPSPlatform platform = PPSPlatform.getInstance();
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

		server.stop();
	}
}
