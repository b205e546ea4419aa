/*
 * Static helpers for the app's screens. They build warning and message dialogs or fragments and
 * show toasts. They find child views by resource id to read or set text, switches and visibility,
 * read theme dimensions to work out action bar height, and compose search description text. The
 * action bar methods share two static fields holding the last positive portrait and landscape
 * heights. cacheActionBarSize and deriveActionbarSize fill them when
 * ApplicationUtils.isICSAndroid() is false and the theme gives a positive size, and
 * deriveActionbarSize falls back on them when the theme gives 0. Calling cacheActionBarSize early
 * in each orientation gives later getActionbarSize calls that fallback.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.errors.ErrorCode;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

public class DisplayUtils {

    /**
     * Last positive action bar height in pixels read in portrait; it starts at 0, so a fallback
     * before any positive reading still yields 0. Being static, it is shared by every caller.
     */
    private static int m_last_portrait_actionbar_size = 0;
    /**
     * Landscape counterpart of the portrait field above, with the same 0 start and the same
     * sharing.
     */
    private static int m_last_landscape_actionbar_size = 0;

    /**
     * The positive button runs the given listener, while the negative button has a null listener
     * and so only dismisses. The dialog is returned unshown, so the caller must call show().
     */
    public static Dialog createWarningDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle("Warning")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.no, null)
                .setCancelable(true)
                .create();
        return ad;
    }

    /**
     * The negative text is fixed to "CANCEL" and positiveTextId is a string resource id; no caller
     * code is set on this overload.
     */
    public static MaterialAlertFragment createWarningFragment(Context context, String title, String message, int positiveTextId) {
        MaterialAlertFragment alertFragment = new MaterialAlertFragment.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveTextId)
                .setNegativeText("CANCEL")
                .create();
        return alertFragment;
    }

    /**
     * Same as the overload above, plus setCallerCode(callerCode) on the builder.
     */
    public static MaterialAlertFragment createWarningFragment(Context context, String title, String message, int positiveTextId, CallerCode callerCode) {
        MaterialAlertFragment alertFragment = new MaterialAlertFragment.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveText(positiveTextId)
                .setNegativeText("CANCEL")
                .setCallerCode(callerCode)
                .create();
        return alertFragment;
    }

    /**
     * Single button variant with only a positive OK button and no negative text.
     */
    public static MaterialAlertFragment createMessageFragment(Context context, String title, String message, CallerCode callerCode) {
        MaterialAlertFragment alertFragment = new MaterialAlertFragment.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveText(android.R.string.ok)
                .setCallerCode(callerCode)
                .create();
        return alertFragment;
    }


    /**
     * Both button labels and both listeners come from the caller, and a null listener makes that
     * button only dismiss.
     */
    public static Dialog createYesNoWarningDialog(Context context, String message, String yesButtonText, String noButtonText, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnClickListener noClickListener) {
        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle("Warning")
                .setMessage(message)
                .setPositiveButton(yesButtonText, yesClickListener)
                .setNegativeButton(noButtonText, noClickListener)
                .setCancelable(true)
                .create();

        return ad;
    }

    /**
     * Puts the message and the value of errorCode.getId() on two lines, shown with LENGTH_LONG.
     */
    public static void ToastError(Context context, ErrorCode errorCode, String message) {
        String text = message + "\nCode=" + errorCode.getId();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void setQuantityInputType(Measurement measurement, EditText editView) {
        // Starts with a decimal number keyboard. Only the three duration formats switch to a time
        // keyboard so that times with separators can be typed; any other format keeps the numeric
        // type.
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

        MeasurementFormatType measurementFormat = measurement.getMeasurementFormat();
        switch (measurementFormat) {
            case DURATION_HHMM:
            case DURATION_HHMMSS:
            case DURATION_MMSS:
                inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
                break;
        }

        editView.setInputType(inputType);
    }

    public static void ToastFavourite(Context context, Favourite favourite) {
        String text = "Added favourite - " + favourite.getDescription();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello". text
     * must be non-null and non-empty, because charAt(0) is called unconditionally.
     */
    public static String capitalize(String text) {
        String capsStr = Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase();
        return capsStr;
    }

    /**
     * Assumes resId exists under parentView and is a SwitchCompat. Unlike setVisibility, a missing
     * view is not checked for here.
     */
    public static void setChecked(View parentView, int resId, boolean checked) {
        SwitchCompat switchView = parentView.findViewById(resId);
        switchView.setChecked(checked);
    }

    /**
     * Has the same precondition as setChecked: the view must exist and be a SwitchCompat.
     */
    public static boolean isChecked(View parentView, int resId) {
        SwitchCompat switchView = parentView.findViewById(resId);
        return switchView.isChecked();
    }

    /**
     * A missing view is silently skipped. Hiding uses GONE, so the view also gives up its layout
     * space; this overload never uses INVISIBLE.
     */
    public static void setVisibility(View parentView, int resId, boolean show) {
        View view = parentView.findViewById(resId);
        if (view != null) {
            if (show) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public static boolean hasView(View parentView, int resId) {
        View view = parentView.findViewById(resId);
        return (view != null);
    }


    /**
     * Unlike the View overload, this takes a raw visibility constant (VISIBLE, INVISIBLE or GONE)
     * and searches the activity's view hierarchy.
     */
    public static void setVisibility(FragmentActivity parentView, int resId, int visibility) {
        View view = parentView.findViewById(resId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Returns null rather than "" for an empty field, so callers test for null. The text is not
     * trimmed, so " " comes back as is. The EditText must exist.
     */
    public static String getEditTextValue(View containerView, int resId) {
        EditText editText = containerView.findViewById(resId);
        String text = editText.getText().toString();
        if (text.length() <= 0) {
            text = null;
        }
        return text;
    }

    /**
     * A null container and a missing view both make this a no-op.
     */
    public static void setTextValue(View containerView, int resId, String value) {
        if (containerView != null) {
            TextView textView = containerView.findViewById(resId);
            if (textView != null) {
                textView.setText(value);
            }
        }
    }

    /**
     * Resolves one theme attribute to pixels and returns 0 when the attribute is not set, which
     * the action bar code treats as unknown. The finally block recycles the TypedArray even on the
     * return path.
     */
    public static int getThemeAttributeDimensionSize(Context context, int attr) {
        TypedArray typedArray = null;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
            return typedArray.getDimensionPixelSize(0, 0);
        } finally {
            if (typedArray != null)
                typedArray.recycle();
        }
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Writes the cache only when isICSAndroid() is false, the only branch of deriveActionbarSize
     * that reads it. It stores only positive sizes, so a 0 never replaces a known value.
     */
    public static void cacheActionBarSize(Context context) {
        if (!ApplicationUtils.isICSAndroid()) {
            int actionBarHeight = getThemeAttributeDimensionSize(context, R.attr.actionBarSize);
            if (isLandscape(context)) {
                if (actionBarHeight > 0) {
                    m_last_landscape_actionbar_size = actionBarHeight;
                }
            } else {
                if (actionBarHeight > 0) {
                    m_last_portrait_actionbar_size = actionBarHeight;
                }
            }
        }
    }


    /**
     * Returns pixels, possibly 0. When isICSAndroid() is true, the static cache is neither read
     * nor written.
     */
    private static int deriveActionbarSize(Context context) {
        int actionBarHeight = 0;

        if (ApplicationUtils.isICSAndroid()) {
            /* Fall back to the platform attribute when the app attribute gives no size */
            actionBarHeight = getThemeAttributeDimensionSize(context, R.attr.actionBarSize);

            if (actionBarHeight <= 0) {
                actionBarHeight = getThemeAttributeDimensionSize(context, android.R.attr.actionBarSize);
            }
        } else {

            actionBarHeight = getThemeAttributeDimensionSize(context, R.attr.actionBarSize);

            // Besides falling back, this branch refreshes the cache on each positive reading, just
            // as cacheActionBarSize does.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                /* When value of 0 is returned use last known landscape size */
                if (actionBarHeight > 0) {
                    m_last_landscape_actionbar_size = actionBarHeight;
                } else {
                    actionBarHeight = m_last_landscape_actionbar_size;
                }
            } else {
                /* When value of 0 is returned use last known portrait size */
                if (actionBarHeight > 0) {
                    m_last_portrait_actionbar_size = actionBarHeight;
                } else {
                    actionBarHeight = m_last_portrait_actionbar_size;
                }
            }

        }
        return actionBarHeight;
    }

    public static int getActionbarSize(Context context) {
        return getActionbarSize(context, 1);
    }

    /**
     * Multiplies before adding padding, so the padding is added once. With a 56 px height and
     * multiplier 2 the result is 112, or 122 on SDK levels above KITKAT_WATCH; a 0 height still
     * yields 10 there.
     */
    public static int getActionbarSize(Context context, int multiplier) {
        int actionbarSize = deriveActionbarSize(context);
        int total = actionbarSize * multiplier;

        /* Extra padding from Android 5.0 onwards */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            total += 10;
        }

        return total;
    }

    /**
     * Drops every double quote, single quote and comma and keeps all other characters, so He said
     * "hi, Bob" becomes He said hi Bob. Null and empty input are returned unchanged.
     */
    public static String jsonSafeFormat(String text) {
        String result = text;

        if ((text != null) && (text.length() != 0)) {
            result = "";
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '"':
                    case '\'':
                    case ',':
                        break;

                    default:
                        result += c;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Builds the label in two styles. The extended style starts with "Search " plus the topic name
     * plus " for " and uses words such as "text", "more than" and "less than". The short style
     * starts with the count, as in "3 events for ", and uses > and <. For example, short style
     * with count 3, note "run", a minimum price of 5 and no maximum gives "3 events for 'run',
     * price > " followed by formatPrice(5).
     */
    public static String createSearchDescription(Topic topic, Measurement measurement, EventsFilter searchFilter, int count, boolean extendedDescription) {
        String description = "Search " + topic.getName() + " for ";
        // The short form drops the topic name, and a negative count gives "Search for ". A count
        // of 0 still yields "0 events for ".
        if (!extendedDescription) {
            if (count >= 0) {
                description = count + " events for ";
            } else {
                description = "Search for ";
            }
        }

        // Records that something was already appended so that the next filter is preceded by ", ".
        // The quantity block does not set it, because nothing is appended after that block.
        boolean setAndDelimiter = false;
        if (searchFilter.isNoteFilterEnabled()) {
            if (extendedDescription) {
                description += "text ";
            }
            description += "'" + searchFilter.getNote() + "'";
            setAndDelimiter = true;
        }

        if (searchFilter.isPriceFilterEnabled()) {
            if (setAndDelimiter) {
                description += ", ";
            }
            setAndDelimiter = true;
            description += "price ";
            boolean minPriceSet = false;
            double minPrice = searchFilter.getMinPrice();
            // A bound of 0 or less counts as unset. If both price bounds are unset, only "price "
            // is appended, with no value.
            if (minPrice > 0) {
                if (extendedDescription) {
                    description += "more than ";
                } else {
                    description += "> ";
                }
                description += ConversionUtils.formatPrice(minPrice);
                minPriceSet = true;
            }
            double maxPrice = searchFilter.getMaxPrice();
            if (maxPrice > 0) {
                // " and " joins the two bounds only when a lower bound was written, as in "price >
                // X and < Y".
                if (minPriceSet) {
                    description += " and ";
                }

                if (extendedDescription) {
                    description += "less than ";
                } else {
                    description += "< ";
                }
                description += ConversionUtils.formatPrice(maxPrice);
            }
        }

        if (searchFilter.isQuantityFilterEnabled()) {
            if (setAndDelimiter) {
                description += ", ";
            }
            // Quantities are labelled with the measurement's name and formatted by
            // MeasurementConverter.forDisplay for that measurement, so measurement must be
            // non-null whenever this filter is on.
            description += measurement.getName() + " ";
            boolean minQuantitySet = false;
            double minQuantity = searchFilter.getMinQuantity();
            if (minQuantity > 0) {
                if (extendedDescription) {
                    description += "more than ";
                } else {
                    description += "> ";
                }
                description += MeasurementConverter.forDisplay(measurement, minQuantity, true);
                minQuantitySet = true;
            }
            double maxQuantity = searchFilter.getMaxQuantity();
            if (maxQuantity > 0) {
                if (minQuantitySet) {
                    description += " and ";
                }

                if (extendedDescription) {
                    description += "less than ";
                } else {
                    description += "< ";
                }
                description += MeasurementConverter.forDisplay(measurement, maxQuantity, true);
            }
        }

        // With no filter enabled, the result ends at the prefix, for example "Search for ".
        return description;
    }

}
