/*
 * Robolectric tests that drive Myservice with shadowed telephony, audio and SMS broadcasts, then
 * read what its static TextToSpeech engine was asked to say. Before each test, startService
 * registers the fake Contacts provider and starts a fresh service. The helpers ring, ringerMode
 * and receiveSms raise the events. Tests change settings in the default shared preferences with
 * commit before the event they affect, and compare spoken(), a list that grows across a test.
 */
package com.melveto.calleridannouncer.callernamespeaker;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallerNameSpeakerTest {

	// SMS-DELIVER PDUs up to the user data: from 5551234 (a contact) and from 5559876 (unknown).
	static final String ALICE = "00040781551532F4000062216180150000";
	static final String STRANGER = "00040781559578F6000062216180150000";
	// User data: "Hello" in the GSM 7-bit alphabet, and an empty body.
	static final String HELLO = "05C8329BFD06", EMPTY = "00";
	// A long message from 5551234 in two UCS-2 parts, "Hi " and "Bob".
	static final String LONG = "00440781551532F4000862216180150000";
	static final String PART1 = "0C050003010201004800690020", PART2 = "0C0500030102020042006F0062";

	/** The phone's contacts: only 5551234 is known. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The single value in each row fits only a one-column projection; MatrixCursor.addRow
			// throws if the column count differs.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the last path segment is matched, so any lookup URI that ends in this number
			// finds Alice.
			if (uri.getLastPathSegment().equals("5551234")) {
				cursor.addRow(new Object[] { "Alice Smith" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty and unset
	 * keys keep their defaults.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	ServiceController<Myservice> service;

	@Before
	public void startService() {
		// Registered before the service is built, so its contact lookups reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		service = Robolectric.buildService(Myservice.class).create().startCommand(0, 1);
	}

	List<String> spoken() {
		// The list keeps every utterance of the engine, so later checks count from earlier ones.
		return shadowOf(Myservice.tts).getSpokenTextList();
	}

	void ring(String number) {
		// Ringing with a number, then idle, makes one whole call that the service's phone-state
		// listener sees.
		TelephonyManager telephony = service.get().getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(CALL_STATE_RINGING, number);
		shadowOf(telephony).setCallState(CALL_STATE_IDLE);
	}

	void ringerMode(int mode) {
		service.get().getSystemService(AudioManager.class).setRingerMode(mode);
	}

	void receiveSms(String... pdus) {
		// The format extra makes the PDUs parse as GSM messages.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
		// With no arguments the pdus extra is left out entirely, to test that case.
		if (pdus.length > 0) {
			Object[] bytes = new Object[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				bytes[i] = HexFormat.of().parseHex(pdus[i]);
			}
			intent.putExtra("pdus", bytes);
		}
		app.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so it must run before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootBroadcastStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot receiver must start Myservice; the shadow application records the start intent.
		assertEquals(Myservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void engineInitSetsUsEnglishOrFlagsFailure() {
		// The captured listener is called directly, so the flag can be seen flipping both ways.
		TextToSpeech.OnInitListener init = shadowOf(Myservice.tts).getOnInitListener();
		init.onInit(TextToSpeech.ERROR);
		assertTrue(Myservice.ttsInitFailed);
		init.onInit(TextToSpeech.SUCCESS);
		assertFalse(Myservice.ttsInitFailed);
		assertEquals(Locale.US, shadowOf(Myservice.tts).getCurrentLanguage());
	}

	@Test
	public void ringingSpeaksContactNameOrSpacedNumber() {
		// A second start command must still give exactly one announcement per ring.
		service.startCommand(0, 2);
		ring("5551234");
		ring("5559876");
		// With no settings the call text defaults to "Call from" and "Thank you", as the strings
		// show.
		assertEquals(asList("Call from Alice Smith  Thank you", "Call from 55 59876  Thank you"), spoken());
	}

	@Test
	public void callTextAndRepeatsAreReadAtEachCall() {
		// calllist is stored as the string "2", and one ring is then spoken twice.
		pref.edit().putString("beforecall", "Ringing").putString("aftercall", "Pick up").putString("calllist", "2").commit();
		ring("5551234");
		assertEquals(nCopies(2, "Ringing Alice Smith  Pick up"), spoken());
	}

	@Test
	public void callSwitchesSilenceTheAnnouncement() {
		pref.edit().putBoolean("call", false).commit();
		ring("5551234");
		assertEquals(0, spoken().size());

		pref.edit().putBoolean("call", true).putBoolean("silent", false).commit();
		// With silent false, a silent ringer stops the announcement, but vibrate mode does not
		// (the count rises from 0 to 1).
		ringerMode(AudioManager.RINGER_MODE_SILENT);
		ring("5551234");
		assertEquals(0, spoken().size());
		ringerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring("5551234");
		assertEquals(1, spoken().size());
	}

	@Test
	public void smsSpeaksSenderRepeatedOrBodyOnce() {
		pref.edit().putString("smslist", "2").commit();
		receiveSms(STRANGER + HELLO);
		// smslist "2" repeats the sender-only announcement.
		assertEquals(nCopies(2, "SMS from 55 59876 Thank you"), spoken());

		pref.edit().putBoolean("smsbody", true).commit();
		receiveSms(ALICE + HELLO);
		assertEquals("SMS from Alice Smith message content is Hello Thank you", spoken().get(2));
		// With smsbody on, the message is read once, so the count goes from 2 to 3 and not 4.
		assertEquals(3, spoken().size());

		// Both parts arrive in one broadcast and are read as the single text "Hi Bob".
		receiveSms(LONG + PART1, LONG + PART2);
		assertEquals("SMS from Alice Smith message content is Hi Bob Thank you", spoken().get(3));
	}

	@Test
	public void smsIsSilentWithoutBodyPdusSwitchOrRingerSwitch() {
		receiveSms(ALICE + EMPTY);
		receiveSms();
		pref.edit().putBoolean("sms", false).commit();
		receiveSms(ALICE + HELLO);
		pref.edit().putBoolean("sms", true).putBoolean("ring", false).commit();
		receiveSms(ALICE + HELLO);
		// Each of the four events would speak alone, so zero proves that each one is silenced.
		assertEquals(0, spoken().size());
	}

	@Test
	public void settingsScreenSetsTheNextSmsAnnouncement() {
		PreferenceScreen screen = Robolectric.buildActivity(Sms.class).setup().get().getPreferenceScreen();
		assertEquals(5, screen.getPreferenceCount());
		for (String key : asList("sms", "smsbody", "beforesms", "aftersms", "smslist")) {
			assertNotNull(key, screen.findPreference(key));
		}
		((EditTextPreference) screen.findPreference("beforesms")).setText("Text from");
		receiveSms(ALICE + HELLO);
		assertEquals(asList("Text from Alice Smith Thank you"), spoken());
	}

	@Test
	public void stoppingServiceShutsEngineDown() {
		service.destroy();
		assertTrue(shadowOf(Myservice.tts).isShutdown());
		// startService builds a new service, which must announce again after the first was
		// destroyed.
		startService();
		ring("5551234");
		assertEquals(1, spoken().size());
	}
}
