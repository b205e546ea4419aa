/*
 * Build-time switches for the lite variant, the widget service class to start and the content
 * provider authority the app uses.
 */
package com.torrino.eworldtech.whendidi;

import com.torrino.eworldtech.whendidi.widget.WidgetService;

public class Config
{
	public static final boolean LOGGING = false;
	public static final boolean IS_LITE = true;
	public static final boolean REMOVE_PLAY = false;
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final Class<?> WIDGET_SERVICE_CLASS = WidgetService.class;
	public static final String PROVIDER_AUTHORITY = "com.torrino.eworldtech.whendidilite.contentprovider";
}
