/*
 * Stand-in for LicenseChecker of the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing), which no package registry serves.
 * It holds only what the app calls (UsageTracker.resetLicensing). It never checks or grants a licence.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {

	// Releases the checker; this stand-in holds nothing to release.
	public synchronized void onDestroy() {
	}
}
