package com.torrino.eworldtech.whendidi.backup;

public class JSONUtils {

	/**
	 * Create a JSON field from the name and value
	 * 
	 * @param name
	 * @param value
	 * @return field
	 */
	public static String createField(String name, String value) {
		// Name and value are placed between quotes exactly as given, with no escaping. A quote or
		// backslash in either one produces invalid JSON.
		String val = "\"" + name + "\":\"" + value + "\"";
		return val;
	}

}
