package com.ixlero.sdk.platform;

/**
 * 初始化监听器
 */
public interface MimeLinPlatformInitListener {

	/**
	 * 初始化成功,调用登录接口
	 */
	public void onSuccess();

	/**
	 * 初始化失败
	 * 
	 * @param reason
	 */
	public void onFail(String reason);
}
