/*
 * Stand-in for LicenseCheckerCallback of the Google Play Licensing library (LVL), which no package
 * registry serves. The app only keeps a reference of this type; no licence is ever granted.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
}
