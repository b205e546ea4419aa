/*
 * Builds a shareable export of a topic's events, either as HTML text for a message body or as a
 * CSV file, and opens the Android send chooser with it. The constructor reads the header and notes
 * settings from Preferences and checks whether formatted dates contain commas. The row and cell
 * helpers then format values for either output. textGenerate and fileGenerate both call writeData
 * with an html flag, so the content is whatever writeData emits. callShareIntent either attaches a
 * file (through createEventFileHandle and createIntentUri) or inlines the text, depending on the
 * attachment preference.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.exception.MissingPermissionException;
import com.torrino.eworldtech.whendidi.prefs.Preferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

public class ShareBuilder {
    private final Context               m_context;
    protected     Preferences           m_prefs;
    protected     boolean               m_useHeader;
    protected     boolean               m_useNotes;
              /**
               * setupDateFomatter always overwrites both values during construction.
               * formatDateForCSV passes the From value to replaceAll as a regular expression.
               */
              String m_dateReplaceFrom = ",";
              String m_dateReplaceTo   = "";
              /**
               * True when the current date, as returned by ConversionUtils.formatDate, contains a
               * comma. It is fixed at construction and exposed through doDatesContainCommas.
               */
              private boolean               m_datesContainCommas;

    public ShareBuilder(Context context) {
        m_context = context;
        m_prefs = new Preferences(m_context);
        m_useHeader = m_prefs.doCreateHeaders();
        m_useNotes = m_prefs.doShareNotes();

        setupDateFomatter();
    }

    /**
     * Formats the current date once and picks the comma pattern to strip, preferring a variant
     * that includes the adjacent space so words stay one space apart. Example: a date shaped like
     * Jan 5, 2020 matches ", " and becomes Jan 5 2020 in formatDateForCSV. Every branch replaces
     * with a single space, even when the date has no comma.
     */
    private void setupDateFomatter() {
        Date now = new Date();
        String dateStr = ConversionUtils.formatDate( now );
        m_datesContainCommas = dateStr.contains( "," );
        if ( dateStr.contains( ", " ) ) {
            m_dateReplaceFrom = ", ";
            m_dateReplaceTo = " ";
        } else if ( dateStr.contains( " ," ) ) {
            m_dateReplaceFrom = " ,";
            m_dateReplaceTo = " ";
        } else {
            m_dateReplaceFrom = ",";
            m_dateReplaceTo = " ";
        }
    }

    protected boolean useHeader() {
        return m_useHeader;
    }

    protected boolean useNotes() {
        return m_useNotes;
    }

    /**
     * Maps the share-amount preference to a row limit, comparing without regard to case. "all" and
     * any unrecognised value give Integer.MAX_VALUE, while "10", "50" and "100" give those counts.
     */
    public int getMaxEvents() {
        int maxEvents = Integer.MAX_VALUE;
        String shareEventsAmount = m_prefs.getShareEventsAmount();
        if ( shareEventsAmount.equalsIgnoreCase( "all" ) ) {
            maxEvents = Integer.MAX_VALUE;
        } else if ( shareEventsAmount.equalsIgnoreCase( "10" ) ) {
            maxEvents = 10;
        } else if ( shareEventsAmount.equalsIgnoreCase( "50" ) ) {
            maxEvents = 50;
        } else if ( shareEventsAmount.equalsIgnoreCase( "100" ) ) {
            maxEvents = 100;
        }
        return maxEvents;
    }

    /**
     * Joins cells into one line. For CSV, each cell is quoted and escaped by formatTextForCSV,
     * cells are joined with a bare comma, and the line ends in CRLF. For HTML, cells are left as
     * they are, joined with comma-space, and the line ends in <br/> plus CRLF. Example: [a, b]
     * gives "a","b" then CRLF for CSV, and a, b<br/> then CRLF for HTML. An empty list yields only
     * the line ending.
     */
    public String createRow( boolean useHtml, List<String> columnsList ) {
        String row = "";
        for ( int i = 0; i < columnsList.size(); i++ ) {
            String cell = columnsList.get( i );
            if ( !useHtml ) {
                cell = formatTextForCSV( cell );
            }
            row += cell;
            if ( i < (columnsList.size() - 1) ) {
                if ( useHtml ) {
                    row += ", ";
                } else {
                    row += ",";
                }
            }
        }
        if ( useHtml ) {
            row += "<br/>\r\n";
        } else {
            row += "\r\n";
        }
        return row;
    }

    /**
     * Renders the HTML form into memory for use as the message body.
     */
    public String textGenerate() {
        StringWriter writer = new StringWriter();
        writeData( writer, true );
        String buffer = writer.getBuffer().toString();
        return buffer;
    }

    /**
     * Writes the CSV form into the given file through an 8 KB buffer. I/O errors are logged rather
     * than thrown, so a caller cannot tell a failed or partial write from a complete one.
     */
    public void fileGenerate(File file) {
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            fileWriter = new FileWriter( file );
            writer = new BufferedWriter( fileWriter, 8 * 1024 );
            writeData( writer, false );
        } catch ( IOException e ) {
            Logger.logError( "Failed writing data", e );
        } finally {
            if ( writer != null ) {
                try {
                    writer.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }

            if ( fileWriter != null ) {
                try {
                    fileWriter.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes nothing in this class, so both generate methods produce empty output unless this
     * method is overridden.
     */
    protected void writeData( Writer writer, boolean html ) {
    }

    /**
     * Escapes CSV text in three steps: it doubles every quote, collapses each newline and its
     * surrounding whitespace into one space, then wraps the result in quotes. Example: say "hi", a
     * newline, then there becomes "say ""hi"" there".
     */
    protected String formatTextForCSV( String str ) {
        str = str.replaceAll( "\"", "\"\"" );
        str = "\"" + str.replaceAll( "\\s*\n\\s*", " " ) + "\"";
        return str;
    }

    /**
     * Replaces the comma pattern chosen in setupDateFomatter, so an unquoted date does not split
     * into extra CSV columns.
     */
    protected String formatDateForCSV( String str ) {
        str = str.replaceAll( m_dateReplaceFrom, m_dateReplaceTo );
        return str;
    }

    /**
     * Uses the same buffered write and close sequence as fileGenerate, but for ready-made content.
     * Failures are only logged.
     */
    public static void writeContentToFile( File file, String content ) {
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            fileWriter = new FileWriter( file );
            writer = new BufferedWriter( fileWriter, 8 * 1024 );
            writer.write( content );
        } catch ( IOException e ) {
            Logger.logError( "Failed writing data", e );
        } finally {
            if ( writer != null ) {
                try {
                    writer.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }

            if ( fileWriter != null ) {
                try {
                    fileWriter.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works out where an export file goes, without creating the file itself. The name is
     * normalised first, then the storage permission is checked. When external storage is mounted,
     * a whendidi folder at its root is used, created one level deep if absent. Otherwise the app's
     * external cache directory is used. A null or missing directory ends in an IOException.
     */
    public static File createEventFileHandle( Context context, String filename ) throws IOException, MissingPermissionException {
        filename = normalise( filename );

        if ( ApplicationUtils.isPermissionRequired( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            throw new MissingPermissionException( "Permission required for: WRITE_EXTERNAL_STORAGE",
                    Manifest.permission.WRITE_EXTERNAL_STORAGE );
        }

        File dir = null;
        String state = Environment.getExternalStorageState();
        if ( state.equalsIgnoreCase( Environment.MEDIA_MOUNTED ) ) {
            dir = new File( Environment.getExternalStorageDirectory(), "whendidi" );
            if ( !dir.exists() ) {
                if ( !dir.mkdir() ) {
                    throw new IOException( "Failed to create directory [" + dir.getAbsolutePath() + "]" );
                }
            }
        } else {
            // Fall back to the app's external cache directory
            dir = context.getExternalCacheDir();
            // getExternalCacheDir can return null; the check below turns that case into the
            // general no-storage error.
            if ( dir != null ) {
                if ( !dir.exists() || !dir.canWrite() ) {
                    throw new IOException( "Directory [" + dir.getAbsolutePath() + "] is not writable" );
                }
            }
        }
        if ( dir == null || !dir.exists() ) {
            throw new IOException( "No external storage found" );
        }
        File file = new File( dir, filename );
        return file;
    }

    /**
     * Trims the name and swaps spaces for underscores, e.g. " My Topic.csv" becomes
     * "My_Topic.csv".
     */
    private static String normalise( String path ) {
        path = path.trim().replace( ' ', '_' );
        return path;
    }

    /**
     * Wraps non-HTML values in double quotes without escaping any inner quotes. HTML values pass
     * through unchanged, e.g. abc becomes "abc" only when htmlCell is false.
     */
    protected static String _formatCell( String str, boolean htmlCell ) {
        if ( !htmlCell ) {
            str = String.format( "\"%s\"", str );
        }
        return str;
    }

    /**
     * Builds an ACTION_SEND intent typed text/html and shows a chooser. With the attachment
     * preference on, the CSV is written to the resolved file and attached as EXTRA_STREAM, with a
     * short note as the body. Otherwise the HTML from textGenerate is placed inline. The body,
     * followed by a credit footer, is converted with Html.fromHtml. A MissingPermissionException
     * reaches the caller so it can request the permission. An IOException is logged and no chooser
     * appears.
     */
    public static void callShareIntent( Context activityContext, ShareBuilder shareBuilder, String subject, Topic topic ) throws MissingPermissionException {
        try {
            Preferences prefs = new Preferences( activityContext );
            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/html" );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
            intent.putExtra( Intent.EXTRA_SUBJECT, subject );
            String msg = "";
            String eventsList;
            if ( prefs.doAttachment() ) { //attach CSV
                File shareFile = ShareBuilder.createEventFileHandle( activityContext.getApplicationContext(), topic.getName().trim() + ".csv" );
                // The URI only names the file, so it can be created before fileGenerate writes the
                // contents, as long as both happen before startActivity.
                final Uri uri = ShareBuilder.createIntentUri( shareFile, activityContext );
                intent.putExtra( Intent.EXTRA_STREAM, uri );
                shareBuilder.fileGenerate( shareFile );
                msg = "<p>" + subject + " is attached.</p><br/><br/>";
            } else { //dump all events
                msg += subject + "<br/><br/>\n";
                eventsList = shareBuilder.textGenerate();
                msg += eventsList + "<br/>\n";
            }
            intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( msg + "<br/>\n<br/>\n" +
                    "<i>Created by <a href=\"https://play.google.com/store/apps/details?id=com.torrino.eworldtech.whendidi\">WhenDidI on Google Play</a></i>" ) );
            activityContext.startActivity( Intent.createChooser( intent, "Sharing WhenDidI" ) );

        } catch ( IOException e ) {
            Logger.logError( "problem creating share file", e );
        }
    }

    /**
     * Below API 24 a plain file URI is returned. From API 24 a FileProvider content URI is
     * returned, which requires a provider declared under this authority whose paths cover the
     * file.
     */
    public static Uri createIntentUri( File file, Context context ) {
        Uri uri;
        if ( Build.VERSION.SDK_INT < 24 ) {
            uri = Uri.fromFile( file );
        } else {
            uri = FileProvider.getUriForFile( context, "com.torrino.eworldtech.whendidilite.provider", file );
        }
        return uri;
    }

    /**
     * Lets callers decide whether dates need formatDateForCSV; the value is fixed at construction.
     */
    public boolean doDatesContainCommas() {
        return m_datesContainCommas;
    }
}
