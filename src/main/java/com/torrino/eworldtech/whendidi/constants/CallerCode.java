/*
 * Plain enum of caller identifiers, with no fields or behaviour of its own.
 */
package com.torrino.eworldtech.whendidi.constants;

public enum CallerCode {
    UNKNOWN, MAIN_EVENTS, FILTERED_EVENTS, MAIN_MEASUREMENT_DELETE, MAIN_MEASUREMENT_WARNING, EDIT_END_TIMES, TOPIC_DELETE, ALERTS_DELETE
}
