/*
 * Hosts an Android SpeechRecognizer inside the Unity player activity and forwards its callbacks to
 * a Unity game object with UnitySendMessage, using the object name held in objectname.
 * TestPlugin's static methods reach this activity through UnityPlayer.currentActivity.
 * PrepareRecording builds the shared recognition intent via OnStartRecording, and the start, stop,
 * cancel and restart methods then post recognizer calls to the UI thread. The recognizer is
 * created in onCreate and released in onDestroy. Results from the separate system prompt opened by
 * TestPlugin.promptSpeechInput come back through onActivityResult.
 */
package com.plugin.speech.pluginlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class ActivityClass extends UnityPlayerActivity 
{
	/**
	 * Names the Unity game object that receives every message from this class. It is read at each
	 * send, so a change made by TestPlugin.setReturnObject applies from the next message on.
	 */
	public static String objectname = "Main Camera";	
	/**
	 * Copied into EXTRA_MAX_RESULTS only when OnStartRecording builds the intent.
	 * TestPlugin.setMaxResults keeps it equal to gMaxResults.
	 */
	public static int maxResults = 3;
	public static boolean _processingSpeech = true;
	/**
	 * Created in onCreate and destroyed in onDestroy. Every start, stop and cancel call on it is
	 * posted to the UI thread.
	 */
	private SpeechRecognizer speech;
    /**
     * Built by OnStartRecording and reused unchanged by each DostartListening and
     * DorestartListening call until OnStartRecording runs again.
     */
    private Intent intent;
    
    /**
     * Each callback is forwarded as a Unity message named after it. The three speech-phase
     * callbacks each send all three phase messages, with "!!!" in the message for the phase that
     * fired and an empty string in the other two, so the receiver can treat the payload as a flag
     * for the current phase.
     */
    RecognitionListener recognitionListener = new RecognitionListener() {

        @Override
        public void onBeginningOfSpeech() {
            UnityPlayer.UnitySendMessage(objectname, "onReadyForSpeech",  "");
            UnityPlayer.UnitySendMessage(objectname, "onEndOfSpeech",  "");
            UnityPlayer.UnitySendMessage(objectname, "onBeginningOfSpeech",  "!!!");
            _processingSpeech = true;
        }

        @Override
        public void onEndOfSpeech() {
            UnityPlayer.UnitySendMessage(objectname, "onReadyForSpeech",  "");
            UnityPlayer.UnitySendMessage(objectname, "onEndOfSpeech",  "!!!");
            UnityPlayer.UnitySendMessage(objectname, "onBeginningOfSpeech",  "");            
        }

        @Override
        public void onError(int error) {
            // Only the nine listed codes are forwarded, each as its constant's name. Any other
            // code matches no case and sends nothing.
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_NETWORK_TIMEOUT");
            		break;
                case SpeechRecognizer.ERROR_NETWORK:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_NETWORK");
                	break;
                case SpeechRecognizer.ERROR_AUDIO:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_AUDIO");
                	break;
                case SpeechRecognizer.ERROR_SERVER:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_SERVER");
                	break;
                case SpeechRecognizer.ERROR_CLIENT:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_CLIENT");
                	break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_SPEECH_TIMEOUT");
                	break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_NO_MATCH");
                	break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_RECOGNIZER_BUSY");
                	break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                	UnityPlayer.UnitySendMessage(objectname, "onError",  "ERROR_INSUFFICIENT_PERMISSIONS");
                	break;
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        	UnityPlayer.UnitySendMessage(objectname, "onEvent",  "!!!");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        	// Only the first candidate is forwarded. OnStartRecording sets EXTRA_PARTIAL_RESULTS,
        	// so this may fire several times while the user speaks. A null or empty list sends
        	// nothing.
        	ArrayList<String> matches = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty())
                UnityPlayer.UnitySendMessage(objectname, "onPartialResults",  matches.get(0));
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        	UnityPlayer.UnitySendMessage(objectname, "onReadyForSpeech",  "!!!");
        	UnityPlayer.UnitySendMessage(objectname, "onEndOfSpeech",  "");
            UnityPlayer.UnitySendMessage(objectname, "onBeginningOfSpeech",  "");            
        }

        @Override
        public void onResults(Bundle results) {
        	// Only the recognizer's top entry reaches Unity, and a null or empty list sends
        	// nothing.
        	ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        	if (matches != null && !matches.isEmpty())
        		UnityPlayer.UnitySendMessage(objectname, "onResults",  matches.get(0));
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        	// The level is appended after "!!! ", so an rmsdB of 2.5 sends "!!! 2.5".
        	UnityPlayer.UnitySendMessage(objectname, "onRmsChanged",  "!!! "+rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        	// Only the buffer length is sent, with no space, so a 320-byte buffer sends "!!!320".
        	UnityPlayer.UnitySendMessage(objectname, "onBufferReceived",  "!!!"+buffer.length);
        }

    };

    
    @Override
    public void onStop() {
        super.onStop();
        UnityPlayer.UnitySendMessage(objectname, "onMessage",  "onStop");
    }
    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Created during onCreate on the main thread. The later recognizer calls are posted
	        // back to that thread with runOnUiThread.
	        speech = SpeechRecognizer.createSpeechRecognizer(this);
	        speech.setRecognitionListener(recognitionListener);
	    }
	
	    @Override
	    public void onDestroy() {
	        // Guards against a recognizer that was never created. The recognizer is released
	        // before the activity's own teardown runs.
	        if (speech != null) 
	        {
	            speech.destroy();
	        }	        
	        super.onDestroy();
	    }
    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        
	        // The request code is not checked, so any OK result carrying EXTRA_RESULTS is read as
	        // speech results from TestPlugin.promptSpeechInput.
	        if (resultCode == RESULT_OK && intent != null) {
	            ArrayList<String> text = intent.getStringArrayListExtra(
	                    RecognizerIntent.EXTRA_RESULTS);
	            
	            // Only the top match is sent, prefixed with "!!!", so a first result of "hello"
	            // sends "!!!hello".
	            if (text != null && !text.isEmpty())
	                UnityPlayer.UnitySendMessage(objectname, "onActivityResult",  "!!!" + text.get(0));
	        }
	    }
    /**
     * Must run before DostartListening or DorestartListening, because those pass this intent
     * unchanged. It reads the language and timing values from TestPlugin at call time, so a later
     * TestPlugin setter takes effect only after another call.
     */
    public void OnStartRecording() 
    {    	
    	intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, TestPlugin.languageSpeech);
    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, TestPlugin.languageSpeech);
        // Each timing extra is added only when its TestPlugin value is positive, so 0 leaves the
        // recognizer's default in place. For example, a c_CSLM of 1500 adds 1500L. The cast to
        // long matches the long type these extras are read as.
        if (TestPlugin.c_MLM > 0)
            intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", (long) TestPlugin.c_MLM);
        if (TestPlugin.c_CSLM > 0)
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", (long) TestPlugin.c_CSLM);
        if (TestPlugin.c_PCSLM > 0)
            intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", (long) TestPlugin.c_PCSLM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);                 
    }
    
    public void DoCancel()
    {
    	this.runOnUiThread(new Runnable() {
            public void run() 
            {            	
            	speech.cancel();
            }
        });
    }
    
    public void DostartListening()
    {
    	// The Runnable runs later on the UI thread, so the onMessage below can reach Unity before
    	// startListening has actually run.
    	this.runOnUiThread(new Runnable() {
            public void run() 
            {            	
            	speech.startListening(intent);
            }
        });
    	UnityPlayer.UnitySendMessage(objectname, "onMessage",  "DostartListening");
    }
    
    public void DorestartListening()
    {
    	// The cancel comes first, so any running session is dropped before the same intent starts
    	// a new one. The Unity message reuses the DostartListening text.
    	this.runOnUiThread(new Runnable() {
            public void run() 
            {
            	speech.cancel();
            	speech.startListening(intent);
            }
        });
    	UnityPlayer.UnitySendMessage(objectname, "onMessage",  "DostartListening");
    }
    
    public void DostopListening()
    {
    	// Unlike DoCancel, stopListening ends audio capture but still lets results arrive for the
    	// speech already heard.
    	this.runOnUiThread(new Runnable() {
            public void run() 
            {
            	speech.stopListening();                
            }
        });
    }
}
