/*
 * Announces incoming callers aloud with text-to-speech. onCreate builds the speech engine and the
 * audio manager and keeps both in static fields that SMSReceiver also speaks through; onInit then
 * sets US English once the engine is ready. The first start registers one call-state listener, and
 * later starts return early. On each state change the listener reloads the preferences and looks
 * up the caller's contact name. Ringing queues the announcement, while answering or hanging up
 * stops any speech still playing; onDestroy unregisters the listener and shuts the engine down.
 */
package com.melveto.calleridannouncer.callernamespeaker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class Myservice extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Holds the number built by the last addSpace call, which is spoken when the caller has no
	 * contact name.
	 */
	StringBuilder result;
	/**
	 * Static so SMSReceiver can speak through the same engine; it stays null until onCreate runs.
	 */
	static TextToSpeech tts;
	String acall, bcall;

	boolean vibrate, ring, silent, toff, call;
	int value, count;
	String callerName = null;
	String callerNumber = null;
	static Boolean ttsInitFailed = false;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	static AudioManager myAudioManager; // audio manager
	PhoneStateListener callStateListener; // registered by the first start, removed at destroy

	@Override
	public IBinder onBind(Intent intent) {

		// The service is only started and never bound, so no binder is offered.
		return null;

	}

	@Override
	public void onCreate() {
		// The engine finishes starting later and reports back through onInit on this same service.
		tts = new TextToSpeech(this, this);
		super.onCreate();

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Stops a second listener from being registered when the service is started again, for
		// example by BootReceiver.
		if (callStateListener != null) {
			return;
		}

		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		callStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// The preferences are reread on every state change, so edits to the settings apply
				// to the next call without restarting the service.
				pref = PreferenceManager.getDefaultSharedPreferences(Myservice.this);
				editor = pref.edit();
				call = pref.getBoolean("call", true);
				bcall = pref.getString("beforecall", "Call from");
				acall = pref.getString("aftercall", "Thank you");
				// The list preference is stored as a string; "2" makes each loop below queue the
				// announcement twice.
				value = Integer.parseInt(pref.getString("calllist", "1"));
				ring = pref.getBoolean("ring", true);
				vibrate = pref.getBoolean("vibrate", true);
				silent = pref.getBoolean("silent", true);

				callerNumber = incomingNumber;
				// Forget the previous caller before looking up this one
				callerName = null;
				// Any failure in the lookup, including a null cursor, leaves callerName null, so
				// the spaced number is spoken instead.
				try {
					Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(incomingNumber));
					String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
					Cursor cur = getApplicationContext().getContentResolver().query(lookupUri, mPhoneNumberProjection,
							null, null, null);
					if (cur.moveToFirst()) {
						int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
						callerName = cur.getString(nameIdx);
					}
					cur.close();
				} catch (Exception e) {
					callerName = null;
				}

				if (state == TelephonyManager.CALL_STATE_RINGING) {
					try {
						addSpace(incomingNumber);
						if (call) {
							// Speech happens only when the current ringer mode's own setting is
							// on; in vibrate mode with the vibrate setting off, nothing is said.
							// QUEUE_ADD plays the repetitions one after another. With the
							// defaults, no contact name and the number 5551234, the text is "Call
							// from 55 51234  Thank you".
							if (myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && silent) {
								for (int count = 1; count <= value; count++) {
									if (callerName != null) {
										tts.speak(bcall + " " + callerName + "  " + acall, TextToSpeech.QUEUE_ADD,
												null);
									} else {
										tts.speak(bcall + " " + result + "  " + acall, TextToSpeech.QUEUE_ADD, null);
									}
								}
							} else if (myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrate) {
								for (int count = 1; count <= value; count++) {
									if (callerName != null) {
										tts.speak(bcall + " " + callerName + "  " + acall, TextToSpeech.QUEUE_ADD,
												null);
									} else {
										tts.speak(bcall + " " + result + "  " + acall, TextToSpeech.QUEUE_ADD, null);
									}
								}
							} else if (myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && ring) {
								for (int count = 1; count <= value; count++) {
									if (callerName != null) {
										tts.speak(bcall + " " + callerName + "  " + acall, TextToSpeech.QUEUE_ADD,
												null);
									} else {
										tts.speak(bcall + " " + result + "  " + acall, TextToSpeech.QUEUE_ADD, null);
									}
								}
							}

						}

					} catch (Exception e) {

					}
				}

				try {
					if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
						// Answering the call cuts off an announcement that is still playing.
						if (tts.isSpeaking()) {
							tts.stop();
						}
					}
				} catch (Exception e) {

				}

				try {
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						// Hanging up or a missed call also stops the speech, and stop drops any
						// queued repetitions too.
						if (tts.isSpeaking()) {
							tts.stop();
						}
					}
				} catch (Exception e) {

				}

			}
		};
		telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public void onDestroy() {
		// Unregisters only if onStart ever created the listener.
		if (callStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		// Don't forget to shutdown tts!
		if (tts != null) {
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			// Cleared on any successful start, even when US English is missing; that case is only
			// logged.
			ttsInitFailed = false;
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}
		} else {
			ttsInitFailed = true;
			Log.e("TTS", "Initilization Failed!");
		}
	}
	
	/**
	 * Copies s into result with a space after its second character, so "5551234" becomes "55
	 * 51234". A null s throws inside the try and leaves result empty.
	 */
	public void addSpace(String s){
		try {
		 result = new StringBuilder();
		    for (int i = 0; i < s.length(); i++)
		    {
		        result.append( s.charAt(i) );
		        if (i == 1) {
		        	result.append( " ");
				}
		    }
		} catch (Exception e) {
		}
	}
}
