package com.ixlero.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mimelin.sdk.server.MimeLinServer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MimeLinPushAdsServiceTest {
	private MimeLinServer server;

	@Before
	public void setUp() throws Exception {
		server = new MimeLinServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static MimeLinPushAdsService start(String gameId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MimeLinPushAdsService.class);
		intent.putExtra("game_id", gameId);
		return Robolectric.buildService(MimeLinPushAdsService.class, intent).create().startCommand(0, 1).get();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static Object field(MimeLinPushAdsService service, String name) throws Exception {
		Field field = MimeLinPushAdsService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	/** 等待拉取推送配置的定时任务执行完 */
	private static void awaitFetch(MimeLinPushAdsService service) throws Exception {
		PPSTestDevice.idleUntil(() -> field(service, "mThread") != null);
		final CountDownLatch done = new CountDownLatch(1);
		((Timer) field(service, "t")).schedule(new TimerTask() {
			@Override
			public void run() {
				done.countDown();
			}
		}, 0);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void postsTheNotificationOnceItsHourHasPassed() throws Exception {
		server.publishPushAds("1001", "{\"is_open\":1,\"download_mode\":1,\"next_open_time\":0,"
				+ "\"open_content\":\"新服开启\",\"open_url\":\"http://ads.example/game\"}");
		start("1001");
		PPSTestDevice.idleUntil(() -> notifications().size() > 0);
		Notification notification = notifications().getNotification(564);
		assertEquals("新服开启", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		Intent view = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://ads.example/game", view.getDataString());
	}

	@Test
	public void postsNothingWhenClosedOrNotPublished() throws Exception {
		server.publishPushAds("1001", "{\"is_open\":0,\"download_mode\":1,\"next_open_time\":0,"
				+ "\"open_content\":\"新服开启\",\"open_url\":\"http://ads.example/game\"}");
		for (String gameId : new String[] { "1001", "1002" }) {
			MimeLinPushAdsService service = start(gameId);
			awaitFetch(service);
			assertNull(field(service, "timerTask"));
		}
		assertEquals(0, notifications().size());
	}
}
