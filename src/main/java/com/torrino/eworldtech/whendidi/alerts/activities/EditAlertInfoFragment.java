/*
 * Holds the title and description fields of an alert edit screen: once the host activity exists,
 * it prefills them from the alert its host provides as an AlertProvider, and getTitle and
 * getDescription read the edited text back from the view.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

public class EditAlertInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View root = inflater.inflate(R.layout.alerts_infofragment, container, false);
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        AlertProvider provider = (AlertProvider)getActivity();
        TopicAlert alert = provider.getAlert();
        // With a null alert both fields keep their layout defaults, and a null title or
        // description leaves just its own field untouched.
        if (alert != null) {
            String title = alert.getTitle();
            if (title != null) {
                DisplayUtils.setTextValue(getView(), R.id.title, title);
            }
            
            String description = alert.getDescription();
            if (description != null) {
                DisplayUtils.setTextValue(getView(), R.id.description_edit, description);
            }
        }
    }
    
    /**
     * Both getters read from the fragment's view, so they work only after onCreateView has run.
     */
    public String getDescription() {
        return DisplayUtils.getEditTextValue(getView(), R.id.description_edit);
    }
    
    public String getTitle() {
        return DisplayUtils.getEditTextValue(getView(), R.id.title);
    }
}
