/*
 * Backs a spinner of predefined end times and adds one extra "Set time..." entry for a time the
 * user chooses. The constructor appends that entry to the end of the caller's list and records its
 * position. For that position, getView shows the user's time through getUserEndTimeView; every
 * other position, and every drop-down row, goes through getRowView. setUserEndTimeHHMM keeps the
 * field and the entry in step. getItemId returns entry ids, so getPositionForId can map an id back
 * to a row.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.List;

public class PredefinedEndTimesAdapter extends ArrayAdapter<PredefinedEndTime>
{
	/**
	 * Id given to the appended user entry, so getItemId and getPositionForId can tell it apart
	 * from the predefined entries.
	 */
	public static final int USER_END_TIME_EDIT = -100;
	private final int m_userEndTimePos;
	private int m_endTimeHHMM = 0;
	private final PredefinedEndTime m_userEndTime;
	
	private LayoutInflater m_inflater;

	public PredefinedEndTimesAdapter(Context context,
			List<PredefinedEndTime> predefinedEndTimeList)
	{
		super(context, R.layout.endtimes_row_dropdown, predefinedEndTimeList);
		
		m_userEndTime = new PredefinedEndTime();
		m_userEndTime.setId(USER_END_TIME_EDIT);
		m_userEndTime.setTitle("Set time...");
		m_userEndTime.setEndTimeHHMM(m_endTimeHHMM);
		// This changes the caller's list. The user entry becomes its last element, and getView
		// relies on the position recorded below to find it.
		predefinedEndTimeList.add(m_userEndTime);
		m_userEndTimePos = predefinedEndTimeList.size()-1;
		
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public long getItemId(int position)
	{
		PredefinedEndTime predefinedEndTime = getItem(position);
		return predefinedEndTime.getId();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getRowView(position, convertView, parent, R.layout.endtimes_row_dropdown);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// In the closed spinner, the user entry shows the time held in m_endTimeHHMM with the
		// label "Specified" instead of its title. The drop-down list still uses getRowView for
		// every row, so the "Set time..." title appears there.
		return position == m_userEndTimePos ? getUserEndTimeView(convertView, parent, R.layout.endtimes_row) :
			getRowView(position, convertView, parent, R.layout.endtimes_row);
	}
	
	public View getUserEndTimeView(View convertView, ViewGroup parent, int layoutId)
	{
		if(convertView==null)
		{
			convertView = m_inflater.inflate(layoutId, parent, false);
		}
		
		//set the endtime info
		TextView viewEndTime = (TextView)convertView.findViewById(R.id.endtime);
		String endTimeStr = ConversionUtils.format24hToLocalTime(m_endTimeHHMM);
		viewEndTime.setText(""+endTimeStr);
		
		//set the description
		TextView viewDescription = (TextView)convertView.findViewById(R.id.description);
		viewDescription.setText("Specified");
		
		return convertView;
	}
	
	public View getRowView(int position, View convertView, ViewGroup parent, int layoutId)
	{
		PredefinedEndTime endtime = getItem(position);
		
		if(convertView==null)
		{
			convertView = m_inflater.inflate(layoutId, parent, false);
		}
		
		//set the endtime info
		TextView viewEndtime = (TextView)convertView.findViewById(R.id.endtime);
		// The stored 24-hour HHMM value is turned into display text by ConversionUtils.
		long endTime24hr = endtime.getEndTimeHHMM();
		String endTimeStr = ConversionUtils.format24hToLocalTime(endTime24hr);
		viewEndtime.setText(""+endTimeStr);
		
		//set the description
		TextView viewDescription = (TextView) convertView.findViewById(R.id.description);
		viewDescription.setText(""+endtime.getTitle());
		
		return convertView;
	}
	
	/**
	 * The closed view reads the field and the drop-down row reads the entry, so both are updated
	 * to show the same time.
	 */
	public void setUserEndTimeHHMM(int userEndTime)
	{
		m_endTimeHHMM = userEndTime;
		m_userEndTime.setEndTimeHHMM(m_endTimeHHMM);
	}



	/**
	 * Linear scan that returns the first row whose entry id matches, or -1 when no row matches.
	 */
	public int getPositionForId(long id)
	{
		int count = getCount();
		for(int i=0; i<count; i++)
		{
			PredefinedEndTime  endTime = getItem(i);
			if(endTime.getId() == id)
			{
				return i;
			}
		}
		return -1;
	}
}
