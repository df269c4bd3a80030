package com.ixlero.sdk.platform;

import android.app.Activity;
import android.content.Context;

public interface PPSPlatformSDKApi {
	/**
	 * 初始化强制升级检测
	 * 
	 * @param activity
	 */
	public int initPlatform(Activity activity, String gameId,MimeLinPlatformInitListener listener);

	/**
	 * 获取sdk版本号
	 * 
	 * @return
	 */
	public String getSDKVersion();

	/**
	 * 创建角色
	 * 
	 * @param context
	 * @param roleId
	 *            角色
	 * @return
	 */
	public int createRole(Context context, String roleId);

	/**
	 * 进入游戏
	 * 
	 * @param context
	 * @param serverlevel
	 *            服等级
	 * @return
	 */
	public int enterGame(Context context, String serverlevel);

	/**
	 * 平台登录接口调用
	 * 
	 * @param activity
	 * @param listener
	 * @return
	 */
	public int ppsLogin(Activity activity, PPSPlatformListener listener);

	/**
	 * PPS登出,调用
	 * 
	 * @param activity
	 * @param listener
	 * @return
	 */
	public int ppsLogout(Activity activity, PPSPlatformListener listener);

	/**
	 * 进入帐号中心
	 * @param activity
	 * @param listener
	 *            如果从账号中心返回,返回3060状态码表示成功,4000表示失败。由回传到loginResult（）
	 * @return
	 */
	public int ppsAccountCenter(Activity activity, PPSPlatformListener listener);

	/**
	 * pps支付
	 * @param activity
	 * @param moneyId
	 *            支付档次id
	 * @param serverId
	 *            用户角色id
	 * @param orderId
	 *            透传信息
	 * @param listener
	 *            如果从账号中心返回,返回3090状态码表示成功,4010表示失败.由回传到paymentResult（）中
	 * @return 1表示需要登录,2等待登录回调.如果返回3000表示支付中心打开成功.10位初始化中,9表示初始化失败
	 */
	public int ppsPayment(Activity activity, String moneyId, String serverId, String orderId, PPSPlatformListener listener);

	/**
	 *pps支付
	 * @param activity
	 * @param price
	 *            游戏币单价
	 * @param moneyId
	 *            支付档次id
	 * @param serverId
	 *            用户角色id
	 * @param orderId
	 *            为cp扩展字段，用于回调
	 * @param listener
	 *            如果从账号中心返回,返回3090状态码表示成功,4010表示失败.由回传到paymentResult（）中
	 * @return 1表示需要登录,2等待登录回调.如果返回3000表示支付中心打开成功.10位初始化中,9表示初始化失败
	 */
	public int ppsPayment(Activity activity, int price, String moneyId, String serverId, String orderId, PPSPlatformListener listener);
	
	/**
	 * 
	 * @param activity
	 * @param googleId
	 *            googlePlay对应的模版,对应不同的提升
	 * @param price
	 *            游戏币单价
	 * @param moneyId
	 *            支付档次id
	 * @param serverId
	 *            用户角色id
	 * @param orderId
	 *            为用于回调
	 * @param listener
	 * @return
	 */
	public int googlePlay(Activity activity, String googleId, int price, String moneyId, String serverId, String orderId, PPSPlatformListener listener);
	
	
	/**
	 * 切换账户,返回前会把之前的状态让到cp.
	 * @param activity
	 * @return
	 */
	public int ppsChangeAccount(Activity activity, PPSPlatformListener platformListener);

	public boolean isLogin();

	/**
	 * 初始化侧边栏
	 * 
	 * @param activity
	 */
	public void initSliderBar(Activity activity);
}
