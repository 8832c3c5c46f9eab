/*
 * Reads incoming SMS broadcasts and announces the sender, and optionally the text, through
 * Myservice's static speech engine and audio manager. Myservice must therefore already have been
 * created in this process. onReceive keeps the context and hands the message bundle to readSMS,
 * which joins the message parts and passes the body and sender to speakSMS. speakSMS reloads the
 * SMS preferences and resolves a contact name through getContactName, falling back to the number
 * spaced by addSpace. It speaks only when the current ringer mode's own setting allows it.
 */
package com.melveto.calleridannouncer.callernamespeaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

	/**
	 * Set by each onReceive call; speakSMS and getContactName read it, so they must run after it
	 * is set.
	 */
	private Context mcontext;
	String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String beforesms;
	String aftersms;
	Boolean silent,vibrate,ring,sms,smsbody;
	int value, count;
	/**
	 * The sender's number spaced by addSpace, spoken when no contact matches.
	 */
	StringBuilder result;
	@Override
	public void onReceive(Context context, Intent intent) {
		mcontext = context;

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(ACTION)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				readSMS(bundle);
			}
		}

	}

	// Begin Read SMS information
	public void readSMS(Bundle bundle) {
		try {
			// Each array entry holds one part's raw bytes; if the key is missing, the result is
			// null and nothing is spoken.
			Object pdu[] = (Object[]) bundle.get("pdus");// Get the SMS received
															// in format of Pdu
															// Data Unit
			if (pdu != null) {
				SmsMessage msgs[] = new SmsMessage[pdu.length];

				String mobileNoStr = null;
				// Starts empty so that concat can append each part's body in order, with no
				// separator between the parts.
				String textBodyStr = "";

				// The parts of a long message are joined in order into one body. All parts come
				// from the same sender.
				for (int i = 0; i < msgs.length; i++) {
					// Get the SMS message as array of Bytes(or PDU: Protocol
					// Data Unit)
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);

					// SMS body
					textBodyStr = textBodyStr.concat(msgs[i].getMessageBody());
					// Mobile number
					mobileNoStr = msgs[i].getOriginatingAddress().trim();
				}
				// Now read out our message to the user
				speakSMS(textBodyStr.trim(), mobileNoStr);

			}
		} catch (Exception exe) {
			// Any failure while parsing or speaking is printed, and the message is dropped.
			exe.printStackTrace();
		}
	}

	public void speakSMS(String textBodyStr, String mobileNoStr) {

		// Runs before the null check below; a null number leaves result empty, and the check then
		// skips speaking.
		addSpace(mobileNoStr);
		pref = PreferenceManager.getDefaultSharedPreferences(mcontext);
		editor = pref.edit();

		beforesms = pref.getString("beforesms", "SMS from");
		aftersms = pref.getString("aftersms", "Thank you");
		sms = pref.getBoolean("sms", true);
		smsbody = pref.getBoolean("smsbody", false);
		// Repeat count parsed from its string form; it is used only when the body is not read out.
		value = Integer.parseInt(pref.getString("smslist", "1"));
		ring = pref.getBoolean("ring", true);
		vibrate = pref.getBoolean("vibrate", true);
		silent = pref.getBoolean("silent", true);

		if (mobileNoStr != null) {

			String contactName = getContactName(mobileNoStr);
			// Messages whose trimmed body is empty are not announced.
			if (textBodyStr != null && textBodyStr.length() > 0) {

				if (sms) {

					if (Myservice.myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && silent) {
						// When the body is read out, the announcement is queued once and smslist
						// is ignored. For example, the body "Hi" from 5551234 with no matching
						// contact gives "SMS from 55 51234 message content is Hi Thank you".
						if (smsbody) {
							if (contactName == null)
								Myservice.tts.speak(beforesms + " " + result + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
							else
								Myservice.tts.speak(beforesms + " " + contactName + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
						} else {
							// Without the body, the short form is queued value times, back to
							// back.
							for (int count = 1; count <= value; count++) {
								if (contactName == null)
									Myservice.tts.speak(beforesms + " " + result + " " + aftersms, TextToSpeech.QUEUE_ADD, null);
								else
									Myservice.tts.speak(beforesms + " " + contactName + " " + aftersms, TextToSpeech.QUEUE_ADD,
											null);
							}
						}

					} else if (Myservice.myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrate) {
						// Makes the same choice as in silent mode, applied when the phone is
						// vibrating and the vibrate setting is on.
						if (smsbody) {
							if (contactName == null)
								Myservice.tts.speak(beforesms + " " + result + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
							else
								Myservice.tts.speak(beforesms + " " + contactName + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
						} else {
							for (int count = 1; count <= value; count++) {
								if (contactName == null)
									Myservice.tts.speak(beforesms + " " + result + " " + aftersms, TextToSpeech.QUEUE_ADD, null);
								else
									Myservice.tts.speak(beforesms + " " + contactName + " " + aftersms, TextToSpeech.QUEUE_ADD,
											null);
							}
						}
					} else if (Myservice.myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && ring) {
						// Makes the same choice again for normal ringer mode when the ring setting
						// is on.
						if (smsbody) {
							if (contactName == null)
								Myservice.tts.speak(beforesms + " " + result + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
							else
								Myservice.tts.speak(beforesms + " " + contactName + " message content is " + textBodyStr + " "
										+ aftersms, TextToSpeech.QUEUE_ADD, null);
						} else {
							for (int count = 1; count <= value; count++) {
								if (contactName == null)
									Myservice.tts.speak(beforesms + " " + result + " " + aftersms, TextToSpeech.QUEUE_ADD, null);
								else
									Myservice.tts.speak(beforesms + " " + contactName + " " + aftersms, TextToSpeech.QUEUE_ADD,
											null);
							}
						}
					}
				}

			}

		}
	}

	// GetContactName Through Phone Number
	public String getContactName(String mobileno) {
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileno));
		Cursor cr = mcontext.getContentResolver().query(lookupUri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		String displayName = null;
		// Takes the display name of the first matching contact; with no match, null is returned.
		if (cr.getCount() > 0) {
			cr.moveToFirst();
			int nameIdx = cr.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			displayName = cr.getString(nameIdx);
		}
		cr.close();

		return displayName;
	}

	/**
	 * Uses the same spacing rule as Myservice.addSpace: one space after the second character, with
	 * an empty result for a null number.
	 */
	public void addSpace(String s) {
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
