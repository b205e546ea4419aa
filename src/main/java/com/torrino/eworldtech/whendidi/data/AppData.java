/*
 * Holds one fixed name/value pair: both are set in the constructor, and there are only getters.
 */
package com.torrino.eworldtech.whendidi.data;

/**
 * One name/value row of the appdata table.
 */
public class AppData {
    private String m_name;
    private String m_value;

    public AppData(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }
}
