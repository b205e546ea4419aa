/*
 * Shows and hides the action bar, a top view and a bottom view together as the list scrolls, based
 * on how the first visible position changes between onScroll calls. When the position grows, all
 * three are hidden. When it shrinks, the action bar and top view come back, and the bottom view
 * returns only while it is marked active. setBottomBarState sets the bottom view at once and
 * decides whether later scrolls may show it. Either extra view may be null and is then skipped.
 */
package com.torrino.eworldtech.whendidi.view;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torrino.eworldtech.whendidi.R;

public class ListViewScrollWithBottomBarListener implements AbsListView.OnScrollListener {
    ActionBar m_actionBar;
    ListView m_listView;
    private int m_lastFirstVisibleItem;

    private View m_additionalTopView;
    private View m_additionalBottomView;

    private Animation m_hideBarBottomTopAnim = null;
    private Animation m_showBarBottomAnim = null;
    private Animation m_showBarTopAnim = null;
    private Animation m_hideBarTopAnim = null;

    /**
     * Defaults to true here, so the bottom view comes back on a scroll up unless it was turned
     * off.
     */
    private boolean m_bottomBarActive = true;


    public ListViewScrollWithBottomBarListener(ActionBar actionBar, ListView listView) {
        m_actionBar = actionBar;
        m_listView = listView;
    }

    /**
     * All four animations load from the top view's context, so additionalTopView must be non-null.
     * additionalBottomView may be null because every use of it is guarded.
     */
    public ListViewScrollWithBottomBarListener(ActionBar supportActionBar, ListView lv, View additionalTopView, View additionalBottomView) {
        this(supportActionBar, lv);
        m_additionalTopView = additionalTopView;
        m_additionalBottomView = additionalBottomView;
        m_showBarTopAnim = AnimationUtils.loadAnimation(additionalTopView.getContext(), R.anim.top_bar_show);
        m_hideBarTopAnim = AnimationUtils.loadAnimation(additionalTopView.getContext(), R.anim.abc_slide_out_top);
        m_showBarBottomAnim = AnimationUtils.loadAnimation(additionalTopView.getContext(), R.anim.bottom_bar_show_vertical);
        m_hideBarBottomTopAnim = AnimationUtils.loadAnimation(additionalTopView.getContext(), R.anim.bottom_bar_hide_vertical);
    }

    /**
     * Applies the state to the bottom view at once, with no animation.
     */
    public void setBottomBarState(boolean isActive){
        m_bottomBarActive = isActive;
        if(m_additionalBottomView != null) {
            if (m_bottomBarActive == false) {
                m_additionalBottomView.setVisibility(View.GONE);
            } else {
                m_additionalBottomView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the list given to the constructor counts, and only while an action bar exists.
        if (m_actionBar != null && view.getId() == m_listView.getId()) {
            final int currentFirstVisibleItem = m_listView.getFirstVisiblePosition();

            if (currentFirstVisibleItem > m_lastFirstVisibleItem) {
                // The top view becomes INVISIBLE and keeps its space.
                if (m_additionalTopView != null && m_additionalTopView.getVisibility() != View.INVISIBLE) {
                    m_additionalTopView.startAnimation(m_hideBarTopAnim);
                    m_additionalTopView.setVisibility(View.INVISIBLE);
                }

                // The bottom view becomes GONE and frees its space. A bottom view that is only
                // INVISIBLE still passes this check and is animated out.
                if (m_additionalBottomView != null && m_additionalBottomView.getVisibility() != View.GONE) {
                    m_additionalBottomView.startAnimation(m_hideBarBottomTopAnim);
                    m_additionalBottomView.setVisibility(View.GONE);
                }

                m_actionBar.hide();

            } else if (currentFirstVisibleItem < m_lastFirstVisibleItem) {
                m_actionBar.show();
                if (m_additionalTopView != null && m_additionalTopView.getVisibility() != View.VISIBLE) {
                    m_additionalTopView.setVisibility(View.VISIBLE);
                    m_additionalTopView.startAnimation(m_showBarTopAnim);
                }

                // While the bar is inactive it stays GONE on a scroll up. The hide branch also
                // leaves it alone because it is already GONE.
                if (m_additionalBottomView != null && m_bottomBarActive) {
                    if(m_additionalBottomView.getVisibility() != View.VISIBLE) {
                        m_additionalBottomView.setVisibility(View.VISIBLE);
                        m_additionalBottomView.startAnimation(m_showBarBottomAnim);
                    }
                }
            }
            // Stored on every call. For example, 5→7 hides all three; 7→6 shows the action bar and
            // top view, and the bottom view only if it is active.
            m_lastFirstVisibleItem = currentFirstVisibleItem;
        }
    }

}
