package com.torrino.eworldtech.whendidi.chart;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectLimitedMeasurementsDialogFragment extends DialogFragment 
{
    private static final String SELECTED_KEY = "selected";

    private long m_selectedMeasurementId  = -1;

    /**
     * Next candidate view id for generated radio buttons; it only increases, so ids given out
     * earlier are not reused.
     */
    private int id = 100;
    
    /**
     * A callback interface that activities hosting this dialog must implement.
     */
    public interface SelectMeasurementDialogListener {
	public void onSelectMeasurementDialogCompleted(Measurement selected);
    };


    /**
     * newInstance: Create a new instance of the SelectLimitedMeasurementsDialogFragment. 
     * @param selected
     * @return
     */
    public static SelectLimitedMeasurementsDialogFragment newInstance(long selected) {
	
    	SelectLimitedMeasurementsDialogFragment f = new SelectLimitedMeasurementsDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE,0);

        // Supply measurement id as an argument.
        Bundle args = new Bundle();
        args.putLong(SELECTED_KEY, selected);
        f.setArguments(args);

        return f;
    }


    /**
     * Create the view for this fragment, using the arguments given to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_measurements_fragment, container, false);

        // 0 is the fallback when no argument is supplied; a measurement with id 0 would then show
        // as checked.
        m_selectedMeasurementId = 0;

        Bundle arguments = getArguments();

        if(arguments != null)
        {
            m_selectedMeasurementId = arguments.getLong(SELECTED_KEY, 0);
        }

        // Need to be able to get all the measurements in the DB.
        WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
        
        MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(dbAdapter);
        Map<Long, Measurement> allMeasurementsMap = measurementStorageUtils.fetchAllMeasurementsMap();
        
        TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(dbAdapter);
        
        List<Measurement> displayableList = new ArrayList<Measurement>();
        
        // Loop over measurements that are to be displayed
        for (Measurement m : allMeasurementsMap.values()) {
        	
        	// Don't show duration-based measurements
        	if (m.getMeasurementType().isDuration()) {
        		continue;
        	}
        	
        	// Also, need to ensure that there is at least one topic associated with the measurement
        	List<Topic> topicsList = topicsStorageUtils.fetchTopicsforMeasurement(m.getId());
        	
        	if (!topicsList.isEmpty()) {
        		displayableList.add(m);
        	}
        }

        // Add an entry for date/time
	Measurement dateTimeMeasurement = new TimeBasedMeasurement();
        displayableList.add(dateTimeMeasurement);

        // Set up radio group
        ViewGroup radioGroup = (ViewGroup)v.findViewById(R.id.radio_group);

        for (Measurement m : displayableList) {
            // Make a RadioButton
            RadioButton radioButton = new RadioButton(getActivity());
	    int id = findId(v);
	    
            radioButton.setId(id);
            radioButton.setText(m.getName());
            
            // Compares the stored id with each measurement, including the date/time entry, so any
            // of them can start checked.
            if (m_selectedMeasurementId == m.getId()){
            	radioButton.setChecked(true);
            }
            
            // The tag carries the measurement back to okClicked, which reads it from the checked
            // button.
            radioButton.setTag(m);
            
            // Add it
            radioGroup.addView(radioButton);
        }
        
        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
		SelectLimitedMeasurementsDialogFragment.this.dismiss();
    	    }	
        });

        Button okButton = (Button) v.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
		SelectLimitedMeasurementsDialogFragment.this.okClicked();
    	    }	
        });

        
        return v;
    }

    /**
     * findId: Returns the first id, starting from the last one used, that no view in the layout has yet
     */
    public int findId(View v) {
        // Skips any id already used by a view in the layout, so a generated button id never
        // matches an existing view.
        View snew = v.findViewById(id);

        while (snew != null) {
                snew = v.findViewById(++id);
        } 

        // Returns the free id and moves past it, so the next call starts searching from the
        // following id.
        return id++;
    }

    /**
     * okClicked: Called when the user clicks the OK button.
     * It works out what was checked and then returns the appropriate response to 
     * the host activity
     */
    public void okClicked() {
	
        // Get activity to callback on
        FragmentActivity activity = getActivity();

        // work out which radiobutton is checked and then return that measurement, if any
        if( activity instanceof SelectMeasurementDialogListener) {

            RadioGroup radioGroup = (RadioGroup)getView().findViewById(R.id.radio_group);

            int selectedId = radioGroup.getCheckedRadioButtonId();
            
            // getCheckedRadioButtonId gives -1 when nothing is checked; then no view is found, m
            // is null and the listener is not called.
            View radio = getView().findViewById(selectedId);

            Measurement m = radio != null ? (Measurement)radio.getTag() : null;

            if (m != null) {
        	// Return the measurement
        	((SelectMeasurementDialogListener) activity).onSelectMeasurementDialogCompleted(m);
            }
        }

	// The dialog is dismissed whether or not a measurement was returned.
	this.dismiss();
    }	



}
