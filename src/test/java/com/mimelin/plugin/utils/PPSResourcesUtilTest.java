/*
 * Checks that PPSResourcesUtil finds the app's string and drawable resources by name. For a layout
 * name that does not exist, it is expected to give 0 and log an error under the PPSLOG tag that
 * names the missing resource.
 */
package com.mimelin.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PPSResourcesUtilTest {

	@Test
	public void findsTheAppsResourcesByName() {
		Context context = RuntimeEnvironment.getApplication();
		assertNotEquals(0, PPSResourcesUtil.getStringId(context, "mimelin_init_error"));
		assertEquals("初始化失败，请稍后重试", PPSResourcesUtil.getStringFormResouse(context, "mimelin_init_error"));
		assertNotEquals(0, PPSResourcesUtil.getDrawableId(context, "pps_push_ads"));

		assertEquals(0, PPSResourcesUtil.getLayoutId(context, "pps_no_such_layout"));
		// get(0) relies on this failed lookup producing the first PPSLOG entry of the test.
		ShadowLog.LogItem log = ShadowLog.getLogsForTag("PPSLOG").get(0);
		assertEquals(Log.ERROR, log.type);
		assertTrue(log.msg.contains("pps_no_such_layout"));
	}
}
