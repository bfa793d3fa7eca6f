/*
 * Static entry points, called from Unity, that hold the speech settings and drive recognition in
 * two ways. promptSpeechInput launches the system recognition prompt. PrepareRecording and the
 * Start, Stop, Cancel and Restart methods cast the current Unity activity to ActivityClass and
 * control its in-app recognizer. The setters store values in static fields that ActivityClass
 * reads only while OnStartRecording builds its intent, so PrepareRecording has to run again after
 * a setter change. Each control method then sends its own name to the Unity object as an
 * onMessage.
 */
package com.plugin.speech.pluginlibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class TestPlugin {

	protected static int RESULT_SPEECH = 1;
	protected static String languageSpeech = "ru_RU";
	private static String gQuestion = "Hello, How can I help you?";
	private static int gMaxResults = 3;
	/**
	 * Cleared by setLanguage. While it is true, promptSpeechInput requests the device locale,
	 * whereas ActivityClass always uses languageSpeech.
	 */
	private static boolean languageNotSet = true;
	
	/**
	 * Timings in milliseconds for ActivityClass.OnStartRecording. A value of 0 leaves that extra
	 * out of the intent.
	 */
	protected static int c_MLM = 0;
	protected static int c_CSLM = 0;
	protected static int c_PCSLM = 0;
	
	public static void setReturnObject(String goName) {
		ActivityClass.objectname = goName;
	}
	
	public static void changeQuestion(String Qtext) {
		gQuestion = Qtext;
	}
	
	public static void set_MLM(int value) {
		c_MLM = value;
	}
	
	public static void set_CSLM(int value) {
		c_CSLM = value;
	}
	
	public static void set_PCSLM(int value) {
		c_PCSLM = value;
	}
	
	public static void setLanguage(String value)
	{
		languageNotSet = false;
		languageSpeech = value;
	}
	
	/**
	 * Sets both copies, so the prompt and the in-app recognizer ask for the same number of
	 * candidates.
	 */
	public static void setMaxResults(int value)
	{
		gMaxResults = value;		
		ActivityClass.maxResults = value;
	}
	
	public static String getMessage() {		
		return "Hello World!";
	}

	public static void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    // For example, with no setLanguage call and a device locale of en_US, EXTRA_LANGUAGE is
	    // "en_US" while both preference extras still carry the default "ru_RU".
	    if(languageNotSet)
	    {	
	    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
	    }
	    else{
	    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageSpeech);	    	
	    }
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageSpeech);
	    intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, languageSpeech);
	    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, gMaxResults);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, gQuestion);
	    // The prompt uses these fixed timings, while c_MLM, c_CSLM and c_PCSLM apply only to the
	    // in-app recognizer.
	    intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 5000L);
	    intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);
	    intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);    
	    
	    // The result arrives later in ActivityClass.onActivityResult. If no activity handles the
	    // action, Unity receives an onError instead.
	    try {
			UnityPlayer.currentActivity.startActivityForResult(intent, RESULT_SPEECH);
	    } catch (ActivityNotFoundException a) {
	    	// no speech recognition activity available
	    	UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onError",  "ActivityNotFoundException");
	    }		
	}
	/**
	 * The cast requires the running Unity activity to be an ActivityClass.
	 */
	public static void PrepareRecording()
	{
		((ActivityClass)UnityPlayer.currentActivity).OnStartRecording();
		UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onMessage",  "PrepareRecording");
	}
	public static void StartRecording()
	{
		((ActivityClass)UnityPlayer.currentActivity).DostartListening();
		UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onMessage",  "StartRecording");
	}
	public static void StopRecording()
	{
		((ActivityClass)UnityPlayer.currentActivity).DostopListening();
		UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onMessage",  "StopRecording");
	}
	public static void CancelRecording()
	{
		((ActivityClass)UnityPlayer.currentActivity).DoCancel();
		UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onMessage",  "CancelRecording");
	}
	public static void RestartRecording()
	{		
		((ActivityClass)UnityPlayer.currentActivity).DorestartListening();
		UnityPlayer.UnitySendMessage(ActivityClass.objectname, "onMessage",  "RestartRecording");
	}
}
