package com.daldador.fbitv.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {

	private static final Gson gson = new Gson();

	/**
	 * @return the object read from json, or null when json is no JSON of that shape
	 */
	public static Object json2bean(String json, Class<?> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String bean2json(Object bean) {
		return gson.toJson(bean);
	}
}
