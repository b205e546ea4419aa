/*
 * Shows a dialog with an optional title, a message and up to two buttons, all built from strings
 * that the nested Builder puts into an argument bundle. create() passes that bundle as the
 * fragment's arguments and hands the collected listeners over directly. onCreateView reads the
 * texts, the listener-presence flags and the caller code back from the bundle. An ok click goes to
 * the direct listener when both the flag and the reference are set; otherwise it goes to the
 * target fragment, or to the activity when there is no target fragment. A cancel click reaches
 * only the direct listener, and every click dismisses the dialog.
 */
package com.torrino.eworldtech.whendidi.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.utils.StringUtils;

import java.util.ArrayList;

public class MaterialAlertFragment extends DialogFragment implements DialogInterface {

    /**
     * Builder and onSaveInstanceState write these keys and onCreateView reads them, so both sides
     * must use the same constants.
     */
    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";
    private static final String OK_TEXT_KEY = "ok";
    private static final String CANCEL_TEXT_KEY = "cancel";
    private static final String LIST_KEY = "list";
    private static final String HAS_OK_LISTENER_KEY = "ok-listener";
    private static final String HAS_CANCEL_LISTENER_KEY = "cancel-listener";
    private static final String HAS_LIST_LISTENER_KEY = "list-listener";
    private static final String CALLER_CODE_KEY = "caller-code";
    private boolean m_hasCancelListener;
    private boolean m_hasOkListener;
    private boolean m_hasListListener;
    /**
     * Stays UNKNOWN unless a caller code was stored. It is passed to every callback.
     */
    private CallerCode m_callerCode = CallerCode.UNKNOWN;
    private AlertFragmentCancelListener m_cancelListener;
    private AlertFragmentOkListener m_okListener;
    private AlertFragmentListListener m_listListener;
    private ArrayList<String> m_list;

    /**
     * Tells callAlertFragmentListener which interface method to call.
     */
    enum ButtonType {
        ok, cancel, list
    }

    /**
     * The framework recreates fragments through this constructor. Such an instance has null
     * listener references, so ok clicks use the target fragment or activity instead.
     */
    public MaterialAlertFragment() {
    }

    public static MaterialAlertFragment newInstance(Builder builder,
                                                    AlertFragmentOkListener okListener,
                                                    AlertFragmentCancelListener cancelListener,
                                                    AlertFragmentListListener listListener) {
        MaterialAlertFragment f = new MaterialAlertFragment();
        int style = STYLE_NO_TITLE;
        int theme = 0;
        // STYLE_NO_TITLE with theme 0 removes the window title; the layout's own title TextView
        // shows the title instead.
        f.setStyle(style, theme);
        Bundle args = builder.m_bundle;
        f.setArguments(args);
        // These flags are provisional; onCreateView overwrites them from the bundle.
        f.setAlertFragmentListeners(okListener, cancelListener, listListener);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alertdialog_warning, container, false);

        // Arguments win, and savedInstanceState is read only when there are none. One of the two
        // must be non-null.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        String title = bundle.getString(TITLE_KEY);
        TextView titleTv = (TextView) view.findViewById(R.id.title);
        // A blank title is GONE and frees its space. Buttons with blank text below are only
        // INVISIBLE and keep theirs.
        if (StringUtils.isNotBlank(title)) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        String message = bundle.getString(MESSAGE_KEY);
        TextView messageTv = (TextView) view.findViewById(R.id.message);
        messageTv.setText(message);

        String okText = bundle.getString(OK_TEXT_KEY);
        Button okButton = (Button) view.findViewById(R.id.ok);
        if (StringUtils.isNotBlank(okText)) {
            okButton.setText(okText);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOk(v);
                }
            });
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.INVISIBLE);
        }

        String cancelText = bundle.getString(CANCEL_TEXT_KEY);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        if (StringUtils.isNotBlank(cancelText)) {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel(v);
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        // A missing key reads as false. For example, a text set through the one-argument
        // setPositiveText never writes the flag, so a direct ok listener is ignored.
        m_hasOkListener = bundle.getBoolean(HAS_OK_LISTENER_KEY, false);
        m_hasCancelListener = bundle.getBoolean(HAS_CANCEL_LISTENER_KEY, false);
        m_hasListListener = bundle.getBoolean(HAS_LIST_LISTENER_KEY, false);
        // The stored string goes back through CallerCode.valueOf. When it is absent or blank,
        // UNKNOWN is kept.
        String callerCodeStr = bundle.getString(CALLER_CODE_KEY);
        if (StringUtils.isNotBlank(callerCodeStr)) {
            m_callerCode = CallerCode.valueOf(callerCodeStr);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether each listener exists is saved; the listener objects are not. onCreateView
        // reads these flags only when there are no arguments.
        outState.putBoolean(HAS_OK_LISTENER_KEY, m_okListener != null);
        outState.putBoolean(HAS_CANCEL_LISTENER_KEY, m_cancelListener != null);
        outState.putBoolean(HAS_LIST_LISTENER_KEY, m_listListener != null);
    }

    private void onOk(View v) {
        // A direct listener is called when present; otherwise the target fragment or activity
        // fallback is used.
        if (m_hasOkListener && m_okListener != null) {
            m_okListener.onAlertFragmentOkClicked(m_callerCode);
        } else {
            callImplementationListener(v, MaterialAlertFragment.ButtonType.ok);
        }
        // Dismisses after the callback on both paths.
        dismiss();
    }

    /**
     * There is no target-fragment or activity fallback here. Without a flagged, non-null listener
     * the dialog just closes.
     */
    private void onCancel(View v) {
        if (m_hasCancelListener) {
            if (m_cancelListener != null) {
                m_cancelListener.onAlertFragmentCancelClicked(m_callerCode);
            }
        }
        dismiss();
    }

    /**
     * Calls correct implementation listener. Order is 1. targetFragment 2. activity. If none of the listener are implemented nothing is called.
     *
     * @param view       View which was used to fire implementation listener
     * @param buttonType Button which was pushed
     */
    private void callImplementationListener(View view, ButtonType buttonType) {
        Fragment fragment = getTargetFragment();
        // A target fragment stops the search even if it implements neither interface; the activity
        // is then never tried.
        if (fragment != null) {
            // The typed interface is checked first. OnClickListener receives this fragment as the
            // DialogInterface and the clicked view's id as which.
            if (fragment instanceof AlertFragmentListener) {
                AlertFragmentListener listener = (AlertFragmentListener) fragment;
                callAlertFragmentListener(listener, buttonType);
            } else if (fragment instanceof DialogInterface.OnClickListener) {
                ((DialogInterface.OnClickListener) fragment).onClick(this, view.getId());
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof AlertFragmentListener) {
                AlertFragmentListener listener = (AlertFragmentListener) activity;
                callAlertFragmentListener(listener, buttonType);
            } else if (activity instanceof DialogInterface.OnClickListener) {
                ((DialogInterface.OnClickListener) activity).onClick(this, view.getId());
            }
        }
    }

    /**
     * Each check stands on its own, so a call does nothing when the listener lacks the matching
     * sub-interface. For example, ok sent to a listener that implements only the cancel interface
     * is dropped.
     */
    private void callAlertFragmentListener(AlertFragmentListener listener, ButtonType buttonType) {
        if (buttonType == MaterialAlertFragment.ButtonType.ok && listener instanceof AlertFragmentOkListener) {
            ((AlertFragmentOkListener) listener).onAlertFragmentOkClicked(m_callerCode);
        }
        if (buttonType == MaterialAlertFragment.ButtonType.cancel && listener instanceof AlertFragmentCancelListener) {
            ((AlertFragmentCancelListener) listener).onAlertFragmentCancelClicked(m_callerCode);
        }
        // The list callback is fired only for the list button type.
        if (buttonType == MaterialAlertFragment.ButtonType.list && listener instanceof AlertFragmentListListener) {
            ((AlertFragmentListListener) listener).onAlertFragmentItemClicked(m_callerCode);
        }
    }

    /**
     * Closes the dialog without calling any cancel listener.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * Each flag simply records whether its reference is non-null.
     */
    public void setAlertFragmentListeners(AlertFragmentOkListener okListener, AlertFragmentCancelListener cancelListener, AlertFragmentListListener listListener) {
        m_cancelListener = cancelListener;
        m_hasCancelListener = cancelListener != null;
        m_okListener = okListener;
        m_hasOkListener = okListener != null;
        m_listListener = listListener;
        m_hasListListener = listListener != null;
    }

    public static class Builder {
        Bundle m_bundle;
        private AlertFragmentOkListener m_okListener;
        private AlertFragmentCancelListener m_cancelListener;
        private AlertFragmentListListener m_listListener;
        private Context m_context;

        public Builder(Context context) {
            this.m_bundle = new Bundle();
            this.m_context = context;
        }

        /**
         * Returns whether text was stored. When StringUtils.isNotBlank rejects it, nothing is
         * written and any earlier value under that key stays.
         */
        private boolean addString(String key, String text) {
            boolean isSet = false;
            if (StringUtils.isNotBlank(text)) {
                m_bundle.putString(key, text);
                isSet = true;
            }
            return isSet;
        }

        /**
         * callerCode must be non-null because toString is called on it.
         */
        public Builder setCallerCode(CallerCode callerCode) {
            m_bundle.putString(CALLER_CODE_KEY, callerCode.toString());
            return this;
        }

        public Builder setTitle(String title) {
            addString(TITLE_KEY, title);
            return this;
        }

        public Builder setMessage(String message) {
            addString(MESSAGE_KEY, message);
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            addString(OK_TEXT_KEY, positiveText);
            return this;
        }

        /**
         * The listener and its flag are kept only when the text is accepted, so blank text drops
         * the listener too.
         */
        public Builder setPositiveText(String positiveText, AlertFragmentOkListener okListener) {
            if (addString(OK_TEXT_KEY, positiveText)) {
                m_okListener = okListener;
                m_bundle.putBoolean(HAS_OK_LISTENER_KEY, okListener != null);
            }
            return this;
        }

        /**
         * Looks up the resource, upper-cases it with the default locale, and goes through the
         * variant without a listener.
         */
        public Builder setPositiveText(int positiveTextId) {
            Resources res = m_context.getResources();
            String positiveText = res.getString(positiveTextId);
            setPositiveText(positiveText.toUpperCase());
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            addString(CANCEL_TEXT_KEY, negativeText);
            return this;
        }

        public Builder setNegativeText(String negativeText, AlertFragmentCancelListener cancelListener) {
            if (addString(CANCEL_TEXT_KEY, negativeText)) {
                m_cancelListener = cancelListener;
                m_bundle.putBoolean(HAS_CANCEL_LISTENER_KEY, cancelListener != null);
            }
            return this;
        }

        /**
         * A null or empty list stores nothing and drops the listener as well.
         */
        public Builder setItems(ArrayList<String> list, AlertFragmentListListener listListener) {
            if (list != null && !list.isEmpty()) {
                m_bundle.putStringArrayList(LIST_KEY, list);
                m_listListener = listListener;
                m_bundle.putBoolean(HAS_LIST_LISTENER_KEY, listListener != null);
            }
            return this;
        }

        public MaterialAlertFragment create() {
            MaterialAlertFragment materialAlertFragment = MaterialAlertFragment.newInstance(this, m_okListener, m_cancelListener, m_listListener);
            return materialAlertFragment;
        }

    }

    /**
     * A marker type that callImplementationListener tests with instanceof before narrowing to the
     * three sub-interfaces.
     */
    public interface AlertFragmentListener {
    }

    public interface AlertFragmentOkListener extends AlertFragmentListener {
        public void onAlertFragmentOkClicked(CallerCode callerCode);
    }

    public interface AlertFragmentCancelListener extends AlertFragmentListener {
        public void onAlertFragmentCancelClicked(CallerCode callerCode);
    }

    public interface AlertFragmentListListener extends AlertFragmentListener {
        public void onAlertFragmentItemClicked(CallerCode callerCode);
    }
}
