/*
 * Supplies the alert that an editing screen works on.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import com.torrino.eworldtech.whendidi.alerts.TopicAlert;

public interface AlertProvider {
    TopicAlert getAlert();
}
