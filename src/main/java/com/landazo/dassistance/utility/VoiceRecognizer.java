/*
 * Wraps the platform SpeechRecognizer for free-form recognition in the default locale and leaves
 * the outcome to subclasses. The constructor builds the request intent and the recognizer, and
 * startListening and stopListening drive a session. release destroys the recognizer, after which
 * start and stop do nothing. Recognition events arrive on the private listener, which forwards
 * results and the no-match error to the abstract callbacks.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.landazo.dassistance.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses get the match list in onRecognized and a no-match signal in onNoMatch; other outcomes
 * are only logged.
 */
public abstract class VoiceRecognizer {

    Context context;
    Intent recognizerIntent;
    SpeechRecognizer recognizer;

    public VoiceRecognizer(Context context) {

        this.context = context;
        buildIntent();
        createRecognizer();
    }

    private void buildIntent() {

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.recog_prompt));
    }

    private void createRecognizer() {

        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        // listener is set by a field initializer, which runs before the constructor body, so it
        // already exists when this is called.
        recognizer.setRecognitionListener(listener);
    }

    public void startListening() {

        if(recognizer != null) {
            Log.v("debug", "[startListening]");
            recognizer.startListening(recognizerIntent);
        }
    }

    /**
     * Unlike release, stopping keeps the recognizer, so startListening can begin a new session.
     */
    public void stopListening() {

        if(recognizer != null) {
            Log.v("debug", "[stopListening]");
            recognizer.stopListening();
            recognizer.cancel();
        }
    }

    public void release() {

        if(recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
            // Nulling the field marks the recognizer as released for the null checks in
            // startListening and stopListening.
            recognizer = null;
        }
    }

    /**
     * Receives the candidate transcriptions stored under RESULTS_RECOGNITION.
     */
    public abstract void onRecognized(ArrayList<String> results);
    /**
     * Called when recognition ends with no match.
     */
    public abstract void onNoMatch();

    private RecognitionListener listener = new RecognitionListener() {
        public void onBeginningOfSpeech() {
            Log.v("debug", "onBeginningOfSpeech");
        }

        public void onBufferReceived(byte[] buffer) {
            Log.v("debug", "onBufferReceived");
        }

        public void onEndOfSpeech() {
            Log.v("debug", "onEndOfSpeech");

        } public void onError(int error) {
            Log.v("debug", "onError : " + error);
            // Only ERROR_NO_MATCH reaches a subclass; every other error code is just logged.
            if(error == SpeechRecognizer.ERROR_NO_MATCH) {
                onNoMatch();
            }
        }

        public void onEvent(int eventType, Bundle params) {
            Log.v("debug", "onEvent");
        }

        public void onPartialResults(Bundle partialResults) {
            Log.v("debug", "onPartialResults");
        }

        public void onReadyForSpeech(Bundle params) {
            Log.v("debug", "onReadyForSpeech");
        }

        public void onResults(Bundle results) {

            // The matches are logged one per line, then the same list goes to onRecognized.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for(String result : matches)
                Log.v("debug", "> " + result);

            onRecognized(matches);
        }

        public void onRmsChanged(float rmsdB) {
            Log.v("debug", "onRmsChanged");
        }
    };


}
