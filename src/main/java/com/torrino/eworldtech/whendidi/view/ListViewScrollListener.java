/*
 * Hides the support action bar when the list's first visible position grows and shows it when the
 * position shrinks. An optional extra view follows the action bar, sliding out and back in with
 * animations. Nothing happens at all while the action bar is null.
 */
package com.torrino.eworldtech.whendidi.view;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torrino.eworldtech.whendidi.R;

public class ListViewScrollListener implements AbsListView.OnScrollListener {
    ActionBar m_actionBar;
    ListView m_listView;
    private int m_lastFirstVisibleItem;
    private View m_additionalView;
    private Animation m_showBarAnim = null;
    private Animation m_hideBarAnim = null;

    /**
     * With this constructor the extra view and its animations stay null, and onScroll skips them.
     */
    public ListViewScrollListener(ActionBar actionBar, ListView listView) {
        m_actionBar = actionBar;
        m_listView = listView;
    }

    public ListViewScrollListener(ActionBar supportActionBar, ListView lv, View additionalView) {
        this(supportActionBar, lv);
        m_additionalView = additionalView;
        // additionalView must be non-null because its context loads the animations.
        m_showBarAnim = AnimationUtils.loadAnimation(additionalView.getContext(), R.anim.top_bar_show);
        m_hideBarAnim = AnimationUtils.loadAnimation(additionalView.getContext(), R.anim.abc_slide_out_top);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The guard tests the action bar, so with a null action bar the extra view never moves
        // either.
        if (m_actionBar != null && view.getId() == m_listView.getId()) {
            final int currentFirstVisibleItem = m_listView.getFirstVisiblePosition();

            if (currentFirstVisibleItem > m_lastFirstVisibleItem) {
                // A view that is GONE also passes this check; it gets animated and ends up
                // INVISIBLE.
                if (m_additionalView != null && m_additionalView.getVisibility() != View.INVISIBLE) {
                    m_additionalView.startAnimation(m_hideBarAnim);
                    m_additionalView.setVisibility(View.INVISIBLE);
                }
                m_actionBar.hide();
            } else if (currentFirstVisibleItem < m_lastFirstVisibleItem) {
                m_actionBar.show();
                if (m_additionalView != null && m_additionalView.getVisibility() != View.VISIBLE) {
                    m_additionalView.setVisibility(View.VISIBLE);
                    m_additionalView.startAnimation(m_showBarAnim);
                }
            }
            // Stored on every call. For example, 4→6 hides both bars, 6→6 does nothing, and 6→5
            // shows them.
            m_lastFirstVisibleItem = currentFirstVisibleItem;
        }
    }

}
