/*
 * Describes a unit of measurement: an id, a name, symbol text, a format type (LABEL_AFTER by
 * default) and a measurement type (DEFAULT by default). Fields are protected so subclasses can
 * read and set them directly.
 */
package com.torrino.eworldtech.whendidi.data;

public class Measurement {

	// Private data
    protected long m_id = -1;
    protected String m_name;
    protected String m_symbolText;
    protected MeasurementFormatType m_measurementFormat = MeasurementFormatType.LABEL_AFTER;
    protected MeasurementType m_measurementType = MeasurementType.DEFAULT;

    public Measurement() {
    }

	// Getters/Setters
	public long getId() {
		return m_id;
	}
	public void setId(long id) {
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

    public String getSymbolText() {
        return m_symbolText;
    }

    public void setSymbolText(String symbolChars) {
        m_symbolText = symbolChars;
    }

    public MeasurementFormatType getMeasurementFormat() {
        return m_measurementFormat;
    }

    public void setMeasurementFormat(MeasurementFormatType measurementFormat) {
        m_measurementFormat = measurementFormat;
    }

    public boolean isUserManaged() {
        // Only the DEFAULT type counts as user managed; every other type returns false.
        return getMeasurementType() == MeasurementType.DEFAULT;
    }

    public MeasurementType getMeasurementType() {
        return m_measurementType;
    }

    public void setMeasurementType(MeasurementType measurementType) {
        this.m_measurementType = measurementType;
    }

	// Methods

	@Override
	public String toString() {
		// Reads the type's db value, so the measurement type must be non-null when this runs.
		return "Measurement [m_id=" + m_id + ", m_name=" + m_name + ", m_symbolText=" + m_symbolText
				+ ", m_measurementFormat=" + m_measurementFormat + ", m_measurementType=" + m_measurementType.getDbValue() + "]";
	}
}
