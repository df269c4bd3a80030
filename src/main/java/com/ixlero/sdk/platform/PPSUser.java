/*
 * Plain holder for account fields passed to PPSPlatformListener.loginResult; toString shows only
 * uid, name and nickName, leaving out phone, sign and timestamp.
 */
package com.ixlero.sdk.platform;

/**
 * 
 *用户实体类。
 */
public class PPSUser {
	/**
	 * 账号id
	 */
	public String uid;
	/**
	 * 账号用户名字
	 */
	public String name;
	/**
	 * 昵称
	 */
	public String nickName;
	/**
	 * 账号手机
	 */
	public String phone;
	/**
	 * 登录标识
	 */
	public String sign;
	/**
	 * 时间戳
	 */
	public int timestamp;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("uid => ").append(uid).append("\n");
		sb.append("name => ").append(name).append("\n");
		sb.append("nickName => ").append(nickName);
		return sb.toString();
	}
}
