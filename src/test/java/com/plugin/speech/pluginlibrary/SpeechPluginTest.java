/*
 * Tests the plug-in under Robolectric. Each test drives TestPlugin's static calls and fires speech
 * callbacks through ShadowSpeechRecognizer or straight on the activity's recognitionListener. It
 * then compares UnityPlayer.messages with the exact list Unity should receive. That list is static
 * and shared by all tests, so launch empties it first, and some tests empty it again after calls
 * whose messages they do not check.
 */
package com.plugin.speech.pluginlibrary;

import static com.plugin.speech.pluginlibrary.UnityHostExample.heard;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** Each job as Unity and Android join them: the activity launched, TestPlugin called, the recognizer's callbacks fired. */
@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {

	/**
	 * Kept so a test can take the activity through later lifecycle steps, as the last test does.
	 */
	private ActivityController<ActivityClass> controller;
	private ActivityClass activity;

	@Before
	public void launch() {
		// Static, so without this a test would also see the messages of every test run before it.
		UnityPlayer.messages.clear();
		// setup() takes the activity through create, start and resume before each test body.
		controller = Robolectric.buildActivity(ActivityClass.class).setup();
		activity = controller.get();
		// Every expected message begins "U.", the GameObject name given here.
		TestPlugin.setReturnObject("U");
	}

	/**
	 * The shadow of the SpeechRecognizer created most recently; its last intent is the one passed
	 * to startListening.
	 */
	private static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	@Test
	public void listenerRecordingStartsWithTheSettings() {
		TestPlugin.setLanguage("de_DE");
		TestPlugin.setMaxResults(5);
		TestPlugin.set_MLM(700);
		// Zero is expected to leave its extra out entirely, as the hasExtra check below shows,
		// while 700 and 900 arrive as long extras.
		TestPlugin.set_CSLM(0);
		TestPlugin.set_PCSLM(900);
		TestPlugin.PrepareRecording();
		TestPlugin.StartRecording();

		Intent listening = recognizer().getLastRecognizerIntent();
		assertEquals("de_DE", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(5, listening.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		assertEquals(700L, listening.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
		assertFalse(listening.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS));
		assertEquals(900L, listening.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
		// Each call is expected to report itself, with DostartListening coming between the prepare
		// and start messages.
		assertEquals(asList("U.onMessage(PrepareRecording)", "U.onMessage(DostartListening)", "U.onMessage(StartRecording)"),
				UnityPlayer.messages);
	}

	@Test
	public void recognizerCallbacksAreForwarded() {
		TestPlugin.PrepareRecording();
		TestPlugin.StartRecording();
		UnityPlayer.messages.clear();
		recognizer().triggerOnReadyForSpeech(new Bundle());
		activity.recognitionListener.onBeginningOfSpeech();
		recognizer().triggerOnEndOfSpeech();
		recognizer().triggerOnPartialResults(heard());
		recognizer().triggerOnPartialResults(new Bundle());
		recognizer().triggerOnPartialResults(heard("left", "loft"));
		recognizer().triggerOnResults(heard());
		recognizer().triggerOnResults(heard("left door", "loft door"));
		recognizer().triggerOnRmsChanged(4.5f);
		activity.recognitionListener.onBufferReceived(new byte[320]);
		activity.recognitionListener.onEvent(1, new Bundle());

		// Ready, beginning and end each send all three phase messages, with !!! on the one that
		// fired. Results with an empty list or no list send nothing, and otherwise only the first
		// text, so ["left","loft"] gives left. 4.5 gives "!!! 4.5", and the 320-byte buffer gives
		// its length.
		assertEquals(asList(
				"U.onReadyForSpeech(!!!)", "U.onEndOfSpeech()", "U.onBeginningOfSpeech()",
				"U.onReadyForSpeech()", "U.onEndOfSpeech()", "U.onBeginningOfSpeech(!!!)",
				"U.onReadyForSpeech()", "U.onEndOfSpeech(!!!)", "U.onBeginningOfSpeech()",
				"U.onPartialResults(left)", "U.onResults(left door)", "U.onRmsChanged(!!! 4.5)",
				"U.onBufferReceived(!!!320)", "U.onEvent(!!!)"), UnityPlayer.messages);
	}

	@Test
	public void errorsSendTheirNamesAndUnlistedCodesNothing() throws Exception {
		for (String name : asList("ERROR_NETWORK_TIMEOUT", "ERROR_NETWORK", "ERROR_AUDIO", "ERROR_SERVER", "ERROR_CLIENT",
				"ERROR_SPEECH_TIMEOUT", "ERROR_NO_MATCH", "ERROR_RECOGNIZER_BUSY", "ERROR_INSUFFICIENT_PERMISSIONS")) {
			UnityPlayer.messages.clear();
			// Each code is read from SpeechRecognizer by reflection, so the message must carry the
			// name of the constant with that value.
			activity.recognitionListener.onError(SpeechRecognizer.class.getField(name).getInt(null));
			assertEquals(asList("U.onError(" + name + ")"), UnityPlayer.messages);
		}
		UnityPlayer.messages.clear();
		// A code outside the list above is expected to send no message at all.
		activity.recognitionListener.onError(SpeechRecognizer.ERROR_TOO_MANY_REQUESTS);
		assertEquals(Collections.emptyList(), UnityPlayer.messages);
	}

	@Test
	public void stopCancelAndRestartSendTheirMessagesAndRestartListensAgain() {
		TestPlugin.PrepareRecording();
		UnityPlayer.messages.clear();
		TestPlugin.StopRecording();
		TestPlugin.CancelRecording();
		TestPlugin.RestartRecording();

		// Restart, like start, is expected to send DostartListening before its own message; the
		// check below reads the intent it listened with.
		assertEquals(asList("U.onMessage(StopRecording)", "U.onMessage(CancelRecording)",
				"U.onMessage(DostartListening)", "U.onMessage(RestartRecording)"), UnityPlayer.messages);
		assertTrue(recognizer().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
	}

	@Test
	public void promptSpeechInputOpensTheDialogAndForwardsItsOkResult() throws Exception {
		Field languageNotSet = TestPlugin.class.getDeclaredField("languageNotSet");
		languageNotSet.setAccessible(true);
		// Forcing the private static flag makes the dialog use the default locale; after
		// setLanguage it is expected to use fr_FR.
		languageNotSet.setBoolean(null, true);
		TestPlugin.setMaxResults(2);
		TestPlugin.changeQuestion("Which door?");
		TestPlugin.promptSpeechInput();
		// Each call pops the next started intent in order, so the call below reads the second
		// dialog.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(Locale.getDefault().toString(), dialog.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(2, dialog.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals("Which door?", dialog.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		TestPlugin.setLanguage("fr_FR");
		TestPlugin.promptSpeechInput();
		assertEquals("fr_FR", shadowOf(activity).getNextStartedActivity().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(asList("left door", "loft door")));
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, data);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, data);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent());
		// Only the OK result carrying a results list is forwarded, and only its first text; a
		// cancelled result or an OK without results sends nothing.
		assertEquals(asList("U.onActivityResult(!!!left door)"), UnityPlayer.messages);
	}

	@Test
	public void stoppingSendsOnStopAndDestroyingReleasesTheRecognizer() {
		SpeechRecognizer speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		controller.pause().stop();
		assertEquals(asList("U.onMessage(onStop)"), UnityPlayer.messages);
		controller.destroy();
		assertTrue(shadowOf(speech).isDestroyed());
	}
}
