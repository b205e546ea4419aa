/*
 * Adapts two maps keyed by the same integers to an expandable list: group headers come from one
 * map, child rows from the other, and a sorted copy of the header keys maps list positions to
 * keys. Every lookup goes from position to key to map entry.
 */
package com.torrino.eworldtech.whendidi.summaryactivities;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The summary's groups in the order of their keys; a group without a child list has no children.
 */
public class SummaryListAdapter extends BaseExpandableListAdapter
{
    private final LayoutInflater m_inflater;
    private final Map<Integer, Spanned> m_groupMap;
    private final Map<Integer, List<Spanned>> m_childDataMap;
    /**
     * Group position i is the i-th smallest key; keys {5, 1, 3} give positions 0, 1, 2 for keys 1,
     * 3, 5. The keys are copied at construction, so keys added to the group map later are not
     * shown.
     */
    private final List<Integer> m_keys;

    public SummaryListAdapter(LayoutInflater inflater, Map<Integer, Spanned> groupMap, Map<Integer, List<Spanned>> childDataMap)
    {
        m_inflater = inflater;
        m_groupMap = groupMap;
        m_childDataMap = childDataMap;
        m_keys = new ArrayList<>(groupMap.keySet());
        Collections.sort(m_keys);
    }

    private List<Spanned> getChildren(int groupPosition)
    {
        // Null when the key has no entry in the child map.
        return m_childDataMap.get(m_keys.get(groupPosition));
    }

    @Override
    public int getGroupCount()
    {
        return m_keys.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        List<Spanned> children = getChildren(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return m_groupMap.get(m_keys.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Only reached for groups that have children, since getChildrenCount reports 0 for the
        // others.
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions, in line with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return setText(convertView, parent, R.layout.summary_group_row, (Spanned) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return setText(convertView, parent, R.layout.summary_child_row, (Spanned) getChild(groupPosition, childPosition));
    }

    private View setText(View convertView, ViewGroup parent, int layoutId, Spanned text)
    {
        // Recycles convertView when given; both row layouts must have a TextView as root for the
        // cast.
        TextView view = (TextView) (convertView != null ? convertView : m_inflater.inflate(layoutId, parent, false));
        view.setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows are shown but cannot be selected.
        return false;
    }
}
