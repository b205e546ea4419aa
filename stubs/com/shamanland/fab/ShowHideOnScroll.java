// Stand-in for the floating action button library's ShowHideOnScroll (no registry here serves it),
// written from the app's callers: a list touch listener that hides the given view while the list is
// dragged up and shows it again when dragged down. It never consumes the touch and does not animate.
package com.shamanland.fab;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ShowHideOnScroll implements View.OnTouchListener {
    private final View m_view;
    private float m_lastY;

    public ShowHideOnScroll(View view) {
        m_view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - m_lastY;
                if (Math.abs(dy) >= ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                    m_view.setVisibility(dy < 0 ? View.INVISIBLE : View.VISIBLE);
                    m_lastY = event.getY();
                }
                break;
        }
        return false;
    }
}
