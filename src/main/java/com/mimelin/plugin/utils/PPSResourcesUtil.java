package com.mimelin.plugin.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 获取资源工具类
 * 
 * 
 */
public final class PPSResourcesUtil {

	/** anim目录 */
	public static final String ANIM = "anim";
	/** drawable目录 */
	public static final String DRAWABLE = "drawable";
	/** layout目录 */
	public static final String LAYOUT = "layout";
	/** Id */
	public static final String ID = "id";
	/** 颜色 */
	public static final String COLOR = "color";
	/** 尺寸 */
	public static final String DIMEN = "dimen";
	/** string.xml */
	public static final String STRING = "string";
	/** 样式文件style */
	public static final String STYLE = "style";

	private static int getResourcesIdByName(Context mContext, String type,
			String parm) {

		Resources mResources = mContext.getResources();

		String packageName = mContext.getPackageName();

		int id = mResources.getIdentifier(parm, type, packageName);
		if (id == 0) {
			PPSLog.log_e("sdk : " + parm + "资源文件读取不到！");
		}

		return id;
	}

	/**
	 * 动画id
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getAnimId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, ANIM, parm);
	}

	/**
	 * 图片id
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getDrawableId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, DRAWABLE, parm);
	}

	/**
	 * layout id
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getLayoutId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, LAYOUT, parm);
	}

	/**
	 * 
	 * @param mContext
	 * @param parm
	 *            parm=R.id.xxx
	 * @return
	 */
	public static int getViewID(Context mContext, String parm) {
		return getResourcesIdByName(mContext, ID, parm);
	}

	/**
	 * 获取颜色资源
	 * 
	 * @param mContext
	 * @param parm
	 *            parm=R.color.xxx
	 * @return
	 */
	public static int getColorId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, COLOR, parm);
	}

	/**
	 * 获取尺寸
	 * 
	 * @param mContext
	 * @param parm
	 * @return
	 */
	public static int getDimenId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, DIMEN, parm);
	}

	/**
	 * 
	 * 获取strings.xml 中的 id
	 * 
	 * @param mContext
	 * @param parm
	 * @return
	 */
	public static int getStringId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, STRING, parm);
	}

	public static String getStringFormResouse(Context context, String parm) {
		return context.getResources().getString(getResourcesIdByName(context, STRING, parm));
	}

	public static int getStyleId(Context mContext, String parm) {
		return getResourcesIdByName(mContext, STYLE, parm);
	}

}
