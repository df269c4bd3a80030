package com.ixlero.sdk.platform;

/**
 * 回调函数
 * 
 */
public abstract class PPSPlatformListener {

	
	/**
	 * 登录结果
	 * 
	 * @param result
	 * @param user
	 */
	public void loginResult(int result, PPSUser user) {
	};

	
	/**
	 *注销 
	 */
	public void logout() {
	}

	/**
	 * 从平台中心支付返回消息
	 * 
	 * @param result
	 */
	public void paymentResult(int result) {
	};

	/**
	 * cp在退出的时候平台被离开了
	 */
	public void leavePlatform() {
	};
}
