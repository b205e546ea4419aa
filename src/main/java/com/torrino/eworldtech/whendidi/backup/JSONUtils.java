package com.torrino.eworldtech.whendidi.backup;

import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Create a JSON field from the name and value
	 * 
	 * @param name
	 * @param value
	 * @return field
	 */
	public static String createField(String name, String value) {
		// Name and value are quoted and escaped, so quotes, backslashes and newlines stay valid JSON.
		String val = JSONObject.quote(name) + ":" + JSONObject.quote(value);
		return val;
	}

}
