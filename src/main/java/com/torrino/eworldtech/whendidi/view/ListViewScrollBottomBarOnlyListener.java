/*
 * Hides a bottom bar view when the list scrolls toward later items and shows it again when the
 * list scrolls back, but only while the bar is marked active. Each onScroll call compares the
 * list's first visible position with the value saved on the previous call, so only the direction
 * of change matters. setBottomBarState switches the bar at once and also decides whether a scroll
 * back may bring it back.
 */
package com.torrino.eworldtech.whendidi.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torrino.eworldtech.whendidi.R;

public class ListViewScrollBottomBarOnlyListener implements AbsListView.OnScrollListener {
    ListView m_listView;
    private int m_lastFirstVisibleItem;
    private View m_additionalView;
    private Animation m_showBarAnim = null;
    private Animation m_hideBarAnim = null;
    /**
     * Starts false, so a scroll back shows nothing until setBottomBarState(true) is called.
     */
    private boolean m_bottomBarActive;

    public ListViewScrollBottomBarOnlyListener(ListView listView, View additionalView) {
        m_listView = listView;
        m_additionalView = additionalView;
        // additionalView must be non-null here because its context loads both animations.
        m_showBarAnim = AnimationUtils.loadAnimation(additionalView.getContext(), R.anim.bottom_bar_show_vertical);
        m_hideBarAnim = AnimationUtils.loadAnimation(additionalView.getContext(), R.anim.bottom_bar_hide_vertical);
    }

    /**
     * Switches the bar at once with no animation; GONE also frees the bar's layout space.
     */
    public void setBottomBarState(boolean isActive){
        m_bottomBarActive = isActive;
        if(m_additionalView != null) {
            if (m_bottomBarActive == false) {
                m_additionalView.setVisibility(View.GONE);
            } else {
                m_additionalView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reacts only to events from the list passed in, and reads the position from that list
        // rather than from the callback arguments.
        if (m_additionalView != null && view.getId() == m_listView.getId()) {
            final int currentFirstVisibleItem = m_listView.getFirstVisiblePosition();

            if (currentFirstVisibleItem > m_lastFirstVisibleItem) {
                if (m_additionalView != null && m_additionalView.getVisibility() == View.VISIBLE) {
                    m_additionalView.startAnimation(m_hideBarAnim);
                    // INVISIBLE keeps the bar's layout space. A bar that setBottomBarState made
                    // GONE fails the VISIBLE check above, so it is left alone.
                    m_additionalView.setVisibility(View.INVISIBLE);
                }

            } else if (currentFirstVisibleItem < m_lastFirstVisibleItem) {
                if(m_bottomBarActive) {
                    if (m_additionalView != null && m_additionalView.getVisibility() != View.VISIBLE) {
                        m_additionalView.setVisibility(View.VISIBLE);
                        m_additionalView.startAnimation(m_showBarAnim);
                    }
                }
            }
            // Saved on every call, so a callback with an unchanged position does nothing. For
            // example, 0→3 hides the bar and 3→2 shows it again.
            m_lastFirstVisibleItem = currentFirstVisibleItem;
        }
    }

}
