/*
 * Holds a span of years, months and days plus an in-future flag. The fields are private with no
 * setters, and equals and hashCode both cover all four of them.
 */
package com.torrino.eworldtech.whendidi.utils;

import java.util.Locale;

public class ElapsedPeriod {
    private int m_years;
    private int m_months;
    private int m_days;
    private boolean m_inFuture;

    /**
     * This form leaves m_inFuture false, so it never equals an instance built with the
     * four-argument form and true.
     */
    public ElapsedPeriod(int years, int months, int days) {
        m_years = years;
        m_months = months;
        m_days = days;
    }

    public ElapsedPeriod(int years, int months, int days, boolean inFuture) {
        m_years = years;
        m_months = months;
        m_days = days;
        m_inFuture = inFuture;
    }

    @Override
    public String toString() {
        return "Elapsed{" +
                "m_years=" + m_years +
                ", m_months=" + m_months +
                ", m_days=" + m_days +
                ", m_inFuture=" + m_inFuture +
                '}';
    }

    public int getYears() {
        return m_years;
    }

    public int getMonths() {
        return m_months;
    }

    public int getDays() {
        return m_days;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this != o) {
            if (!(o instanceof ElapsedPeriod)) {
                result = false;
            } else {
                ElapsedPeriod elapsed = (ElapsedPeriod) o;

                if ((m_years != elapsed.m_years)
                || (m_months != elapsed.m_months)
                || (m_days != elapsed.m_days)
                || (m_inFuture != elapsed.m_inFuture)) {
                    result = false;
                }

            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The numbers are joined without separators, so (1, 11, 0) and (11, 1, 0) both format as
        // "1110false" and share a hash. That is allowed, because equals still tells them apart.
        String text = String.format(Locale.getDefault(), "%d%d%d%b", m_years, m_months, m_days, m_inFuture);
        return text.hashCode();
    }

    public boolean isInFuture() {
        return m_inFuture;
    }

    /**
     * Checks only years and months, so (0, 0, 0) and (0, 0, 45) both count as day-only.
     */
    public boolean isDayOnly() {
        return ((m_years == 0 ) && (m_months == 0));
    }
}
