package com.mimelin.sdk;

import android.app.Activity;

/**
 * 替身：厂商插件的用户中心 Activity，PPSPlatform.loadPlugin 只查找此类
 */
public class PPSUserActivity extends Activity {
}
