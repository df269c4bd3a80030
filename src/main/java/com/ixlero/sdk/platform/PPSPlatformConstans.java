/*
 * Shared static settings: setCountry chooses the plugin file by Country, and DEBUG skips plugin
 * checks.
 */
package com.ixlero.sdk.platform;

public class PPSPlatformConstans {

	/**
	 * 默认国家为大陆 , 默认关闭测试模式
	 */
	public static Country defaultCountry = Country.China;
	public static boolean googleBilling = false;
	public static boolean DEBUG = false;

	public enum Country {
		China, Taiwan
	}
}
