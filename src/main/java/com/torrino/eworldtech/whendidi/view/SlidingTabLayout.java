/*
 * Builds a tab row for a ViewPager and keeps it in step with the pager. setViewPager makes one
 * bold, upper-case, clickable title per adapter page in a LinearLayout strip, and registers a page
 * listener. That listener passes each page position and fraction to the strip, which draws a
 * coloured bar sliding between adjacent titles. It also scrolls the row so the moving tab sits
 * about a third of the way in. The pager must already have its adapter when setViewPager is
 * called.
 */
package com.torrino.eworldtech.whendidi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one title per page from the adapter's getPageTitle, with the
 * selected page's indicator drawn under its title and following the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip m_tabStrip;
    private ViewPager m_viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to the scroll view's width, so titles with
        // weight 1 share that width when they fit.
        setFillViewport(true);
        m_tabStrip = new TabStrip(context);
        addView(m_tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The bar for page p uses colors[p % colors.length], so with two colours the pages alternate.
     */
    public void setSelectedIndicatorColors(int... colors) {
        m_tabStrip.m_colors = colors;
        m_tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first means a second call rebuilds the titles rather than appending to them.
        m_tabStrip.removeAllViews();
        m_viewPager = viewPager;
        // A null pager leaves the strip empty, so onDraw finds no tab and draws nothing.
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                m_tabStrip.onPageScrolled(position, positionOffset);
                View tab = m_tabStrip.getChildAt(position);
                if (tab != null) {
                    // For example, with tab left 200, width 100, offset 0.5 and a row width of
                    // 600, the row scrolls to 200 + 50 - 200 = 50. HorizontalScrollView clamps
                    // values outside its range.
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A zero offset snaps the bar fully under the selected title, whatever fraction
                // the last scroll callback left.
                m_tabStrip.onPageScrolled(position, 0f);
                for (int i = 0; i < m_tabStrip.getChildCount(); i++) {
                    m_tabStrip.getChildAt(i).setSelected(i == position);
                }
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // The 16dp padding is converted to pixels, for example 32 px at density 2.
        int padding = (int) (16 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setGravity(Gravity.CENTER);
            tabView.setAllCaps(true);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setSelected(i == viewPager.getCurrentItem());
            // The click reads the m_viewPager field, not the argument, so it follows whichever
            // pager was set last.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_viewPager.setCurrentItem(position);
                }
            });
            m_tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Places the bar under the current page before any scroll callback arrives.
        m_tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    /**
     * The row of titles, which draws the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint m_paint = new Paint();
        private final int m_indicatorHeight;
        private int[] m_colors = { 0xFF33B5E5 };
        private int m_position;
        private float m_offset;

        TabStrip(Context context) {
            super(context);
            // Layouts skip onDraw by default, so the indicator would never appear without this.
            setWillNotDraw(false);
            // The bar is 3dp tall, for example 9 px at density 3.
            m_indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset) {
            m_position = position;
            m_offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(m_position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(m_position + 1);
            // Both edges move toward the next tab by the offset. For example, tab 0 spans 0..100
            // and tab 1 spans 100..250; at offset 0.4 the bar spans 40..160. The last tab has no
            // next tab, so its bar stays put.
            if (m_offset > 0f && next != null) {
                left += m_offset * (next.getLeft() - left);
                right += m_offset * (next.getRight() - right);
            }
            m_paint.setColor(m_colors[m_position % m_colors.length]);
            // Drawn along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - m_indicatorHeight, right, getHeight(), m_paint);
        }
    }
}
