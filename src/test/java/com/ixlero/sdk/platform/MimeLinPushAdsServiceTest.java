/*
 * Robolectric tests for MimeLinPushAdsService against a local MimeLinServer. Each test publishes a
 * push config for a game id, starts the service with that id in its intent, and waits for the
 * fetch and both timers. It then inspects the private timerTask field and the notifications that
 * were posted. A fresh server is made before each test and stopped after it, so the listening port
 * is free for the next test.
 */
package com.ixlero.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mimelin.sdk.server.MimeLinServer;

import java.util.TimerTask;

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
		// create() followed by startCommand(0, 1) runs onCreate and then onStartCommand with no
		// flags and start id 1.
		return Robolectric.buildService(MimeLinPushAdsService.class, intent).create().startCommand(0, 1).get();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void postsTheNotificationTomorrowWhenTodaysHourHasPassed() throws Exception {
		server.publishPushAds("1001", "{\"is_open\":1,\"download_mode\":1,\"next_open_time\":0,"
				+ "\"open_content\":\"新服开启\",\"open_url\":\"http://ads.example/game\"}");
		MimeLinPushAdsService service = start("1001");
		PPSTestDevice.awaitTimers(service);
		assertEquals(0, notifications().size()); // 今天 0 点已过：明天 0 点才推送
		((TimerTask) PPSTestDevice.field(service, "timerTask")).run();
		// The test expects id 564 to carry the config's open_content as its text and a view intent
		// for open_url.
		Notification notification = notifications().getNotification(564);
		assertNotNull(notification.getSmallIcon());
		assertEquals("新服开启", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		Intent view = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://ads.example/game", view.getDataString());
	}

	@Test
	public void postsNothingWhenClosedOrNotPublished() throws Exception {
		server.publishPushAds("1001", "{\"is_open\":0,\"download_mode\":1,\"next_open_time\":0,"
				+ "\"open_content\":\"新服开启\",\"open_url\":\"http://ads.example/game\"}");
		// Game 1001 has a closed config (is_open 0) and 1002 has none published. In both cases the
		// service is expected to schedule no task.
		for (String gameId : new String[] { "1001", "1002" }) {
			MimeLinPushAdsService service = start(gameId);
			PPSTestDevice.awaitTimers(service);
			assertNull(PPSTestDevice.field(service, "timerTask"));
		}
		assertEquals(0, notifications().size());
	}
}
