/*
 * Wraps Android text-to-speech: init must run first, the language is set once the engine calls
 * back, speak queues text behind earlier utterances, and release shuts the engine down.
 */
package com.velderex.cloud.gps.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class SpeechHandle {
	private static final String TAG = "SpeechHandle";
	private TextToSpeech speak = null;

	public void init(final Context context) {
		speak = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				Log.i(TAG, "TextToSpeech.onInit");
				// Runs for any reported status, including failure.
				speak.setLanguage(Locale.CHINESE);
			}
		});
	}
	
	public void speak(String text) {
		speak.speak(text, TextToSpeech.QUEUE_ADD, null);
	}

	public void release() {
		if (speak != null) {
			speak.shutdown();
		}
	}
}
