package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import java.io.File;

public class Amain extends Activity {

	private static final int CONTEXT_EDIT = 3;
	private static final int CONTEXT_MAP_WP = 6;

	private TabHost tabHost;
	private TextView statusView;

	private Intent gIntent;

	private Button startButton;
	private Button stopButton;

	private int displayMode = 2;
	public boolean blockEnabled = false;

	private int activeRoute = 1;
	private int activeRoute2 = 1;

	public int displayMode2 = 1;
	public int lastState = 0;
	public boolean dirty = false;

	private int lastRouteViewId = 0;
	private int lastWaypointViewId = 0;
	private int waypointShowCount = 20;
	private int currentLogId = defaultLogId;
	private boolean gpsRunning = false;
	public boolean isRecording = false;

	private boolean loggingActive = false;
	private boolean scheduled = false;
	private boolean waypointActive = false;

	private int unitDistSpeed = 0;
	private int unitPosition = 1;

	private int unitDateTime = 0;
	private int unitDepth = 0;

	private int foresailUnit = 0;
	private int unitWindStrength = 0;
	private int temperatureUnit = 0;

	private String language = "en";
	private boolean sailingMode = false;

	/**
	 * One flag per destination slot, indexes 0 to 3.
	 */
	private boolean[] destinationSet = { false, false, false, false };

	/**
	 * 120000 ms is two minutes.
	 */
	private int timeoutMs = 120000;

	private int fixCount = 0;
	private int gpsFixNr = 0;
	private ContentValues updateValues = new ContentValues();

	private boolean firstRun = true;
	private boolean blockPref = false;

	private int animDuration = 200;

	private boolean trackingOn = false;

	private int photoId = 0;
	private String photoFilePath = "";

	private int exportId = 0;
	private int exportId2 = 0;

	private void editDestination(final int dId, final int rId) {

		final String[] fields = TripDatabase.getDestinationFields(
				((App) getApplication()).getTripOpenHelper().getReadableDatabase(), dId, rId);

		// An empty second field skips the dialog entirely. On OK the second and third fields go
		// through Double.parseDouble, so they must hold decimal text or the click throws.
		if (!fields[1].equals("")) {
			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			altDialog.setTitle(getString(R.string.D_T_enter_destination_name));

			final EditText inDestinationName = new EditText(this);

			inDestinationName.setGravity(Gravity.CENTER);
			inDestinationName.setText(fields[0]);
			inDestinationName.setSelection(inDestinationName.getText().length());

			altDialog.setView(inDestinationName);

			inDestinationName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) v.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Forces the soft keyboard open whenever the name field gains focus.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			});

			altDialog.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							TripDatabase.addDestination(
									((App) getApplication()).getTripOpenHelper().getWritableDatabase(),
									inDestinationName.getText()
											.toString(),
									"",
									Double.parseDouble(fields[1]),
									Double.parseDouble(fields[2]));

							Amain.this.showUpgradeDialog();

							Amain.this.showToast(Amain.this.getString(R.string.T_destination_point_set));

							// Slot 0 is cleared once the destination is stored, so the tab refresh
							// below no longer shows it as pending.
							destinationSet[0] = false;

							refreshTabs();

							dialog.dismiss();
						}
					});

			altDialog.setNegativeButton(R.string.Cancel, null);

			altDialog.show();
		}
	}

	/**
	 * When schedule is false, a neutral button stops logging but records a last waypoint instead
	 * of stopping GPS.
	 */
	private void confirmStopLogging(final boolean schedule) {

		AlertDialog.Builder altDialog = new AlertDialog.Builder(this);

		if (!schedule) {
			altDialog.setTitle(R.string.D_T_Stop_Logging);
			altDialog.setMessage(R.string.D_M_Stop_Logging);
		} else {
			altDialog.setTitle(R.string.D_T_Stop_Logging_Schedule);
			altDialog.setMessage(R.string.D_M_Stop_Logging_Schedule);
		}

		altDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

							setMenuVisible(false);
							// In the schedule case the start button is shown again straight away.
							if (schedule) {
								startButton.setVisibility(View.VISIBLE);
							}

							Amain.this.stopLogging(true);

					}
				});

		if (!schedule) {
			altDialog.setNeutralButton(R.string.Last_WP,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							setMenuVisible(false);

								// Passing false keeps the Sgps service alive, so the
								// "lastLoggingWP" command below reaches a running service.
								Amain.this.stopLogging(false);
								Amain.this.startGpsService("lastLoggingWP", 0, 0);

						}
					});
		}

		altDialog.setNegativeButton(R.string.Cancel, null);

		altDialog.show();

	}

	private void savePendingPhoto(boolean deleteImage) {
		try {
			PhotoUtils.deletePhoto(this,
					TripDatabase.getPhotoFolder(((App) getApplication()).getTripOpenHelper().getReadableDatabase()),
					photoFilePath, deleteImage);
			// The photo state is cleared only when the delete returns normally. On an exception
			// photoId and photoFilePath keep their values.
			photoId = 0;
			photoFilePath = "";
		} catch (Exception e) {
		}

	}

	/**
	 * Public entry to the private setMode.
	 */
	public void setMode2(int i) {
		setMode(i);
	}

	public void selectWaypoint(int i){

		 setMenuVisible(false);

			currentLogId = i;
			isRecording=true;
			destinationSet[3] = false;
			refreshTabs();

	}

	/**
	 * Starts one full own height below its place and decelerates into position over animDuration
	 * ms.
	 */
	private Animation createSlideDownAnimation() {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		a.setDuration(animDuration);
		a.setInterpolator(new DecelerateInterpolator());
		return a;
	}

	/**
	 * Moves from its place down by one full own height, accelerating, over animDuration ms.
	 */
	private Animation createSlideUpAnimation() {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		a.setDuration(animDuration);
		a.setInterpolator(new AccelerateInterpolator());

		return a;
	}

	/**
	 * index must be 0 to 3, the size of destinationSet. Slot 3 also ends recording; selectWaypoint
	 * and resetWaypoint clear it again.
	 */
	public void markDestinationSet(int index) {
		destinationSet[index] = true;
		if (index == 3) {
			isRecording = false;
		}
	}

	private void handleMenuAction(int id) {

		if (id == 0) {
			// Rate
			String appPackageName = getPackageName();
			// The market: scheme needs a store app, and without one the same page opens as a web
			// link.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
		}

		if (id == 1) {
			// Recommend the app
			try {
				String appPackageName = "https://play.google.com/store/apps/details?id="
						+ getPackageName();

				Intent shareIntent = new Intent();

				shareIntent.setAction(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								String.format(
										getString(R.string.Recommend_LDlog_Subject),
										getString(R.string.app_name)));
				shareIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								String.format(
										getString(R.string.Recommend_LDlog_Body),
										getString(R.string.app_name_static_Play_Store),
										appPackageName,
										getString(R.string.app_name)));

				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.D_T_Chooser_Recommend_LDlog)));

			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

		if (id == 2) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.facebook.com/example-app-page/")));
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

		if (id == 3) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example")));
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}
		}

		if (id == 4) { // Help

			try {
				// Only "de" gets the German manual. Every other language gets the English one.
				if (language.equals("de")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example/help/manual_DE.html")));
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example/help/manual_EN.html")));
				}
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

	}

	private void setMode(int i) {

		// Tracking is reset and the title updated only on an actual route change. The tab switch
		// below always runs.
		if (i != activeRoute) {
			activeRoute = i;
			updateTitleBar();
			resetTracking();

			// When the newly active route differs from activeRoute2, slots 1 to 3 are dropped and
			// slot 0 is kept.
			if (activeRoute == activeRoute2) {

				refreshTabState(true, false, displayMode == 2);

			} else {
				destinationSet[1] = false;
				destinationSet[2] = false;
				destinationSet[3] = false;
			}
		}

		switchTab2(2);

	}

	private void stopLogging(boolean stopGps) {

		LogAlarms.cancelTrackingAlarm(this);
		LogAlarms.cancelLogAlarmAndService(this);

		Intent stopGpsIntent = new Intent(getApplicationContext(), Sgps.class);

		if (stopGps) {
			stopService(stopGpsIntent);
		}

		// The message depends on scheduled, so it has to be picked before the flag is cleared
		// below.
		if (!scheduled) {
			showToast(getString(R.string.T_GPS_Logging_stopped));
		} else {
			showToast(getString(R.string.T_Log_Scheduling_stopped));
		}

		loggingActive = false;
		scheduled = false;

		stopService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));

		updateLoggingButton();

	}

	private void showUpgradeDialog() {

		FreeVersionDialogs.addTripDestinations(1, this);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);

		buildOptionsMenu(popup.getMenu());

		// The waypoint selection is reset before the menu appears, so menu actions start without a
		// selected waypoint.
		resetWaypointSelection();

		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return Amain.this.dispatchMenuAction(item.getItemId());
			}
		});
	}

	private void setHelpHintHidden(boolean hide) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor ed = prefs.edit();

		if (hide) {
			ed.putString("showHelpHint", "no");
		} else {
			ed.putString("showHelpHint", "yes");

		}
		// commit writes synchronously, so the value is stored before the dialog goes on.
		ed.commit();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isPowerSaveOn(){

		boolean isOn = false;

		// isPowerSaveMode exists only from API 21 on. Older devices always report false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

					isOn = powerManager.isPowerSaveMode();

	    }

		return isOn;

	}

	private void takePhoto(int wpId) {

		int imageCount = TripDatabase.countImages(
				((App) getApplication()).getTripOpenHelper().getReadableDatabase(), activeRoute2);

		// the free version allows at most 5 images per route
		if (imageCount < 5) {
			String photoFile = PhotoUtils.prepareCapture(this, activeRoute2,
					wpId);

			// An empty path from prepareCapture means no camera app was found.
			if (!photoFile.equals("")) {

				if (!PhotoUtils.launchCamera(this,
						TripDatabase.getPhotoFolder(((App) getApplication()).getTripOpenHelper().getReadableDatabase()),
						photoFile)) {
					showToast(getString(R.string.T_photo_image_file_could_not_be_created));
					photoId = 0;
					photoFilePath = "";
				} else {
					// photoId and photoFilePath are set only after the camera launched, and both
					// are cleared on either failure.
					photoId = wpId;
					photoFilePath = photoFile;
				}
			} else {
				showToast(getString(R.string.T_photo_no_camera_app_found));
				photoId = 0;
				photoFilePath = "";
			}
		} else {

			FreeVersionDialogs.showImagesLimitReached(this);

		}

	}

	public void openMapForRoute(int v, int wp) {
		// Map
		exportId=v;
		exportId2=wp;

		if(requestStoragePermission(250)){

		Intent mapIntent = new Intent(this, AmapOsm.class);

		mapIntent.putExtra("unit_position", unitPosition);
		mapIntent.putExtra("unit_dist_speed", unitDistSpeed);
		mapIntent.putExtra("unit_datetime", unitDateTime);
		mapIntent.putExtra("s_unit_foresail", foresailUnit);
		mapIntent.putExtra("s_unit_windstrength", unitWindStrength);
		mapIntent.putExtra("s_unit_temperature", temperatureUnit);

		mapIntent.putExtra("route", v);

		mapIntent.putExtra("waypoint", wp);
		mapIntent.putExtra("sailing_mode", sailingMode);

		mapIntent.putExtra("ActiveRoute", activeRoute2);

		mapIntent.putExtra("LoggingActive", loggingActive);
		mapIntent.putExtra("trackingOn", trackingOn);
		mapIntent.putExtra("inst_blocked", blockPref);

		// The result comes back with request code CONTEXT_MAP_WP (6).
		startActivityForResult(mapIntent, CONTEXT_MAP_WP);

		}
	}

	private void showStartupDialogs(int mode, int lastVersion, boolean extended) {

		// Mode 2 shows the first-run dialog. Mode 1 shows update info plus notices, and any other
		// mode shows the welcome text.
		if (mode != 2) {
			View checkView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
			((CheckBox) checkView.findViewById(R.id.AdCheckbox))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Ticking the box writes "no" to showHelpHint at once, and unticking
							// writes "yes", whatever button later closes the dialog.
							Amain.this.setHelpHintHidden(isChecked);
						}
					});
			((TextView) checkView.findViewById(R.id.AdCheckboxText))
					.setText(R.string.Do_not_show_again);

			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			int subVersion = 0;

			if (mode == 1) {
				altDialog.setTitle(R.string.D_T_Update_Info);
				altDialog.setMessage(getString(R.string.D_M_Update_Info,
						getString(R.string.app_name_dialogs)));
			} else {
				altDialog.setTitle(R.string.D_T_Welcome_Info);
				altDialog.setMessage(getString(R.string.D_M_Welcome_Info));
			}
			altDialog.setPositiveButton(R.string.OK, null);
			altDialog.setView(checkView);

			if (mode == 1) {
				altDialog.setNeutralButton(getString(R.string.Rate_LDLog,
						getString(R.string.app_name_dialogs)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String appPackageName = Amain.this.getPackageName();
						try {
							Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}
				});
			}

			AlertDialog alertDialog = altDialog.create();
			alertDialog.show();

			// let the dialog content fill the width
			try {
				View parent = (View) alertDialog.findViewById(R.id.AdLayout).getParent().getParent();
				if (parent != null) {
					// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Any failure to find the layout
					// is ignored, and the dialog keeps its default width.
					parent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				}
			} catch (Exception e) {
			}

			// notices depending on the version the update came from
			if (mode == 1) {
				// A lastVersion of 1 or less counts as no earlier install, so none of the upgrade
				// notices below appear.
				if (lastVersion > 1 && lastVersion < 51) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v50);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v50);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.show();
				}

				// && binds tighter than ||, so this reads (1 < v < 58) or (extended and 1 < v <
				// 60). An update from 59 shows this notice only when extended is true.
				if (lastVersion > 1 && lastVersion < 58 || extended && lastVersion > 1 && lastVersion < 60) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v56);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v56_vFree);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.show();
				}

				if (lastVersion > 1 && lastVersion < 85) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v85_FREE);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v85_FREE);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.setNeutralButton(getString(R.string.B_visit_LD_Log_facebook_page,
							getString(R.string.app_name_dialogs)),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.facebook.com/example-app-page/")));
							} catch (Exception e) {
							}
						}
					});
					noticeDialog.show();
				}

				if (lastVersion > 1 && lastVersion < 90) {
					// The flag is committed before the notice is shown, so it holds even if the
					// dialog is dismissed.
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
					ed.putBoolean("updateToV90", true);
					ed.commit();

					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v90);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v90);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.setNeutralButton(getString(R.string.B_visit_LD_Log_facebook_page,
							getString(R.string.app_name_dialogs)),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.facebook.com/example-app-page/")));
							} catch (Exception e) {
							}
						}
					});
					noticeDialog.show();
				}

				// version codes above 8000 / 14000 carry an offset
				if (lastVersion < 14000 && lastVersion > 8000) {
					subVersion = lastVersion - 8000;
				} else if (lastVersion > 14000) {
					subVersion = lastVersion - 14000;
				}

				// Codes from 90 up to 8000, and exactly 8000 or 14000, leave subVersion at 0 and
				// so always set the flag. 8740 gives 740 and sets it; 14741 gives 741 and does
				// not.
				if (lastVersion >= 90 && subVersion < 741) {
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
					ed.putBoolean("updateToV741", true);
					ed.commit();
				}
			}

			// This notice appears only when the folder already exists on external storage. Errors
			// while checking suppress it.
			if (mode == 1 && lastVersion > 1 && lastVersion < 54) {
				try {
					File externalStorageDirectory = Environment.getExternalStorageDirectory();
					if (new File(externalStorageDirectory.getAbsolutePath() + StoragePaths.getFolder()).exists()) {
						AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
						noticeDialog.setTitle(R.string.D_T_Update_Attention_v54_FREE);
						noticeDialog.setMessage(R.string.D_M_Update_Attention_v54_FREE);
						noticeDialog.setPositiveButton(R.string.OK, null);
						noticeDialog.show();
					}
				} catch (Exception e) {
				}
			}
		} else {
			showFirstRunDialog();
		}
	}

	public void startLogging2() {

		// A new route can start only when neither logging nor a waypoint is active.
		if (!loggingActive && !waypointActive) {

			// displayMode2 values below 2 open the editor for a new route (id 0). Anything higher
			// shows the free-version route limit.
			if (displayMode2 < 2) {

				openRouteEditor(0);
			} else {
				FreeVersionDialogs.showRoutesExceeded(this);
			}
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	private void deleteRoute(int i) {

		if (TripDatabase.deleteRoute(((App) getApplication()).getTripOpenHelper().getWritableDatabase(), i)) {

			showToast(getString(R.string.T_route_deleted));
		} else {
			showToast(getString(R.string.T_route_delete_error));
		}
		// The list is refreshed whether or not the delete succeeded.
		refreshAfterLoad(false);

	}

	public void resetWaypoint() {

		setMenuVisible(false);
		// gpsRunning is cleared before resetTrackingIfIdle runs.
		gpsRunning=false;
		resetTrackingIfIdle();
		destinationSet[3] = false;
		refreshTabs();
	}

	private void editTrip(int id){
			Intent editTripIntent = new Intent(this, AeditTrip.class);
			editTripIntent.putExtra("trip", id);
			editTripIntent.putExtra("sailing_mode", sailingMode);
			startActivityForResult(editTripIntent, CONTEXT_EDIT);
	}

	private void showFreeImagesLimit(int count){

		    AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			altDialog.setTitle(R.string.D_T_vFreeImagesInfo);
			// 5 is the same per-route image limit that takePhoto enforces.
			altDialog.setMessage(String.format(getString(R.string.D_M_vFreeImagesInfo), String.valueOf(5), String.valueOf(count)));
			altDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					Amain.this.refreshRoutes();

				}
			});

		altDialog.setNegativeButton(R.string.Cancel, null);

		altDialog.show();
	}

}
