/*
 * Shows the upsell dialogs of the Vfree build and keeps its trip-destination counter. Each notice
 * or limit dialog has an OK button that only closes it and a neutral button that opens
 * showAdditionalFeatures. That dialog's own neutral button opens showFullVersionChoice, and
 * picking one of its three entries passes the list index to openFullVersionStore, which opens the
 * store page of the matching package. A counter in default shared preferences under
 * "vFreeTripDestNr" is raised by addTripDestinations, read by getTripDestCount and zeroed by
 * resetTripDestCount, while resetCompassCalls zeroes "vFreeCompassCalls". All methods are static
 * and take a Context; the dialog methods need one able to show an AlertDialog.
 */
package com.aw.ldlog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.aw.ldlogFree.R;

// dialogs of Vfree version 
public final class FreeVersionDialogs {

  /**
   * Probes three package ids in turn and returns true at the first one the PackageManager knows.
   * NameNotFoundException means that package is absent and moves on to the next probe, so false is
   * returned only when none of the three is found. These are the same three ids that
   * openFullVersionStore opens in the store.
   */
  public static boolean isAnyAppInstalled(Context context) {
    try {
      context.getPackageManager().getApplicationInfo("com.aw.ldlog", 0);
      return true;
    } catch (PackageManager.NameNotFoundException ex1) {
    }
    try {
      context.getPackageManager().getApplicationInfo("com.aw.geolog", 0);
      return true;
    } catch (PackageManager.NameNotFoundException ex2) {
    }
    try {
      context.getPackageManager().getApplicationInfo("com.aw.saillog", 0);
      return true;
    } catch (PackageManager.NameNotFoundException ex3) {
    }
    return false;
  }

  /**
   * number of trip destinations counted in the free version
   */
  public static int getTripDestCount(Context context) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    // The default 0 makes a fresh install, or a counter never written, read as no destinations
    // counted.
    return prefs.getInt("vFreeTripDestNr", 0);
  }

  /**
   * commit() writes synchronously, so the zeroed compass counter is stored before the method
   * returns.
   */
  public static void resetCompassCalls(Context context) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("vFreeCompassCalls", 0);
    editor.commit();
  }

  /**
   * Sets the counter that addTripDestinations adds to back to 0; the next add then starts from its
   * argument alone.
   */
  public static void resetTripDestCount(Context context) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("vFreeTripDestNr", 0);
    editor.commit();
  }

  /**
   * The order of items must match the index mapping in openFullVersionStore (0 first, 1 second, 2
   * third). Reordering the list without changing that method sends the user to the wrong store
   * page.
   */
  private static void showFullVersionChoice(final Context context) {
    CharSequence[] items = {
        context.getString(R.string.Vfull_upgrade_version_full),
        context.getString(R.string.Vfull_upgrade_version_geo),
        context.getString(R.string.Vfull_upgrade_version_sail) };
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder
        .setTitle(R.string.Vfull_upgrade_version_title)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument contains the index position
            // of the selected item
            FreeVersionDialogs.openFullVersionStore(which, context);
            dialog.dismiss();
          }
        });
    builder.show();
  }

  /**
   * Every more-info button leads here. OK has a null listener, so it only closes the dialog, while
   * the neutral button opens the upgrade choice list.
   */
  public static void showAdditionalFeatures(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_Vfree_Additional_Features);
    builder.setMessage(R.string.D_M_Vfree_Additional_Features);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Get_Full_Version,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showFullVersionChoice(context);
          }
        });
    builder.show();
  }

  /**
   * Unlike the limit notices this dialog has three buttons: OK closes it, the neutral button opens
   * the feature list, and the negative button goes straight to the upgrade choice without passing
   * through the feature list.
   */
  public static void showEnableAllSettings(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_Vfree_enable_all_settings);
    builder.setMessage(R.string.D_M_Vfree_enable_all_settings);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.setNegativeButton(R.string.Get_Full_Version,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showFullVersionChoice(context);
          }
        });
    builder.show();
  }

  /**
   * Same OK and more-info pair as the other notices. It builds with create() and then calls
   * show(), which has the same effect as builder.show() used elsewhere.
   */
  public static void showRoutesExceeded(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_Vfree_No_of_routes_exceeded);
    builder.setMessage(R.string.D_M_Vfree_No_of_routes_exceeded);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Generic notice for a feature missing from the Vfree build; callers with a more specific case
   * use one of the dialogs below instead.
   */
  public static void showNotAvailableInFree(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_not_available_in_Vfree);
    builder.setMessage(R.string.D_M_not_available_in_Vfree);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  public static void showTripSavingNotAvailable(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_Vfree_trip_saving_not_available);
    builder.setMessage(R.string.D_M_Vfree_trip_saving_not_available);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  /**
   * Reuses the title of showNotAvailableInFree and only swaps in a message for loading a trip.
   */
  public static void showNotAvailableLoadTrip(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_not_available_in_Vfree);
    builder.setMessage(R.string.D_M_not_available_in_Vfree_load_trip);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  /**
   * The compass, destinations, images and tracking limit dialogs all share this layout. They only
   * inform the user and leave every counter untouched, so the caller decides when a limit is
   * reached and resets counts separately.
   */
  public static void showCompassLimitReached(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_vFreeDemoCompassLimitReached);
    builder.setMessage(R.string.D_M_vFreeDemoCompassLimitReached);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  public static void showDestinationsLimitReached(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_vFreeDemoDestinationsLimitReached);
    builder.setMessage(R.string.D_M_vFreeDemoDestinationsLimitReached);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  public static void showImagesLimitReached(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_vFreeDemoImagesLimitReached);
    builder.setMessage(R.string.D_M_vFreeDemoImagesLimitReached);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  public static void showTrackingLimitReached(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.D_T_vFreeDemoTrackingLimitReached);
    builder.setMessage(R.string.D_M_vFreeDemoTrackingLimitReached);
    builder.setPositiveButton(R.string.OK, null);
    builder.setNeutralButton(R.string.Vfull_more_info,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            FreeVersionDialogs.showAdditionalFeatures(context);
          }
        });
    builder.show();
  }

  /**
   * Maps the list index to a package id: 1 picks the second id and 2 the third, and any other
   * value, 0 included, keeps the first. It first tries the market: scheme, which an installed
   * store app handles. When no activity accepts that intent, ActivityNotFoundException falls back
   * to the same listing as an https web page, which a browser can open.
   */
  private static void openFullVersionStore(int which, Context context) {
    String app = "com.aw.ldlog";
    if (which == 1) {
      app = "com.aw.geolog";
    }
    if (which == 2) {
      app = "com.aw.saillog";
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app));
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
          .parse("https://play.google.com/store/apps/details?id=" + app)));
    }
  }

  /**
   * Read-modify-write of "vFreeTripDestNr": a stored 3 with n = 2 stores 5. n is not
   * range-checked, so a negative n lowers the count, and a missing value starts from 0.
   */
  public static void addTripDestinations(int n, Context context) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);
    int t = prefs.getInt("vFreeTripDestNr", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("vFreeTripDestNr", t + n);
    editor.commit();
  }
}
