/*
 * Settings screen that shows the SMS announcement preferences from sms_preferncesettings, stored
 * in the default shared preferences that SMSReceiver reads.
 */
package com.melveto.calleridannouncer.callernamespeaker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Sms extends PreferenceActivity {

	AdView adView;
	private InterstitialAd interstitial;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			
			// A failure while inflating the preferences is swallowed, which leaves the screen
			// empty instead of closing it.
			addPreferencesFromResource(R.xml.sms_preferncesettings);

		} catch (Exception e) {
		}

	}
}
