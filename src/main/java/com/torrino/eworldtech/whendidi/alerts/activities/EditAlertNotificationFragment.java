/*
 * Shows an alert's notification settings (notification, sound, ringtone, vibration, speech) and
 * hands them back to the host activity as an AlertNotification. onActivityCreated reads the topic
 * name from the arguments and wires each switch to a handler that shows or hides the controls that
 * depend on it. It then fills the fields from the host's alert, which it gets through
 * AlertProvider, or from a fresh AlertNotification. The chosen ringtone is kept in m_ringtoneUri.
 * setupFields and onActivityResult write that field, and buildAlertNotification reads it. The host
 * should call buildAlertNotification only after the view exists, because every handler reads
 * getView().
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

/**
 * Fragment to allow user to edit the AlertNotifications info for the
 * AddEditAlertActivity
 */
public class EditAlertNotificationFragment extends Fragment {
    /**
     * Used only for the speech hint "%s Due". With no arguments it stays "", so the hint becomes "
     * Due". If the arguments lack the "topicname" key, Bundle.getString returns null and the hint
     * becomes "null Due".
     */
    private String m_topicName = "";
    // Ringtone chosen by the user
    private Uri m_ringtoneUri;

    public EditAlertNotificationFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.alerts_notifyfragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setup happens here rather than in onCreateView because getView() must already return the
        // inflated layout for the lookups below.
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Save the topic name
            m_topicName = arguments.getString("topicname");
        }
        View view = getView();
        // Setup the Notifications switch
        SwitchCompat useNotificationSwitch = (SwitchCompat) view.findViewById(R.id.switch_use_notifications);
        useNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onNotificationChange(isChecked);
            }
        });

        // Setup the Notifications Sound switch
        SwitchCompat useSoundSwitch = (SwitchCompat) view.findViewById(R.id.switch_use_notifications_sound);
        useSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSoundChange(isChecked);
            }
        });

        // Launch the ringtone editor
        TextView ringtoneSelectView = (TextView) view.findViewById(R.id.ringtone_select);
        ringtoneSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRingtoneSelect();
            }
        });

        // Setup the speech switch
        SwitchCompat useSpeechSwitch = (SwitchCompat) view.findViewById(R.id.switch_use_speech);
        useSpeechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSpeechChange(isChecked);
            }
        });
        // Initialize the fields from the alert's notification when there is
        // one, otherwise from new notification info
        AlertNotification notification = null;
        // The cast needs the hosting activity to implement AlertProvider, otherwise it throws
        // ClassCastException. A null alert means no alert exists yet, so defaults are shown.
        TopicAlert alert = ((AlertProvider) getActivity()).getAlert();
        if (alert != null) {
            notification = alert.getNotification();
        }

        if (notification != null) {
            setupFields(notification);
        }
        else {
            setupFields(new AlertNotification());
        }
    }

    /**
     * Event handler - Allow user to choose a ringtone
     */
    protected void onRingtoneSelect() {
        // Request code 10 must match the check in onActivityResult, or the picked tone is ignored.
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Hiding the silent and default entries limits the picker to actual ringtones.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            startActivityForResult(intent, 10);
        }
        catch(Exception e) {
            Logger.logError("Unable to launch ringtone picker", e);
            Toast.makeText(getActivity(), "Unable to launch ringtone picker", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code leaves m_ringtoneUri and the label
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            // This is assigned before the null check, so an OK result without a URI sets
            // m_ringtoneUri to null, and buildAlertNotification then saves a null ringtone.
            m_ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (m_ringtoneUri != null) {
                // The ringtone's display title replaces the text of the ringtone_select view,
                // which also serves as the button that reopens the picker.
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), m_ringtoneUri);
                String name = ringtone.getTitle(getActivity());
                TextView soundSelectView = (TextView) getView().findViewById(R.id.ringtone_select);
                soundSelectView.setText(name);
            }
            else {
                Toast.makeText(getActivity(), "Cannot set Ringtone!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Event handler - user enabled/disabled the using a ringtone/sound
     *
     * @param enabled
     *            - True if user enabled sound, false otherwise
     */
    protected void onSoundChange(boolean enabled) {
        // The same four ringtone rows are also set by onNotificationChange. Because that method
        // ends by calling this one, the sound switch has the last word on them.
        View view = getView();
        DisplayUtils.setVisibility(view, R.id.use_ringtone_label, enabled);
        DisplayUtils.setVisibility(view, R.id.switch_use_ringtone, enabled);
        DisplayUtils.setVisibility(view, R.id.ringtone_label, enabled);
        DisplayUtils.setVisibility(view, R.id.ringtone_select, enabled);
    }

    /**
     * Event handler - enable the ability to change the speech text
     * 
     * @param doSpeech
     *            - True = user wants to enable speech
     */
    protected void onSpeechChange(boolean doSpeech) {
        View view = getView();
        DisplayUtils.setVisibility(view, R.id.speech_text_label, doSpeech);
        DisplayUtils.setVisibility(view, R.id.speech_text, doSpeech);
    }

    /**
     * Event handler - user enabled/disabled AlertNotification creation Shows or
     * hides the controls for modifying specific alert notification types.
     * 
     * @param enabled
     *            - True if user enabled notifications, false otherwise
     */
    protected void onNotificationChange(boolean enabled) {
        // The steps run in order, and later calls override earlier ones. First the sound, ringtone
        // and vibration rows follow enabled. Then the speech switch and its label are always
        // shown, and the speech text rows follow the speech switch. Last, onSoundChange makes the
        // ringtone rows follow the sound switch. For example, with enabled=true and sound off, the
        // ringtone rows are shown and then hidden again.
        View view = getView();

        DisplayUtils.setVisibility(view, R.id.notifications_sound_label, enabled);
        DisplayUtils.setVisibility(view, R.id.switch_use_notifications_sound, enabled);
        DisplayUtils.setVisibility(view, R.id.use_ringtone_label, enabled);
        DisplayUtils.setVisibility(view, R.id.switch_use_ringtone, enabled);
        DisplayUtils.setVisibility(view, R.id.ringtone_label, enabled);
        DisplayUtils.setVisibility(view, R.id.ringtone_select, enabled);

        DisplayUtils.setVisibility(view, R.id.notifications_sound_label, enabled);
        DisplayUtils.setVisibility(view, R.id.switch_use_notifications_sound, enabled);
        DisplayUtils.setVisibility(view, R.id.use_vibration_label, enabled);
        DisplayUtils.setVisibility(view, R.id.switch_use_vibration, enabled);

        // The speech switch stays visible whatever enabled is.
        DisplayUtils.setVisibility(view, R.id.switch_use_speech, true);
        DisplayUtils.setVisibility(view, R.id.use_speech_label, true);
        // The current switch state, not the stored notification, decides whether the speech text
        // field shows. This keeps it consistent with onSpeechChange.
        SwitchCompat useSpeechSwitch = (SwitchCompat) view.findViewById(R.id.switch_use_speech);
        boolean useSpeech = useSpeechSwitch.isChecked();
        DisplayUtils.setVisibility(view, R.id.speech_text, useSpeech);
        DisplayUtils.setVisibility(view, R.id.speech_text_label, useSpeech);
        SwitchCompat useSoundSwitch = (SwitchCompat) view.findViewById(R.id.switch_use_notifications_sound);
        boolean useSound = useSoundSwitch.isChecked();
        // This call must come last, because its visibility for the ringtone rows replaces what the
        // lines above set.
        onSoundChange(useSound);
    }

    /**
     * Setup the fields initially with the alert's notification info
     * 
     * @param notification
     *            - Alert notification info to show
     */
    private void setupFields(AlertNotification notification) {
        // This runs from onActivityCreated after the listeners are attached, on the layout
        // inflated in onCreateView.
        View view = getView();

        DisplayUtils.setChecked(view, R.id.switch_use_notifications, notification.doNotification());
        DisplayUtils.setChecked(view, R.id.switch_use_speech, notification.doSpeech());
        DisplayUtils.setChecked(view, R.id.switch_use_notifications_sound, notification.useSound());
        DisplayUtils.setChecked(view, R.id.switch_use_ringtone, notification.useRingtone());
        DisplayUtils.setChecked(view, R.id.switch_use_vibration, notification.useVibration());

        // Starting from the stored URI means buildAlertNotification returns the same ringtone
        // unless the user picks a new one.
        m_ringtoneUri = notification.getRingtoneUri();
        if (m_ringtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), m_ringtoneUri);
            String name = ringtone.getTitle(getActivity());
            TextView ringtoneSelectView = (TextView) view.findViewById(R.id.ringtone_select);
            ringtoneSelectView.setText(name);
        }

        // Get the current speech text and show it in case the user
        // wants to edit it. Give it a default hint if it is empty.
        EditText textView = (EditText) view.findViewById(R.id.speech_text);
        // The alert is fetched again here only so the hint can be chosen. A new alert (null)
        // always gets the hint, even if the notification has speech text.
        TopicAlert alert = ((AlertProvider) getActivity()).getAlert();
        String speechText = notification.getSpeechText();
        // For topic "Medicine" with no saved text, the field is cleared and shows the hint
        // "Medicine Due". A hint is not part of the EditText's text.
        if (alert == null || speechText == null || speechText.length() <= 0) {
            String speak = String.format("%s Due", m_topicName);
            textView.setText("");
            textView.setHint(speak);
        }
        else {
            textView.setText(speechText);
        }

        // Setup the fields initially
        onNotificationChange(notification.doNotification());
    }

    /**
     * Called by parent activity to build the alert notification.
     * 
     * @return - AlertNotification that has the values from the UI
     */
    AlertNotification buildAlertNotification() {
        // Switches are read whether or not they are visible, so hidden settings are still saved.
        // Each call builds a new object and does not change the alert's existing notification.
        View view = getView();

        boolean isEnabled = DisplayUtils.isChecked(view, R.id.switch_use_notifications);
        boolean useSound = DisplayUtils.isChecked(view, R.id.switch_use_notifications_sound);
        boolean useRingtone = DisplayUtils.isChecked(view, R.id.switch_use_ringtone);
        boolean useSpeech = DisplayUtils.isChecked(view, R.id.switch_use_speech);
        boolean useVibration = DisplayUtils.isChecked(view, R.id.switch_use_vibration);
        String speechText = DisplayUtils.getEditTextValue(view, R.id.speech_text);

        // Build a new AlertNotification object
        // to pass back to the main activity.
        AlertNotification notification = new AlertNotification();
        notification.setDoNotification(isEnabled);
        notification.setDoSpeech(useSpeech);
        notification.setUseSound(useSound);
        notification.setUseRingtone(useRingtone);
        // This is null when the stored notification had no ringtone and the user picked none.
        notification.setRingtoneUri(m_ringtoneUri);
        notification.setUseVibration(useVibration);

        // Empty speech text is not set, so the new AlertNotification keeps its own default speech
        // text.
        if (speechText != null && speechText.length() > 0) {
            notification.setSpeechText(speechText);
        }
        return notification;
    }
}
