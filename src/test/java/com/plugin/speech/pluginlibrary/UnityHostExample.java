/*
 * Runs one scripted session end to end. Recording is prepared and started, then each phrase goes
 * through ready, beginning, a partial result of its first word, end and final results. An empty
 * phrase gets ERROR_NO_MATCH instead. Recording then stops, and the recognizer dialog returns the
 * last phrase. heard builds the results Bundle that this class and SpeechPluginTest both hand to
 * the shadow.
 */
package com.plugin.speech.pluginlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: plays the host's part. Android launches the activity, a Unity script calls the
 * plug-in, and Robolectric's ShadowSpeechRecognizer stands in for the speech service, hearing each
 * phrase of -Dphrases= (comma-separated; an empty one is heard as nothing). Every message the
 * GameObject receives is printed by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ActivityClass activity = Robolectric.buildActivity(ActivityClass.class).setup().get();
		// The -1 limit keeps trailing empty strings, so -Dphrases=open, gives two phrases, the
		// second heard as nothing.
		String[] phrases = System.getProperty("phrases", "open the door").split(",", -1);
		// An empty value means setLanguage is never called.
		String language = System.getProperty("language", "");

		System.out.println(TestPlugin.getMessage());
		TestPlugin.setReturnObject("SpeechReceiver");
		if (!language.isEmpty())
			TestPlugin.setLanguage(language);
		TestPlugin.PrepareRecording();
		TestPlugin.StartRecording();
		ShadowSpeechRecognizer service = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		for (String phrase : phrases) {
			service.triggerOnReadyForSpeech(new Bundle());
			activity.recognitionListener.onBeginningOfSpeech();
			if (phrase.isEmpty()) {
				service.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
				continue;
			}
			// For "open the door" the partial result is just "open".
			service.triggerOnPartialResults(heard(phrase.split(" ")[0]));
			service.triggerOnEndOfSpeech();
			service.triggerOnResults(heard(phrase));
		}
		TestPlugin.StopRecording();

		// The recognizer dialog hears the last phrase.
		TestPlugin.promptSpeechInput();
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		String last = phrases[phrases.length - 1];
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(last)));
		// An empty last phrase answers the dialog with RESULT_CANCELED instead of a result.
		shadowOf(activity).receiveResult(dialog, last.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	static Bundle heard(String... texts) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
		return results;
	}
}
