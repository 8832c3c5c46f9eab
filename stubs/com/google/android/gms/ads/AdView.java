// Stand-in for the ad SDK's AdView, which is not served here: Sms only declares a field of it.
package com.google.android.gms.ads;

/**
 * Empty here, unlike the SDK's AdView, a view showing banner ads.
 */
public class AdView {
}
