/*
 * Starts Myservice whenever this receiver gets any broadcast, without checking the intent's
 * action, so that the call listener gets registered.
 */
package com.melveto.calleridannouncer.callernamespeaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent service = new Intent(context, Myservice.class);
		context.startService(service);
	}
}
