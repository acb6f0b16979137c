/*
 * Serializes any object to a JSON string with a new Gson.
 */
package com.sylanix.rdp.common.util;

import com.google.gson.Gson;

/**
 * JSON工具
 */
public class JSONUtil {

	public static String getJSONStrFromBean(Object bean) {
		return new Gson().toJson(bean);
	}
}
