/*
 * Static string helpers for empty checks, current-time formatting and lenient int parsing.
 */
package com.sylanix.rdp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	//当前时间，yyyy-MM-dd HH:mm:ss
	public static String getNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	//转int，不能转换时返回默认值
	public static int toInt(String str, int defaultValue) {
		try {
			// Trimming accepts padded input; null or non-numeric text such as "7a" throws and
			// yields defaultValue.
			return Integer.parseInt(str.trim());
		} catch(Exception e) {
			return defaultValue;
		}
	}
}
