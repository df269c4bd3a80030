/*
 * Fetches a push-ad configuration over HTTP once an hour and, at the configured hour of day, shows
 * a notification that opens a URL. onStartCommand stores the game id and schedules FetchTask on
 * fetchTimer. Each fetch runs the worker thread built by pushAds, whose response notificationInfo
 * parses into the shared fields, and then startTimer schedules one NotificationTask on timer.
 * NotificationTask fetches again before posting, so the notification uses the newest fields. Both
 * Timer threads and the HTTP thread read and write the same instance fields.
 */
package com.ixlero.sdk.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mimelin.plugin.utils.PPSLog;
import com.mimelin.plugin.utils.PPSResourcesUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MimeLinPushAdsService extends Service {
	private String game_id;
	/**
	 * Scheduling happens only when this is 1; it keeps its value from the last response that
	 * contained the key.
	 */
	private int is_open;
	private int download_mode;
	/**
	 * Used by startTimer as the hour argument of Date, so it is an hour of the day.
	 */
	private int next_open_time;
	private String open_content;
	private String open_url;
	/**
	 * A Thread can be started only once, so each task run calls pushAds for a fresh one before
	 * starting it.
	 */
	private Thread mThread;
	private TimerTask timerTask;

	private TimerTask fetchTask;
	private static final int PUSH_CODE = 1;

	@Override
	public IBinder onBind(Intent intent) {
		PPSLog.log_i("MimeLinPushAdsService onBind");
		// Binding isn't supported; the service runs only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PPSLog.log_i("MimeLinPushAdsService onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PPSLog.log_i("MimeLinPushAdsService onStartCommand");
		// With START_REDELIVER_INTENT the system restarts the service with the last intent, so the
		// extra is present again after a kill.
		game_id = intent.getStringExtra("game_id");
		// 每小时拉取一次推送配置
		if (fetchTimer != null) {
			// Cancelling the old task stops repeated startService calls from leaving several
			// hourly fetch loops running.
			if (fetchTask != null) {
				fetchTask.cancel();
				fetchTask = null;
			}
			fetchTask = new FetchTask();
			// A delay of 0 fetches at once, then every 3,600,000 ms, which is one hour.
			fetchTimer.schedule(fetchTask, 0, 3600000);
		}
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		PPSLog.log_i("MimeLinPushAdsService onDestroy");
		// Both Timers drop their pending tasks and end their threads, and a cancelled Timer takes
		// no new tasks.
		timer.cancel();
		fetchTimer.cancel();
		super.onDestroy();
	}

	private static int year() {// 当前年份
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}

	private static int month() {// 当前月份
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.MONTH);
	}

	private static int day() {// 当前日期
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	// 用来启动新的定时器
	private void startTimer() {
		// Only when is_open is 1 is any pending notification task replaced by a new one.
		if (timer != null && is_open == 1) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			timerTask = new NotificationTask();
			PPSLog.log_d("next_open_time------=" + next_open_time);
			PPSLog.log_d("open_content------=" + open_content);
			// Date takes the year minus 1900 and a 0-based month, which matches Calendar.MONTH.
			// Example: next_open_time 20 at 21:30 gives today 20:00, which is past, so it moves to
			// tomorrow 20:00; at 19:00 it stays today.
			Date date = new Date(year() - 1900, month(), day(), next_open_time,
					0, 0);
			if (date.before(new Date())) { // 今天的时间已过，明天再推送
				// Date is lenient, so the 31st plus one rolls into the next month.
				date.setDate(date.getDate() + 1);
			}
			timer.schedule(timerTask, date);
		}
	}

	// 定时器用来启动通知栏
	private Timer timer = new Timer(); // 不重新打开定时器
	private Timer fetchTimer = new Timer(); // 重新打开定时器
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSH_CODE:
				notificationInfo((String) msg.obj);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Only status 1 changes fields. is_open changes only when the key is present, and the other
	 * four fields only when is_open is 1, so otherwise earlier values stay. A parse error sets
	 * download_mode to 0, which stops NotificationTask from posting.
	 */
	private void notificationInfo(String jsonData) {
		try {
			JSONObject object = new JSONObject(jsonData);
			int status = object.getInt("status");
			if (status == 1) {
				JSONObject info = object.getJSONObject("data");
				if (info.has("is_open")) {
					is_open = info.getInt("is_open");
				}
				if (is_open == 1) {
					download_mode = info.getInt("download_mode");
					next_open_time = info.getInt("next_open_time");
					open_content = info.getString("open_content");
					open_url = info.getString("open_url");
				}
			} else {
				PPSLog.log_d(object.getString("msg"));
			}
		} catch (JSONException e) {
			download_mode = 0; // 配置有误时不推送通知
			e.printStackTrace();
		}
	}

	/**
	 * Only builds the thread; the caller must start it and join it to wait until the fields are
	 * updated.
	 */
	public void pushAds(final Handler handler, String game_id) {
		final String strUrl = "http://ads.example/api_advert/getAds?type=push&game_id=" + game_id;
		mThread = new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(strUrl);
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						Message msg = handler.obtainMessage(PUSH_CODE,
								EntityUtils.toString(entity));
						// dispatchMessage runs handleMessage at once on this thread, so the fields
						// are set before the thread ends and join returns.
						handler.dispatchMessage(msg);
					} else {
						Log.w("Warning", "Connect failed");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Releases the client's connections whether or not the request succeeded.
					client.getConnectionManager().shutdown();
				}
			}
		};
	}

	class NotificationTask extends TimerTask {

		@Override
		public void run() {
			pushAds(handler, game_id);
			mThread.start();
			try {
				// Blocks this Timer thread until the fetch and parse finish, so the builder below
				// reads fresh values.
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			NotificationManager notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getApplicationContext())
					.setSmallIcon(PPSResourcesUtil.getDrawableId(getApplicationContext(), "pps_push_ads"))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							PPSResourcesUtil.getDrawableId(getApplicationContext(), "pps_push_ads")))
					.setContentText(open_content)
					.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);

			// Only these three modes post a notification; the id is fixed, so each notification
			// replaces the previous one.
			if (download_mode == 1 || download_mode == 2 || download_mode == 3) {
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(open_url));
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, notificationIntent, 0);
				builder.setContentIntent(contentIntent);
				notificationManager.notify(564, builder.build());
			}
		}
	}

	class FetchTask extends TimerTask {

		@Override
		public void run() {
			pushAds(handler, game_id);
			mThread.start();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Each hourly fetch reschedules the notification with the newly received hour.
			startTimer();

		}
	}
}
