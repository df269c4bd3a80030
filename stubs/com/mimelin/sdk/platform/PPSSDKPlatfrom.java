/*
 * Init reports success to any non-null listener, while login and change-account report 4000 and
 * return 2. Both payment overloads and googlePlay report 4010 and return 1, ignoring price and
 * ids.
 */
package com.mimelin.sdk.platform;

import android.app.Activity;
import android.content.Context;

import com.ixlero.sdk.platform.MimeLinPlatformInitListener;
import com.ixlero.sdk.platform.PPSPlatformListener;
import com.ixlero.sdk.platform.PPSPlatformSDKApi;

/**
 * 替身：厂商插件（登录、帐号中心、支付）的入口类。
 * 这里没有登录服务：登录失败，支付和 googlePlay 均回调未支付并返回"需要登录"。
 */
public class PPSSDKPlatfrom implements PPSPlatformSDKApi {
	private static final int LOGIN_FAIL = 4000;
	private static final int PAYMENT_FAIL = 4010;
	private static final int NEED_LOGIN = 1;
	private static final int WAIT_LOGIN = 2;

	public PPSSDKPlatfrom() {
	}

	@Override
	public int initPlatform(Activity activity, String gameId, MimeLinPlatformInitListener listener) {
		if (listener != null) {
			listener.onSuccess();
		}
		return 0;
	}

	@Override
	public String getSDKVersion() {
		return "3.7.5";
	}

	@Override
	public int createRole(Context context, String roleId) {
		return 0;
	}

	@Override
	public int enterGame(Context context, String serverlevel) {
		return 0;
	}

	@Override
	public int ppsLogin(Activity activity, PPSPlatformListener listener) {
		listener.loginResult(LOGIN_FAIL, null);
		return WAIT_LOGIN;
	}

	@Override
	public int ppsLogout(Activity activity, PPSPlatformListener listener) {
		listener.logout();
		return 0;
	}

	@Override
	public int ppsAccountCenter(Activity activity, PPSPlatformListener listener) {
		return NEED_LOGIN;
	}

	@Override
	public int ppsPayment(Activity activity, String moneyId, String serverId, String orderId,
			PPSPlatformListener listener) {
		listener.paymentResult(PAYMENT_FAIL);
		return NEED_LOGIN;
	}

	@Override
	public int ppsPayment(Activity activity, int price, String moneyId, String serverId, String orderId,
			PPSPlatformListener listener) {
		return ppsPayment(activity, moneyId, serverId, orderId, listener);
	}

	@Override
	public int googlePlay(Activity activity, String googleId, int price, String moneyId, String serverId,
			String orderId, PPSPlatformListener listener) {
		return ppsPayment(activity, moneyId, serverId, orderId, listener);
	}

	@Override
	public int ppsChangeAccount(Activity activity, PPSPlatformListener platformListener) {
		return ppsLogin(activity, platformListener);
	}

	@Override
	public boolean isLogin() {
		return false;
	}

	@Override
	public void initSliderBar(Activity activity) {
	}
}
