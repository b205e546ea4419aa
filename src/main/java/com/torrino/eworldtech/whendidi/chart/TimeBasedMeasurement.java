/*
 * Builds a fixed DURATION-type Measurement named "Time based" with id Long.MAX_VALUE, set in code
 * rather than loaded.
 */
package com.torrino.eworldtech.whendidi.chart;

import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementType;

public class TimeBasedMeasurement extends Measurement {

	public TimeBasedMeasurement() {
		m_name = "Time based";
		m_id = Long.MAX_VALUE;
		m_measurementType = MeasurementType.DURATION;
	}
	
}
