/*
 * Converts measurement values between what storage holds (seconds for durations, a plain number
 * otherwise) and the strings used for input fields, on-screen display and CSV export. The public
 * dispatchers read the Measurement's format type and pick matching helpers. forStorage parses with
 * the from* parsers, and forInput writes with the to* input formatters, whose output those parsers
 * read back; for example, a DURATION_HH value of 5400 gives "1.50" and parses back to 5400.
 * forDisplay, forDisplayLong and forCSV choose among the display formatters, which add h/m/s
 * letters or the measurement's symbol or name. All methods are static, and the only state is the
 * two seconds constants.
 */
package com.torrino.eworldtech.whendidi.data;

import com.torrino.eworldtech.whendidi.utils.ConversionException;

import java.util.Locale;

public class MeasurementConverter {

    /**
     * Every duration conversion reads these constants. Because they are long, an int hour or
     * minute count multiplied by them is computed in long arithmetic.
     */
    public static long SECONDS_IN_HOUR = 60 * 60;
    public static long SECONDS_IN_MINUTE = 60;



    //---------------------------
    // Conversions from input
    //---------------------------

    /*
     * Converts a duration user-input string e.g 2:35, or 2 (for no :) to a number of seconds (e.g. 9300 for 2 hours and 35 minutes value)
     * Should only be used if the string is known to be of type hh:mm
     * e.g for duration.
     */
    public static double fromHHMM(String userInputStr) throws ConversionException {
        double value = 0;

        // If user just entered a number ->  assume minutes
        if (!userInputStr.contains(":")) {
            // Double.parseDouble accepts decimals, so "1.5" gives 90 seconds. A non-number throws
            // NumberFormatException rather than ConversionException, and forStorage wraps it.
            value = Double.parseDouble(userInputStr);
            value *= SECONDS_IN_MINUTE;
        } else {
            // Limit -1 keeps empty parts, e.g. ":25" gives ["", "25"]
            String[] timeparts = userInputStr.split("\\:", -1);
            // Input such as "1:2:3" splits into three parts and is rejected here rather than read
            // as h:m:s.
            if (timeparts.length != 2) {
                throw new ConversionException("Invalid format for duration(hh:mm), got [" + userInputStr + "]");
            }
            // If we get empty string in any of the paty just treat it as zero
            // 0:"" -> 0
            // "":0 -> 0
            int hour = 0;
            if (timeparts[0].length() > 0) {
                // Parts must be whole numbers, so "1.5:00" fails. Minutes over 59 are accepted, so
                // "0:90" gives 5400.
                hour = Integer.parseInt(timeparts[0]);
            }
            int minutes = 0;
            if (timeparts[1].length() > 0) {
                minutes = Integer.parseInt(timeparts[1]);
            }

            // For example, "1:05" gives 3600 + 300 = 3900.
            value = (hour * SECONDS_IN_HOUR) + (minutes * SECONDS_IN_MINUTE);
        }

        return value;
    }

    /**
     * Parses h:m:s input into seconds and is the counterpart of toHHMMSS. A bare number is read as
     * seconds, not as minutes the way fromHHMM reads it, so "90" gives 90.
     */
    public static double fromHHMMSS(String userInputStr) throws ConversionException {
        double value = 0;
        // If user just entered a number ->  assume seconds
        if (!userInputStr.contains(":")) {
            value = Double.parseDouble(userInputStr);
        } else {
            // Limit -1 keeps empty parts, e.g. "0::25" gives ["0", "", "25"]
            String[] timeparts = userInputStr.split("\\:", -1);
            // Two-part input such as "1:30" is rejected, so h:m:s values must always carry both
            // colons.
            if (timeparts.length != 3) {
                throw new ConversionException("Invalid format for duration(hh:mm:ss), got [" + userInputStr + "]");
            }
            // If we get empty string in any of the paty just treat it as zero
            // 0::0 -> 0
            // 0:"":0 -> 0
            // "":0:0 -> 0
            int hour = 0;
            if (timeparts[0].length() > 0) {
                hour = Integer.parseInt(timeparts[0]);
            }
            int minutes = 0;
            if (timeparts[1].length() > 0) {
                minutes = Integer.parseInt(timeparts[1]);
            }
            int seconds = 0;
            if (timeparts[2].length() > 0) {
                seconds = Integer.parseInt(timeparts[2]);
            }
            // For example, "1:2:5" gives 3600 + 120 + 5 = 3725.
            value = (hour * SECONDS_IN_HOUR) + (minutes * SECONDS_IN_MINUTE) + seconds;
        }

        return value;
    }

    /**
     * Parses m:s input into seconds and is the counterpart of toMMSS. A bare number counts as
     * seconds, which matches the "45" that toMMSS writes for values under a minute.
     */
    public static double fromMMSS(String userInputStr) throws ConversionException {
        double value = 0;
        // If user just entered a number ->  assume seconds
        if (!userInputStr.contains(":")) {
            value = Double.parseDouble(userInputStr);
        } else {
            // Limit -1 keeps empty parts, e.g. ":25" gives ["", "25"]
            String[] timeparts = userInputStr.split("\\:", -1);
            if (timeparts.length != 2) {
                throw new ConversionException("Invalid format for duration(hh:mm), got [" + userInputStr + "]");
            }
            // If we get empty string in any of the paty just treat it as zero
            // 0:"" -> 0
            // "":0 -> 0
            int minutes = 0;
            if (timeparts[0].length() > 0) {
                minutes = Integer.parseInt(timeparts[0]);
            }
            int seconds = 0;
            if (timeparts[1].length() > 0) {
                seconds = Integer.parseInt(timeparts[1]);
            }
            // For example, "2:05" gives 120 + 5 = 125. Seconds above 59 are kept, so "1:75" gives
            // 135.
            value = (minutes * SECONDS_IN_MINUTE) + seconds;
        }

        return value;
    }


    //-----------------------
    // Conversions to input
    //-----------------------


    public static String toHHMM(double seconds) {
        // Writes seconds as the text fromHHMM reads, truncating fractions and dropping leftover
        // seconds: 9300 gives "2:35", 125 gives "2", and zero or negative gives "0". Minutes are
        // not zero-padded, so 3660 gives "1:1", which fromHHMM still reads as 3660.
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            long hours = (value / SECONDS_IN_HOUR);
            value -= hours * SECONDS_IN_HOUR;
            long minutes = (value / SECONDS_IN_MINUTE);
            // Under an hour only the minutes are written, and fromHHMM reads that back as minutes
            // because there is no colon.
            if (hours > 0) {
                toStr = hours + ":" + minutes;
            } else {
                toStr = minutes + "";
            }
        }
        return toStr;
    }

    public static String toHHMMSS(double seconds) {
        // Always writes three parts even when hours are zero, so fromHHMMSS sees two colons: 3725
        // gives "1:2:5" and 65 gives "0:1:5". Zero or negative gives "0", which fromHHMMSS reads
        // as plain seconds.
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            long hours = (value / SECONDS_IN_HOUR);
            value -= hours * SECONDS_IN_HOUR;
            long minutes = (value / SECONDS_IN_MINUTE);
            value -= minutes * SECONDS_IN_MINUTE;
            long seconds2 = value;
            toStr = hours + ":" + minutes + ":" + seconds2;
        }
        return toStr;
    }

    /**
     * Whole hours print with no decimals, e.g. 7200 gives "2", and otherwise two decimals, e.g.
     * 5400 gives "1.50". The decimal mark is always a dot, which Double.parseDouble in forStorage
     * accepts.
     */
    public static String toHH(double seconds) {
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            double hours = (value / (double) SECONDS_IN_HOUR);
            // The whole-hour test uses the integer remainder rather than the double; for example,
            // 7200 % 3600 is 0, so the integer format is used.
            long mod = (value % SECONDS_IN_HOUR);
            if (hours > 0) {
                if (mod == 0) {
                    toStr = String.format(Locale.ROOT, "%1.0f", hours);
                } else {
                    toStr = String.format(Locale.ROOT, "%1.2f", hours);
                }
            }
        }
        return toStr;
    }

    public static String toMM(double seconds) {
        // Works like toHH but in minutes and with Locale.ROOT, so 120 gives "2" and 90 gives
        // "1.50". The DURATION_MM branch of forStorage turns either back into seconds.
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            double minutes = (value / (double) SECONDS_IN_MINUTE);
            long mod = (value % SECONDS_IN_MINUTE);
            if (minutes > 0) {
                if (mod == 0) {
                    toStr = String.format(Locale.ROOT, "%1.0f", minutes);
                } else {
                    toStr = String.format(Locale.ROOT, "%1.2f", minutes);
                }
            }
        }
        return toStr;
    }

    public static String toMMSS(double seconds) {
        // Writes m:s text for fromMMSS, truncating fractions: 125 gives "2:5", 45 gives "45" with
        // no colon, and zero or negative gives "0".
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            long minutes = (value / SECONDS_IN_MINUTE);
            value -= minutes * SECONDS_IN_MINUTE;
            long seconds2 = value;
            if (minutes > 0) {
                toStr = minutes + ":" + seconds2;
            } else {
                toStr = seconds2 + "";
            }
        }
        return toStr;
    }

    public static String toLimitedDecimalForInput(double value) {
        String toStr = "0";
        // Zero and negative values both give "0".
        if (value <= 0) return toStr;

        // Double.toString always writes at least one decimal digit, so a whole value such as 2.0
        // comes out as "2.0" and is cut to "2" by the int cast, while 2.5 stays "2.5".
        toStr = value + "";
        if (toStr.endsWith(".0") || toStr.endsWith(".00")) {
            toStr = (int) value + "";
        }

        return toStr;
    }

    //------------------------
    // Conversions for display
    //------------------------

    public static String toLimitedDecimalDisplay(double value) {
        // Rounds to two decimals and then trims trailing zeros. For example, 3.0 formats as "3.00"
        // and is redone as "3", 2.5 gives "2.50" and then "2.5", and 2.25 stays "2.25". Zero or
        // negative gives "0".
        String toStr = "0";
        if (value <= 0) return toStr;

        // No locale argument is passed, so the decimal mark follows the JVM default locale.
        toStr = String.format("%1.2f", value);
        if (toStr.endsWith(".00")) {
            toStr = String.format("%1.0f", value);
        } else if (toStr.endsWith("0")) {
            toStr = String.format("%1.1f", value);
        }

        return toStr;
    }

    /*
     * Converts a duration/position in seconds to a string
     * Xh Ym Zs if hours > 0
     * Ym Zs if minutes > 0
     * Zs otherwise
     * 0s if 0
     */
    public static String toHoursMinutesSeconds(double seconds) {
        String toStr = "0s";
        // Fractions are truncated. Once hours are shown, a zero middle part is still written, so
        // 3605 gives "1h 0m 5s".
        long value = (long) seconds;
        if (value > 0) {
            long hours = (value / SECONDS_IN_HOUR);
            value -= hours * SECONDS_IN_HOUR;
            long minutes = (value / SECONDS_IN_MINUTE);
            value -= minutes * SECONDS_IN_MINUTE;
            long seconds2 = value;

            if (hours > 0) {
                toStr = hours + "h " + minutes + "m " + seconds2 + "s";
            } else if (minutes > 0) {
                toStr = minutes + "m " + seconds2 + "s";
            } else {
                toStr = seconds2 + "s";
            }
        }
        return toStr;
    }

    public static String toHoursMinutes(double seconds) {
        // Leftover seconds are dropped, so 3660 gives "1h 1m", and a positive value under a
        // minute, such as 59, gives "0m".
        String toStr = "0m";
        long value = (long) seconds;
        if (value > 0) {
            long hours = (value / SECONDS_IN_HOUR);
            value -= hours * SECONDS_IN_HOUR;
            long minutes = (value / SECONDS_IN_MINUTE);

            if (hours > 0) {
                toStr = hours + "h " + minutes + "m";
            } else {
                toStr = minutes + "m";
            }
        }
        return toStr;
    }

    public static String toHours(double seconds) {
        // Uses the same whole-hour test as toHH but adds an "h" suffix and uses the default
        // locale, so 5400 gives "1.50h" and 7200 gives "2h".
        String toStr = "0h";
        long value = (long) seconds;
        if (value > 0) {
            double hours = (value / (double) SECONDS_IN_HOUR);
            long mod = (value % SECONDS_IN_HOUR);

            if (hours > 0) {

                if (mod == 0) {
                    toStr = String.format("%1.0fh", hours);
                } else {
                    toStr = String.format("%1.2fh", hours);
                }
            }
        }
        return toStr;
    }

    public static String toHoursNoSymbol(double seconds) {
        // Display twin of toHH without the suffix, used by forCSV. Unlike toHH, it formats with
        // the default locale.
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            double hours = (value / (double) SECONDS_IN_HOUR);
            long mod = (value % SECONDS_IN_HOUR);

            if (hours > 0) {
                if (mod == 0) {
                    toStr = String.format("%1.0f", hours);
                } else {
                    toStr = String.format("%1.2f", hours);
                }
            }
        }
        return toStr;
    }

    public static String toMinutes(double seconds) {
        // For example, 90 gives "1.50m" and 120 gives "2m". Zero or negative gives "0m".
        String toStr = "0m";
        long value = (long) seconds;
        if (value > 0) {
            double minutes = (value / (double) SECONDS_IN_MINUTE);
            long mod = (value % SECONDS_IN_MINUTE);
            if (minutes > 0) {

                if (mod == 0) {
                    toStr = String.format("%1.0fm", minutes);
                } else {
                    toStr = String.format("%1.2fm", minutes);
                }
            }
        }
        return toStr;
    }

    public static String toMinutesNoSymbol(double seconds) {
        // Same as toMinutes without the "m" suffix, for use by forCSV.
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            double minutes = (value / (double) SECONDS_IN_MINUTE);
            long mod = (value % SECONDS_IN_MINUTE);

            if (minutes > 0) {
                if (mod == 0) {
                    toStr = String.format("%1.0f", minutes);
                } else {
                    toStr = String.format("%1.2f", minutes);
                }
            }
        }
        return toStr;
    }

    public static String toSeconds(double seconds) {
        // Fractions are truncated, so 42.9 gives "42s".
        String toStr = "0s";
        long value = (long) seconds;
        if (value > 0) {
            toStr = value + "s";
        }
        return toStr;
    }

    public static String toMinutesSeconds(double seconds) {
        // 125 gives "2m 5s" and 45 gives "45s", but zero or negative gives a bare "0" with no "s".
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            long minutes = (value / SECONDS_IN_MINUTE);
            value -= minutes * SECONDS_IN_MINUTE;
            long seconds2 = value;
            if (minutes > 0) {
                toStr = minutes + "m " + seconds2 + "s";
            } else {
                toStr = seconds2 + "s";
            }
        }
        return toStr;
    }

    public static String toSecondsNoSymbol(double seconds) {
        // Writes truncated whole seconds with no suffix. Zero or negative gives "0".
        String toStr = "0";
        long value = (long) seconds;
        if (value > 0) {
            toStr = value + "";
        }
        return toStr;
    }

    //-----------------
    // General methods
    //-----------------

    public static String forInput(Measurement measure, double value) {

        // Each duration case writes text that the same case in forStorage parses back to seconds.
        // The label formats have no case here, so they use the default branch and come back
        // through Double.parseDouble.
        String measureStr = "0";
        MeasurementFormatType format = measure.getMeasurementFormat();

        switch (format) {
            case DURATION_HHMM: {
                measureStr = toHHMM(value);
                break;
            }
            case DURATION_HHMMSS: {
                measureStr = toHHMMSS(value);
                break;
            }
            case DURATION_MMSS: {
                measureStr = toMMSS(value);
                break;
            }
            case DURATION_HH: {
                measureStr = toHH(value);
                break;
            }
            case DURATION_MM: {
                measureStr = toMM(value);
                break;
            }
            case DURATION_SS: {
                // Unlike the other branches, this one keeps negative values (so -5 gives "-5") and
                // drops any fraction.
                measureStr = (long) value + "";
                break;
            }
            default:
                measureStr = toLimitedDecimalForInput(value);
        }
        return measureStr;
    }

    //
    // This uses the short symbol, h,m,s etc
    public static String forDisplay(Measurement measure, double value) {
        // Passes true so that non-duration values get the measurement's symbol appended.
        return forDisplay(measure, value, true);
    }

    public static String forDisplay(Measurement measure, double value, boolean shortSymbol) {
        MeasurementFormatType format = measure.getMeasurementFormat();
        String measureStr = "";

        switch (format) {
            case DURATION_HHMM: {
                measureStr = toHoursMinutes(value);
                break;
            }
            case DURATION_HHMMSS: {
                measureStr = toHoursMinutesSeconds(value);
                break;
            }
            case DURATION_MMSS: {
                measureStr = toMinutesSeconds(value);
                break;
            }
            case DURATION_HH: {
                measureStr = toHours(value);
                break;
            }
            case DURATION_MM: {
                measureStr = toMinutes(value);
                break;
            }
            case DURATION_SS: {
                measureStr = toSeconds(value);
                break;
            }
            default:
                measureStr = toLimitedDecimalDisplay(value) + "";
                // Only non-duration formats consult shortSymbol, and the symbol is appended with
                // no space, so 2.5 with a symbol "kg" gives "2.5kg".
                if (shortSymbol) {
                    measureStr += measure.getSymbolText();
                }
        }
        return measureStr;
    }

    public static String forCSV(Measurement measure, double value) {
        // Uses the same cases as forDisplay, except that single-unit durations drop their suffix
        // and the default branch adds no symbol. So a DURATION_HH value of 5400 gives "1.50"
        // rather than "1.50h", while the multi-part formats still carry h, m and s letters.
        MeasurementFormatType format = measure.getMeasurementFormat();
        String measureStr = "";

        switch (format) {
            case DURATION_HHMM: {
                measureStr = toHoursMinutes(value);
                break;
            }
            case DURATION_HHMMSS: {
                measureStr = toHoursMinutesSeconds(value);
                break;
            }
            case DURATION_MMSS: {
                measureStr = toMinutesSeconds(value);
                break;
            }
            case DURATION_HH: {
                measureStr = toHoursNoSymbol(value);
                break;
            }
            case DURATION_MM: {
                measureStr = toMinutesNoSymbol(value);
                break;
            }
            case DURATION_SS: {
                measureStr = toSecondsNoSymbol(value);
                break;
            }
            default:
                measureStr = toLimitedDecimalDisplay(value) + "";
        }
        return measureStr;
    }

    public static String forDisplayLong(Measurement measure, double value) {
        MeasurementFormatType format = measure.getMeasurementFormat();
        String measureStr = "";

        switch (format) {
            case DURATION_HHMM: {
                measureStr = toHoursMinutes(value);
                break;
            }
            case DURATION_HHMMSS: {
                measureStr = toHoursMinutesSeconds(value);
                break;
            }
            case DURATION_MMSS: {
                measureStr = toMinutesSeconds(value);
                break;
            }
            case DURATION_HH: {
                measureStr = toHours(value);
                break;
            }
            case DURATION_MM: {
                measureStr = toMinutes(value);
                break;
            }
            case DURATION_SS: {
                measureStr = toSeconds(value);
                break;
            }
            default:
                // Non-duration values get a space and the measurement's name instead of its
                // symbol. The duration cases match forDisplay.
                measureStr = toLimitedDecimalDisplay(value) + " " + measure.getName();
        }
        return measureStr;
    }

    public static double forStorage(Measurement measure, String input) throws ConversionException {
        double value = 0;
        // Null or empty input returns 0 before the format is read, so a cleared field stores zero.
        if (input == null || input.length() == 0) {
            return value;
        }

        MeasurementFormatType format = measure.getMeasurementFormat();
        try {
            switch (format) {
                case DURATION_HHMM: {
                    value = fromHHMM(input);
                    break;
                }
                case DURATION_HHMMSS: {
                    value = fromHHMMSS(input);
                    break;
                }
                case DURATION_MMSS: {
                    value = fromMMSS(input);
                    break;
                }
                case DURATION_HH: {
                    // Decimal hours are allowed, so "1.5" gives 5400 seconds.
                    value = Double.parseDouble(input);
                    value *= SECONDS_IN_HOUR;
                    break;
                }
                case DURATION_MM: {
                    value = Double.parseDouble(input);
                    value *= SECONDS_IN_MINUTE;
                    break;
                }
                case DURATION_SS: {
                    value = Double.parseDouble(input);
                    // Seconds
                    break;
                }
                default:
                    value = Double.parseDouble(input);
            }
        } catch (ConversionException ce) {
            // A ConversionException from the parsers is rethrown unchanged so its message is kept.
            // Any other exception, such as the NumberFormatException from a non-numeric part, is
            // wrapped with the input and the format.
            throw ce;
        } catch (Exception e) {
            throw new ConversionException("Failed to convert [" + input + "] for type [" + measure.getMeasurementFormat().toString() + "]", e);
        }

        return value;
    }

}
