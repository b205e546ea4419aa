/*
 * Speaks text through Android's TextToSpeech on the alarm stream while holding a short partial
 * wake lock. The shared INSTANCE keeps one engine, an availability flag, a queue of pending text
 * and the current wake lock. Until the engine is available, speak queues its text and calls init.
 * Once the engine reports success, the queue is drained and later calls speak directly. Utterance
 * callbacks release the wake lock and clear the field, so the next call acquires a fresh one.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class SpeechProcessor {
    /**
     * Attached to every utterance by createTTSParams, so the listener set in speak can recognise
     * this class's own callbacks.
     */
    public static final        String         UTTERANCE_ID      = "WatsonSpeech";
    public static              SpeechProcessor INSTANCE          = new SpeechProcessor();
    /**
     * Two separate monitors guard engine creation and wake-lock changes. The queue is guarded by
     * the instance lock through addText and getText.
     */
    private static final       Object         TTS_LOCK_MONITOR  = new Object();
    private static final       Object         WAKE_LOCK_MONITOR = new Object();
    private volatile PowerManager.WakeLock m_wakeLock;
    private volatile TextToSpeech m_textToSpeech   = null;
    private volatile boolean      m_ttsAvailable   = false;
    /**
     * Holds texts requested before the engine is ready; speakTextList drains them in order.
     */
    Queue<String> m_queuedTextList = new LinkedList<>();

    /**
     * Keeps the CPU awake, then either queues the text and starts init or speaks it at once with
     * queueMode. Each call made while the engine is ready replaces the progress listener. On API
     * 15 and up, that listener releases the wake lock when this class's utterance finishes or
     * fails. On older releases the lock is released straight away.
     */
    @SuppressLint("NewApi")
    public void speak( Context context, int queueMode, String text ) {
        acquireWakeLock( context );
        if ( !m_ttsAvailable ) {
            addText( text );
            init( context );
        } else {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
                m_textToSpeech.setOnUtteranceProgressListener( new UtteranceProgressListener() {
                    @Override
                    public void onStart( String utteranceId ) {}
                    @Override
                    public void onDone( String utteranceId ) {
                        if ( utteranceId.equalsIgnoreCase( UTTERANCE_ID ) ) {
                            releaseWakeLock();
                        }
                    }

                    @Override
                    @Deprecated
                    public void onError( String utteranceId ) {
                        if ( utteranceId.equalsIgnoreCase( UTTERANCE_ID ) ) {
                            releaseWakeLock();
                        }
                    }
                } );
            } else {
                releaseWakeLock();
            }
            m_textToSpeech.speak( text, queueMode, createTTSParams() );
        }
    }

    /**
     * Creates and acquires a lock only when the field is empty, using double-checked locking on
     * the volatile field. The 2500 ms timeout lets the lock lapse on its own if no completion
     * callback arrives.
     */
    private void acquireWakeLock( Context context ) {
        if ( m_wakeLock == null ) {
            synchronized( WAKE_LOCK_MONITOR ) {
                if ( m_wakeLock == null ) {
                    PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
                    m_wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "sjm.Watson" );
                    m_wakeLock.acquire( 2500 );
                }
            }
        }
    }

    /**
     * Releases the lock if it is still held, since it may already have timed out. It then clears
     * the field so acquireWakeLock creates a new lock next time. Any failure is logged rather than
     * propagated.
     */
    private void releaseWakeLock() {
        try{
            if ( m_wakeLock != null ) {
                synchronized( WAKE_LOCK_MONITOR ) {
                    if ( m_wakeLock != null ) {
                        if ( m_wakeLock.isHeld() ) {
                            try {
                                m_wakeLock.release();
                            } catch ( Throwable e ) {
                                e.printStackTrace();
                            }
                        }
                        m_wakeLock = null;
                    }
                }
            }
        }catch(Throwable e){
            Logger.logError( "SpeechProcessor.releaseWakeLock() failed", e );
        }

    }

    private synchronized void addText( String text ) {
        m_queuedTextList.add( text );
    }

    private synchronized String getText() {
        return m_queuedTextList.poll();
    }

    /**
     * Uses the HashMap parameter form of speak, setting the alarm audio stream and the fixed
     * utterance id.
     */
    private  HashMap<String, String> createTTSParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put( TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf( AudioManager.STREAM_ALARM ) );
        params.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID );
        return params;
    }

    /**
     * Starts creating the engine only while none exists, using the application context. onInit
     * runs later. On failure it clears the engine so the next speak tries again. On success it
     * installs a listener that releases the wake lock for any utterance, speaks the queued texts,
     * then marks the engine available.
     */
    public void init( Context context ) {
        if ( m_textToSpeech == null ) {
            synchronized( TTS_LOCK_MONITOR ) {
                if ( m_textToSpeech == null ) {
                    m_textToSpeech = new TextToSpeech( context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onInit( int status ) {
                            if ( status != TextToSpeech.SUCCESS ) {
                                m_textToSpeech = null;
                                m_ttsAvailable = false;
                            } else {
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
                                    m_textToSpeech.setOnUtteranceProgressListener( new UtteranceProgressListener() {
                                        @Override
                                        public void onStart( String utteranceId ) {}

                                        @Override
                                        public void onDone( String utteranceId ) {
                                            releaseWakeLock();
                                        }

                                        @Override
                                        @Deprecated
                                        public void onError( String utteranceId ) {
                                            releaseWakeLock();
                                        }
                                    } );
                                } else {
                                    releaseWakeLock();
                                }

                                speakTextList();
                                m_ttsAvailable = true;
                            }
                        }
                    } );
                }
            }
        }
    }

    /**
     * Polls until the queue is empty, using QUEUE_ADD so queued texts play one after another
     * instead of cutting each other off.
     */
    private void speakTextList() {
        String text = getText();
        while ( text != null ) {
            m_textToSpeech.speak( text, TextToSpeech.QUEUE_ADD, createTTSParams() );
            text = getText();
        }
    }
}
