/*
 * Outcomes of the lite-app check made by WhenDidILiteConnector.getVersion.
 */
package com.torrino.eworldtech.whendidi.transfer;

public enum WhenDidIVersion
{
	LITE_OLD,
	LITE,
	MISSING;
}
