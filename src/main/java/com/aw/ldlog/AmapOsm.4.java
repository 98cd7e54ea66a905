package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener {
	private lib.geo.point.GeoPoint startPoint, centerPoint;

	private org.osmdroid.views.f.g mapOverlay;

	private MapView mapView;

	private TextView infoTextTop, infoTextBottom;

	public ProgressBar progressBar;

	private CacheScanTask cacheTask;

	private DeleteCacheTask archiveTask;

	private LoadTracksTask listTask;

	private ClearRouteTask clearDataTask;

	private AlertDialog alertDialog;

	private LocationManager locationManager;

	private boolean busy = false;

	private boolean isTracking = false;

	private boolean zoomButtonsVisible = false;

	private int defaultZoom = 14;

	private int lineWidthThick = 6;

	private int isLocationAvailable = 1;

	private int accuracyThreshold = 10;

	private int maxZoomLevel = 12;

	private int counterX = 1;

	private int counterY = 1;

	private int groupOffsetX = 13;

	public int mapSelection = 0;

	private int cacheZoom = 0;

	private int countZ = 0;

	private int activeRouteId = 0;

	private int indexB = 0;

	private int distanceMode = 0;

	private int destinationId = 0;

	private String destinationName = "";

	private int lastPointIndex = -1;

	private int destinationOverlayIndex = -1;

	private int distanceUnit = 0;

	private int coordFormat = 1;

	private boolean hasRoute = false;

	private boolean mapInfoVisible = false;

	private boolean pendingTrackingUpdate = false;

	private lib.geo.fix.LocationFix currentFix = null;

	private lib.geo.fix.LocationFix lastFix = null;

	private ArrayList<Double> latitudes = new ArrayList<Double>();

	private ArrayList<Double> longitudes = new ArrayList<Double>();

	private ArrayList<Long> timestamps = new ArrayList<Long>();


	private Handler uiHandler = new Handler();

	private boolean offlineMode = false;

	private ArrayList<String> activeArchives = new ArrayList<String>();

	private ArrayList<String> deactivatedArchives = new ArrayList<String>();

	boolean dialogShown = false;

	public final Runnable periodicRedraw = new Runnable() {
		@Override
		public void run() {
			resetTrackInfo();

			// Reposts itself, so the redraw repeats every 6200 ms until
			// removeCallbacks(periodicRedraw) is called.
			uiHandler.postDelayed(periodicRedraw, 6200);
		}
	};

	private Handler refreshHandler = new Handler();

	public final Runnable refreshAction = new Runnable() {

		@Override
		public void run() {
			noOpReset();
		}

	};

	private void showOfflineMapsDialog() {
		// With no archives, a plain notice is shown, but it still offers the folder chooser so a
		// folder can be set.
		if (activeArchives.size() > 0) {
			final String[] value = new String[activeArchives.size()];
			// The checked state is the inverse of membership in deactivatedArchives. The listener
			// edits this array in place, and OK passes the whole array on. Cancel drops the edits.
			final boolean[] selected = new boolean[activeArchives.size()];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_OSM_Choose_Offline_Maps);
			int i = 0;
			while (i < activeArchives.size()) {
				value[i] = activeArchives.get(i);
				if (deactivatedArchives.contains(activeArchives.get(i))) {
					selected[i] = false;
				} else {
					selected[i] = true;
				}
				i++;
			}
			builder.setMultiChoiceItems(value, selected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selected[which] = isChecked;
				}
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					applyDeleteSelection(selected);
				}
			});
			builder.setNeutralButton(R.string.B_osm_set_custom_offline_maps_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					chooseStorageDirectory();
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_OSM_No_Offline_Maps_Available);
			builder.setMessage(R.string.D_M_OSM_No_Offline_Maps_Available);
			builder.setPositiveButton(R.string.OK, null);
			builder.setNeutralButton(R.string.B_osm_set_custom_offline_maps_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					chooseStorageDirectory();
				}
			});
			builder.show();
		}
	}

	private void showCurrentPositionHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);

		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written on every checkbox toggle, whether or not the dialog is
				// then confirmed or cancelled.
				setPositionHintShown(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_MapShowCurrentPosition_Hint);
		builder.setMessage(R.string.D_M_MapShowCurrentPosition_Hint);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggleCurrentPosition();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			// This runs after show() so the dialog's views exist. It widens the view two levels
			// above AdLayout to full width. A missing view raises an exception, which is
			// swallowed, leaving the default layout.
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	private void showCacheIndexUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_MapCacheIndexUpdate);
		builder.setMessage(R.string.D_M_MapCacheIndexUpdate);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
		// This is marked as done as soon as the dialog is shown, not on OK, so the notice appears
		// only once.
		markMapUpdated();
	}

	private void showOsmStartHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean updateToV90 = prefs.getBoolean("updateToV90", false);

		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setStartHintShown(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_OSM_Start_Hint);
		// The update message replaces the normal start text when the updateToV90 flag is set.
		if(updateToV90){
			builder.setMessage(R.string.D_M_OSM_Start_Hint_Update);
		} else{
			builder.setMessage(R.string.D_M_OSM_Start_Hint);
		}
		builder.setPositiveButton(R.string.OK, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	private void showScreenshotEndDialog() {
		// Dialog asking whether to save a screenshot of the current view
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Map_Screenshot_End);
		builder.setMessage(R.string.D_M_Map_Screenshot_End);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes saves using the current dialogShown flag. No leaves via cancelAndFinish(),
				// and the neutral Cancel simply closes the dialog and keeps the map open.
				saveScreenshot(dialogShown);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelAndFinish();
			}
		});
		builder.setNeutralButton(R.string.Cancel, null);
		builder.show();
	}

	private void showScreenshotStartDialog() {
		// Info dialog for starting the screenshot of the current view
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Map_Screenshot_Start);
		builder.setMessage(R.string.D_M_Map_Screenshot_Start);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
	}

	private void showTrackingHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTrackingHintShown(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Tracking_Hint);
		builder.setMessage(R.string.D_M_Tracking_Hint);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggleTracking();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void showGoogleMapsHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setLastMapView(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Was_GoogleMaps_Hint);
		builder.setMessage(R.string.D_M_Was_GoogleMaps_Hint);
		builder.setPositiveButton(R.string.OK, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void restartInfoRefresh() {
		
		// Cancel any queued redraw first so that repeated calls never run two 6200 ms loops side
		// by side.
		uiHandler.removeCallbacks(periodicRedraw);
		// With the info panel hidden or no fix yet, the loop stays stopped and lastFix is cleared,
		// so the next fix is not compared with a stale one.
		if (!mapInfoVisible || currentFix == null) {
			lastFix = null;
			return;
		}
		uiHandler.postDelayed(periodicRedraw, 6200);
		resetTrackInfo();
	}

	private void updateInfoVisibility() {

		// While the current position is shown, the current and destination rows follow
		// centerPoint. Otherwise only the last-destination row may appear, and only with both
		// centerPoint and a route.
		if (pendingTrackingUpdate) {
			View currentLayout = findViewById(R.id.map_info_current);
			currentLayout.setVisibility(View.VISIBLE);
			View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
			lastDestinationLayout.setVisibility(View.GONE);
			if (centerPoint != null) {
				View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
				currentDestinationLayout.setVisibility(View.VISIBLE);
			} else {
				View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
				currentDestinationLayout.setVisibility(View.GONE);
			}
		} else {
			View currentLayout = findViewById(R.id.map_info_current);
			currentLayout.setVisibility(View.GONE);
			View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
			currentDestinationLayout.setVisibility(View.GONE);
			if (centerPoint != null && hasRoute) {
				View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
				lastDestinationLayout.setVisibility(View.VISIBLE);
			} else {
				View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
				lastDestinationLayout.setVisibility(View.GONE);
			}
		}
	}

	private void toggleCurrentPosition() {
		if (!pendingTrackingUpdate) {
			if (checkGpsAvailable(102)) {
				pendingTrackingUpdate = true;
				// Appended at the end so the switch-off branch can find it by index; nothing else
				// may add overlays while pendingTrackingUpdate is true.
				mapView.getOverlays().add(new LocationOverlay()); // index 'size-1'
				mapView.invalidate();
				((ImageButton) findViewById(R.id.Show_Current_Pos)).setImageResource(R.drawable.map_show_current_on);
				setGpsTracking(true);
				updateInfoVisibility();
			}
		} else {
			pendingTrackingUpdate = false;
			// This removes whatever overlay is last, assuming it is the LocationOverlay added when
			// tracking was switched on. Any overlay appended while the position is shown would be
			// removed here instead, leaving the location overlay on the map.
			mapView.getOverlays().remove(mapView.getOverlays().size() - 1);
			mapView.invalidate();
			((ImageButton) findViewById(R.id.Show_Current_Pos)).setImageResource(R.drawable.map_show_current_off);
			setGpsTracking(false);
			updateInfoVisibility();
		}
	}

	private void takeSingleWaypoint() {
		// Waypoints are only taken while a route is active. Otherwise an explanation is shown and
		// no permission is requested.
		if (hasRoute) {
			if (ensureLocationPermission(101)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_Map_Take_Single_Waypoint);
				builder.setMessage(R.string.D_M_Map_Take_Single_Waypoint);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmSingleWaypoint();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Map_Take_Single_Waypoint);
			builder.setMessage(R.string.D_M_Map_Function_Not_Current_Route_Info);
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}
	}

	private void confirmSingleWaypoint() {
		startLoggingService("singleWP");
	}

	private void toggleOfflineMode() {
		offlineMode = !offlineMode;
		// The new mode is saved before it is applied, so it is kept even if applying it fails. The
		// data connection flags are the inverse of offlineMode.
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("mapOfflineOperation", offlineMode);
		editor.commit();
		mapView.setUseDataConnection(!offlineMode);
		mapView.getTileProvider().a(!offlineMode);
		mapOverlay.c(!offlineMode);
		if (offlineMode) {
			showMessage(getString(R.string.T_map_OSM_is_now_in_offline_mode));
		} else {
			showMessage(getString(R.string.T_map_OSM_is_now_in_online_mode));
		}
		mapView.invalidate();
	}

	private void toggleOpenSeaMap() {
		// The OpenSeaMap layer state is kept in isTracking. It is persisted as the string "1" or
		// "0" rather than a boolean.
		isTracking = !isTracking;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (isTracking) {
			editor.putString("showOpenSeaMapLayer", "1");
		} else {
			editor.putString("showOpenSeaMapLayer", "0");
		}
		editor.commit();
		mapOverlay.a(isTracking);
		updateCopyrightText();
		mapView.invalidate();
		// This passes the view's centre in pixels, e.g. 1080 x 1920 gives 540, 960. It is computed
		// after invalidate(), so a view not yet laid out gives 0, 0.
		Double draggableAnchorPointX = mapView.getWidth() / 2.0;
		Double draggableAnchorPointY = mapView.getHeight() / 2.0;
		mapView.getController().a(draggableAnchorPointX.intValue(), draggableAnchorPointY.intValue());
	}

	private void toggleMapInfos() {
		if (mapInfoVisible) {
			mapInfoVisible = false;
			((ImageButton) findViewById(R.id.Show_Info)).setImageResource(R.drawable.map_info_off);
			((LinearLayout) findViewById(R.id.Map_Infos)).setVisibility(View.GONE);
			// Hiding the panel discards the collected samples. The three lists are always replaced
			// together.
			latitudes = new ArrayList<Double>();
			longitudes = new ArrayList<Double>();
			timestamps = new ArrayList<Long>();
		} else {
			mapInfoVisible = true;
			// update info also immediately
			updateInfoViews(false, false);
			((ImageButton) findViewById(R.id.Show_Info)).setImageResource(R.drawable.map_info_on);
			((LinearLayout) findViewById(R.id.Map_Infos)).setVisibility(View.VISIBLE);
		}
		restartInfoRefresh();
	}

	private void toggleZoomButtons() {
		// Toggle the zoom buttons on and off
		zoomButtonsVisible = !zoomButtonsVisible;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// This is persisted immediately so the zoom button choice survives a restart.
		editor.putBoolean("showZoomButtons", zoomButtonsVisible);
		editor.commit();
		if (zoomButtonsVisible) {
			findViewById(R.id.zoom_in_button).setVisibility(View.VISIBLE);
			findViewById(R.id.zoom_out_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.zoom_in_button).setVisibility(View.GONE);
			findViewById(R.id.zoom_out_button).setVisibility(View.GONE);
		}
	}

	private void stopUpdates() {
		// The pending refresh is removed before the reset so it cannot run again after stopping.
		refreshHandler.removeCallbacks(refreshAction);
		UsageTracker.stopReporting();
		noOpReset();
	}

	private void showNewDestinationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.D_T_enter_destination_name));
		final EditText nameInput = new EditText(this);
		nameInput.setGravity(Gravity.CENTER);
		nameInput.setText(getString(R.string.DST_New));
		// This places the cursor after the default name so typing appends to it.
		nameInput.setSelection(nameInput.getText().length());
		builder.setView(nameInput);

		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputMgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is forced open whenever the field gains focus, including the
					// initial focus when the dialog opens.
					inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				updateResultCode(1);
				// This uses startPoint, which must be non-null when OK is pressed. The destination
				// is stored before loadDestinations reloads the list, so the new entry is
				// included.
				TripDatabase.insertDestination(((App) getApplication()).getDatabase().getWritableDatabase(), nameInput.getText().toString(), "",
						startPoint.getLatitude(), startPoint.getLongitude());
				openMapSettings();
				loadDestinations(false);
				showMessage(getString(R.string.T_destination_point_set));
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private boolean shouldShowOsmStartHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean updateToV741 = prefs.getBoolean("updateToV741", false);
		boolean mapUpdatedToV741 = prefs.getBoolean("mapUpdatedToV741", false);

		// This check has side effects beyond its return value. It may show the index-update dialog
		// and the GoogleMaps hint.
		if (updateToV741 && !mapUpdatedToV741) {
			// Show dialog for updating the index after the update
			showCacheIndexUpdateDialog();
		}
		
		// Check if the GoogleMaps view was used before
		if(isLegacyMapView()) {
			Editor editor = prefs.edit();
			// A user coming from the legacy view gets the GoogleMaps hint instead. "no" is stored
			// so the OSM start hint is never shown later either.
			editor.putString("showOsmStartHint", "no");
			editor.commit();
			showGoogleMapsHint();
			return false;
		}
		
		String showOsmStartHint = prefs.getString("showOsmStartHint", "yes");
		if (showOsmStartHint.equals("yes")) {
			return true;
		}
		return false;
	}

	private boolean shouldShowCurrentPositionHint() {
		// This only applies when the position is about to be switched on. A true result means the
		// hint dialog has been shown and will call toggleCurrentPosition() itself on OK, so the
		// caller must not toggle too.
		if (!pendingTrackingUpdate) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String showCurrentPositionHint = prefs.getString("mapShowCurrentPositionHint", "yes");
			if (showCurrentPositionHint.equals("yes")) {
				showCurrentPositionHint();
				return true;
			}
		}
		return false;
	}

	private boolean shouldShowTrackingHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unlike the position hint, this only reports the preference; the caller decides whether
		// to show showTrackingHint().
		String showTrackingHint = prefs.getString("showTrackingHint", "yes");
		if (showTrackingHint.equals("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the last selected map view was the old GoogleMaps map view.
	 */
	private boolean isLegacyMapView() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("lastMapView", 0) == 1;
	}
}
