/*
 * Date layouts picked by name: three SYSTEM styles and two DAY_OF_WEEK variants.
 */
package com.torrino.eworldtech.whendidi.utils;

public enum DateFormatType {

	SYSTEM_MEDIUM, SYSTEM_SHORT,
	
	SYSTEM_LONG,
	
	DAY_OF_WEEK_MONTH_DATE,
	
	DAY_OF_WEEK_MONTH_DATE_YEAR
}
