/*
 * Carries the delivery options for a fired alert: sound, ringtone, vibration, notification, popup
 * alarm and speech, along with the ringtone Uri and the text to speak. It holds settings only and
 * has no logic beyond parsing a ringtone string.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.net.Uri;

public class AlertNotification {
	private boolean m_useSound = false;
	private boolean m_doSpeech = false;
	/**
	 * Stays null until setSpeechText is called.
	 */
	private String m_speechText = null;
	private boolean m_useRingtone = false;
	/**
	 * Vibration and notification start on, and every other option starts off.
	 */
	private boolean m_useVibration = true;
	private boolean m_doNotification = true;
	private boolean m_doPopupAlarm = false;
	private Uri m_ringtoneUri;
	
	/**
	 * A format pattern with one %s slot.
	 */
	public static final String DEFAULT_SPEECH_TEXT = "%s Due";
	
	public AlertNotification() {}
	
	public boolean useSound() {
        return m_useSound;
    }

	public void setUseSound(boolean useSound) {
		m_useSound = useSound;
	}
	
	public boolean useRingtone() {
        return m_useRingtone;
    }

	public void setUseRingtone(boolean useRingtone) {
		m_useRingtone = useRingtone;
	}
	
	public Uri getRingtoneUri() {
		return m_ringtoneUri;
	}
	public void setRingtoneUri(Uri m_ringtoneUri) {
		this.m_ringtoneUri = m_ringtoneUri;
	}
	
	/**
	 * A null or empty string leaves any earlier Uri in place rather than clearing it; any other
	 * string goes through Uri.parse.
	 */
	public void setRingtoneUri(String m_ringtoneUri) {
	    if((m_ringtoneUri != null) && (m_ringtoneUri.length() > 0)) {
	        this.m_ringtoneUri = Uri.parse(m_ringtoneUri);
	    }
	}
	
	public boolean doNotification() {
        return m_doNotification;
    }

	public void setDoNotification(boolean doNotification) {
        m_doNotification = doNotification;
    }
	
	public boolean doPopupAlarm() {
        return m_doPopupAlarm;
    }

	public void setDoPopupAlarm(boolean doPopupAlarm) {
        m_doPopupAlarm = doPopupAlarm;
    }
	
	public boolean doSpeech() {
        return m_doSpeech;
    }

	public void setDoSpeech(boolean doSpeech) {
        m_doSpeech = doSpeech;
    }
	
	public String getSpeechText() {
        return m_speechText;
    }
	
	public void setSpeechText(String speechText) {
		m_speechText = speechText;
	}

	public boolean useVibration() {
        return m_useVibration;
    }

	public void setUseVibration(boolean useVibration) {
        m_useVibration = useVibration;
    }
}
