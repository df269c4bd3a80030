/*
 * Robolectric tests of PPSPlatform's startup paths. They cover calls before any plugin, a first
 * start with a download, a stored plugin, a plugin that does not load, full storage, and
 * unpublished or mismatched versions. Before each test a fresh local server starts, 100 MB is
 * mounted (which empties the plugin directory), and the country is set to China. The static plugin
 * state is also cleared through reflection, so each test begins like a new game process. init()
 * expects initPlatform to return 10 at once, then pumps the main looper until the listener records
 * a result.
 */
package com.ixlero.sdk.platform;

import static com.ixlero.sdk.platform.PPSTestDevice.PLUGIN_V1;
import static com.ixlero.sdk.platform.PPSTestDevice.PLUGIN_V2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ixlero.sdk.platform.PPSPlatformConstans.Country;
import com.mimelin.plugin.MimeLinPluginUpdateService;
import com.mimelin.plugin.internal.MimeLinPluginManager;
import com.mimelin.plugin.utils.PPSPluginDownload;
import com.mimelin.plugin.utils.PPSResourcesUtil;
import com.mimelin.sdk.server.MimeLinServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PPSPlatformTest {
	private final PPSPlatform platform = PPSPlatform.getInstance();
	/**
	 * The init listener appends either "success" or the failure reason, so results are compared as
	 * strings.
	 */
	private final List<String> results = new ArrayList<String>();
	private final MimeLinPlatformInitListener listener = new MimeLinPlatformInitListener() {
		@Override
		public void onSuccess() {
			results.add("success");
		}

		@Override
		public void onFail(String reason) {
			results.add(reason);
		}
	};
	/**
	 * answers[0] holds the last login result and answers[1] the last payment result. Both stay 0
	 * until a callback arrives.
	 */
	private final int[] answers = new int[2];
	private final PPSPlatformListener gameListener = new PPSPlatformListener() {
		@Override
		public void loginResult(int result, PPSUser user) {
			answers[0] = result;
		}

		@Override
		public void paymentResult(int result) {
			answers[1] = result;
		}
	};
	private MimeLinServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new MimeLinServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PPSTestDevice.mountStorage(100);
		platform.setCountry(Country.China);
		// Runs after mountStorage, so each test starts with an empty plugin directory and no
		// plugin loaded.
		unloadPlugin();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** 游戏进程重新启动：还没有加载插件 */
	private static void unloadPlugin() throws Exception {
		// Nulls PPSPlatform's static api field and the plugin manager's singleton. The next
		// initPlatform then has to load a plugin again, and a new manager is made with the current
		// context.
		Field api = PPSPlatform.class.getDeclaredField("api");
		api.setAccessible(true);
		api.set(null, null);
		Field manager = MimeLinPluginManager.class.getDeclaredField("sInstance");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	private String init() throws Exception {
		assertEquals(10, platform.initPlatform(activity, "1001", listener));
		PPSTestDevice.idleUntil(() -> !results.isEmpty());
		// The result is removed, so a later init in the same test waits for a new one.
		return results.remove(0);
	}

	/**
	 * Without a plugin, every call is expected to return 9 and no game callback is expected to
	 * fire, while getSDKVersion still gives 3.7.5.
	 */
	@Test
	public void callsBeforeAnyPluginAnswerNine() {
		assertEquals("3.7.5", platform.getSDKVersion());
		assertEquals(9, platform.createRole(activity, "role"));
		assertEquals(9, platform.enterGame(activity, "1"));
		assertEquals(9, platform.ppsLogin(activity, gameListener));
		assertEquals(9, platform.ppsLogout(activity, gameListener));
		assertEquals(9, platform.ppsAccountCenter(activity, gameListener));
		assertEquals(9, platform.ppsPayment(activity, "m1", "role", "s1", gameListener));
		assertEquals(9, platform.ppsPayment(activity, 6, "m1", "role", "s1", gameListener));
		assertEquals(9, platform.googlePlay(activity, "g1", 6, "m1", "role", "s1", gameListener));
		assertEquals(9, platform.ppsChangeAccount(activity, gameListener));
		assertFalse(platform.isLogin());
		assertArrayEquals(new int[2], answers);
	}

	/**
	 * On a first start the test expects several things: a push ads intent for game 1001, the apk
	 * saved byte-for-byte as MimeLinSDK.apk, and the latest dialog no longer showing. It also
	 * expects calls to reach the loaded plugin: createRole gives 0, login gives 2 with callback
	 * 4000, and payment gives 1 with callback 4010.
	 */
	@Test
	public void firstStartInChinaDownloadsAndLoadsThePlugin() throws Exception {
		server.publishPlugin("China", 1, "3.7.5", PLUGIN_V1);
		assertEquals("success", init());

		Intent pushAds = shadowOf(activity).getNextStartedService();
		assertEquals(MimeLinPushAdsService.class.getName(), pushAds.getComponent().getClassName());
		assertEquals("1001", pushAds.getStringExtra("game_id"));
		assertArrayEquals(Files.readAllBytes(PLUGIN_V1.toPath()),
				Files.readAllBytes(new File(PPSPluginDownload.PLUGIN_PATH, "MimeLinSDK.apk").toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertEquals(0, platform.createRole(activity, "role"));
		assertEquals(2, platform.ppsLogin(activity, gameListener));
		assertEquals(1, platform.ppsPayment(activity, 6, "m1", "role", "s1", gameListener));
		assertArrayEquals(new int[] { 4000, 4010 }, answers);
	}

	@Test
	public void taiwanDownloadsItsOwnPluginWithoutPushAds() throws Exception {
		// With Taiwan the plugin is fetched from the Taiwan entry and saved as MimeLinSDK_tw.apk,
		// and no push ads service is expected.
		platform.setCountry(Country.Taiwan);
		server.publishPlugin("Taiwan", 1, "3.7.5", PLUGIN_V1);
		assertEquals("success", init());
		assertTrue(new File(PPSPluginDownload.PLUGIN_PATH, "MimeLinSDK_tw.apk").exists());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	/**
	 * Once a first start has stored the plugin, a second initPlatform is expected to report
	 * nothing at 2.9 s of main-looper time and success at 3.0 s. It then starts the push ads
	 * service and the plugin update service.
	 */
	@Test
	public void storedPluginLoadsAfterThreeSecondsWhenVerifiedOrInDebug() throws Exception {
		server.publishPlugin("China", 1, "3.7.5", PLUGIN_V1);
		assertEquals("success", init());
		// 已校验的插件：3 秒后加载，并启动更新服务
		unloadPlugin();
		shadowOf(activity).clearStartedServices();
		assertEquals(10, platform.initPlatform(activity, "1001", listener));
		// idleFor advances the paused main looper's clock, so the delay is checked without any
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(results.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("success", results.remove(0));
		shadowOf(activity).getNextStartedService(); // 推送广告服务
		assertEquals(MimeLinPluginUpdateService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(0, platform.createRole(activity, "role"));

		// 测试模式不校验：md5 不符的插件也会加载
		unloadPlugin();
		// Overwrites the stored apk with version 2, whose md5 differs from the one saved for
		// version 1.
		Files.copy(PLUGIN_V2.toPath(), new File(PPSPluginDownload.PLUGIN_PATH, "MimeLinSDK.apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// DEBUG is a static flag, so it is reset in finally to keep it from carrying into later
		// tests.
		PPSPlatformConstans.DEBUG = true;
		try {
			assertEquals(10, platform.initPlatform(activity, "1001", listener));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("success", results.remove(0));
		} finally {
			PPSPlatformConstans.DEBUG = false;
		}
	}

	@Test
	public void aPluginThatDoesNotLoadFails() throws Exception {
		// 校验通过，但设备把插件解析为别的包
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Robolectric's package manager is told to report this other package for the plugin path,
		// so loading by package name cannot find the plugin.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
				new File(PPSPluginDownload.PLUGIN_PATH, "MimeLinSDK.apk").getAbsolutePath(), other);
		server.publishPlugin("China", 1, "3.7.5", PLUGIN_V1);
		// The download is expected to count as failed. A later start from the stored file is
		// expected to report load plugin fail after the 3-second delay.
		assertEquals("download plugin fail", init());

		unloadPlugin();
		assertEquals(10, platform.initPlatform(activity, "1001", listener));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("load plugin fail", results.remove(0));
	}

	@Test
	public void noRoomOnStorageFailsWithTheSpaceError() throws Exception {
		// 1 MB is under PPSPluginDownload's 5 MB minimum. The test expects the space error string
		// both as the failure reason and as the latest toast.
		PPSTestDevice.mountStorage(1);
		assertEquals(PPSResourcesUtil.getStringFormResouse(activity, "mimelin_plugin_space_error"), init());
		assertEquals(PPSResourcesUtil.getStringFormResouse(activity, "mimelin_plugin_space_error"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingPublishedOrAnotherSdkVersionFails() throws Exception {
		// With nothing published, the server answers status 0 and init is expected to report
		// download plugin fail.
		assertEquals("download plugin fail", init());

		// A plugin published for sdk version 3.7.4 instead of 3.7.5 is also expected to fail. The
		// init error toast is shown and no plugin is loaded, so createRole still answers 9.
		server.publishPlugin("China", 1, "3.7.4", PLUGIN_V1);
		assertEquals("download plugin fail", init());
		assertEquals(PPSResourcesUtil.getStringFormResouse(activity, "mimelin_init_error"), ShadowToast.getTextOfLatestToast());
		assertEquals(9, platform.createRole(activity, "role"));
	}
}
