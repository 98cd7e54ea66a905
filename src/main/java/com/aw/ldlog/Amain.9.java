package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import java.io.File;

public class Amain extends Activity {

	private KmlExportTask dataHelper;
	private GpxExportTask checkTask;
	private ReportExportTask kmzTask;
	private RouteRecalcTask recalcTask;
	private TripSummaryTask loadTask;

	// variables
	private TextView statusView;
	private int activeRoute=1;
	private int activeRoute2=1;
	private int waypointShowCount=20;

	private int unitDistSpeed=0;
	private int unitPosition=1;
	private int unitDateTime=0;
	private String language="en";
	private boolean firstRun=true;
	private int animationDuration=200;
	private boolean gpsInitRunning=false;
	private Intent pendingIntent;
	private int pendingRouteAction=0;

	// waypoint
	private boolean waypointActive=false;

	// setup
	private int routeState=0;
	private int foresailUnit=0;
	private int unitWindStrength=0;
	private int temperatureUnit=0;
	private boolean sailingMode=false;
    /**
     * Four destination flags. removeTripDestination uses only index 0.
     */
    private boolean[] destinationSet={false,false,false,false};
	private TabHost tabHost;

	/**
	 * Recalculates stored route statistics off the UI thread. A tripId of 0 or less skips the
	 * database work, but the busy flags, progress bar and tabs are still reset in onPostExecute.
	 */
	public class RouteRecalcTask extends AsyncTask<Integer, Integer, Integer> {
		int tripId=0; boolean notify=false;
		
		RouteRecalcTask(int tripId, boolean notify) {
			this.tripId=tripId; this.notify=notify;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			if (tripId>0) {
				// The sailing mode read when the task runs is the one used for the statistics.
				TripDatabase.updateRouteStats(((App) getApplication()).getDbHelper().getWritableDatabase(),tripId,sailingMode);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			clearBusyFlags();
			setProgressVisible(false);
			refreshTabs();
			// The toast comes after the tabs are refreshed, so it describes data already on
			// screen.
			if (notify) showToast(getString(R.string.T_Recalculating_Route));
		}

		@Override
		protected void onCancelled() {
		}

	}

	private void showNewPhotoDialog(final String photo, final String photoPath, final int routeId,final boolean fromTabAcitivity, boolean showView) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// The title differs when the dialog was not raised from the tab activity.
		if (!fromTabAcitivity) alert.setTitle(R.string.D_T_NewPhotoForEventWP);
		else alert.setTitle(R.string.D_T_NewPhotoForEventWP_dismissed);
		alert.setMessage(R.string.D_M_NewPhotoForEventWP);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				takePhoto(routeId);
			}
		});
		alert.setNegativeButton(R.string.No, null);
		// The "View" button is offered only when the caller says there is a photo to show.
		if (showView) {
			alert.setNeutralButton(R.string.B_View, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The route id is remembered before the gallery opens so that it is still
					// known when this activity resumes.
					pendingRouteAction=routeId;
					openWaypointPhoto(photo,photoPath,routeId);
				}
			});
		}
		alert.show();
	}

	private void openWaypointPhoto(String photo, String photoPath, int routeId) {
		PhotoUtils.openGallery(this,"",photoPath,unitDateTime,activeRoute2,routeId);
	}

	private void onWaypointAction(View view, boolean eventWaypoint) {
		// Waypoint actions are refused while GPS initialisation is running. A waypoint that is
		// already active can only be cancelled here.
		if (!gpsInitRunning) {
			if (!waypointActive) {
				if (!eventWaypoint) {
					setMenuVisible(false);
					// A single waypoint starts the GPS service only once the route hint check
					// passes.
					if (checkRouteHint("singleWP")) startGpsService("singleWP",0,0);
				} else {
					startEventWP(view);
				}
			} else {
				confirmCancelWaypoint();
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	public void openPhoto(String photo, String photoPath, int tripId, int routeId) {
		// The gallery opens only if permission is already held. A first call just asks for it,
		// under request code 228.
		if (requestStoragePermission(228)) {
			PhotoUtils.openGallery(this,"",photoPath,unitDateTime,tripId,routeId);
		}
	}
	
	public void removeTripDestination() {
		TripDatabase.clearTripDestination(((App) getApplication()).getDbHelper().getWritableDatabase());
		// Index 0 tracks the trip destination. It must be cleared together with the database row
		// so the tabs show the same state.
		destinationSet[0]=false;
		refreshTabs();
		showToast(getString(R.string.T_trip_destination_removed));
	}
	
	public void editWaypoint(int route, int waypoint) {
		// A waypoint id of 0 or less means there is nothing to edit.
		if (waypoint>0) {
			Intent editWP=new Intent(this,AeditWP.class);
			editWP.putExtra("unit_position", unitPosition);
			editWP.putExtra("unit_dist_speed", unitDistSpeed);
			editWP.putExtra("unit_datetime", unitDateTime);
			editWP.putExtra("s_unit_foresail", foresailUnit);
			editWP.putExtra("s_unit_windstrength", unitWindStrength);
			editWP.putExtra("s_unit_temperature", temperatureUnit);
			editWP.putExtra("route", route);
			editWP.putExtra("waypoint", waypoint);
			editWP.putExtra("sailing_mode", sailingMode);
			// Request code 5 identifies the waypoint editor result. The unit settings go along so
			// the editor formats values the same way.
			startActivityForResult(editWP,5);
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_edited));
		}
	}

	public void sharePosition(int type, int route, int waypoint) {
		try {
			// get wp detail data
			String[] details=TripDatabase.getWaypointDetails(((App) getApplication()).getDbHelper().getReadableDatabase(),route,waypoint);
			// An empty timestamp means the waypoint wasn't found. A malformed number in the
			// details throws and falls through to the outer "action failed" toast.
			if (!details[0].equals("")) {
				// format position data
				String datetime=NavFormat.formatDateTime(Long.parseLong(details[0]),details[1],unitDateTime,false,true,false);
				// The raw form keeps the unformatted numbers joined by "+", whatever the display
				// units.
				String coordinatesRaw=details[2]+"+"+details[3];
				String[] coordinates=NavFormat.formatCoordinates(Double.parseDouble(details[2]),Double.parseDouble(details[3]),unitPosition,this.language,false);
				String coordinates2=coordinates[0];
				// The second formatted part is appended only when it isn't empty.
				if (!coordinates[1].equals("")) coordinates2=coordinates2+" / "+coordinates[1];
				// assemble message & start next activity
				if (type==0) { // sms
					// Only the SMS text swaps the degree sign for "d". Email and share keep it.
					String text=String.format(getString(R.string.Send_Position_SMS_Body),datetime,coordinates2.replace("°", "d"),coordinatesRaw,getString(R.string.app_name));
					try {
						Intent sms=new Intent();
						sms.setAction(Intent.ACTION_VIEW);
						sms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sms.setType("vnd.android-dir/mms-sms");
						sms.putExtra("sms_body",text);
						startActivity(sms);
					} catch (Exception e) {
						showToast(getString(R.string.T_No_SMS_App_found));
					}
				} else if (type==1) { // email
					String text=String.format(getString(R.string.Send_Position_Email_Body),datetime,coordinates2,coordinatesRaw,getString(R.string.app_name));
					try {
						Intent email=new Intent();
						email.setAction(Intent.ACTION_SENDTO);
						email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						email.setData(Uri.parse("mailto:"));
						email.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Send_Position_Email_Subject));
						email.putExtra(Intent.EXTRA_TEXT,text);
						startActivity(email);
					} catch (Exception e) {
						showToast(getString(R.string.T_No_Email_App_found));
					}
				} else { // share
					String text=String.format(getString(R.string.Send_Position_Share_Body),datetime,coordinates2,coordinatesRaw,getString(R.string.app_name));
					try {
						Intent send=new Intent();
						send.setAction(Intent.ACTION_SEND);
						send.setType("text/plain");
						send.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						send.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Send_Position_Email_Subject));
						send.putExtra(Intent.EXTRA_TEXT,text);
						// The chooser makes the system list every app that accepts plain text. If
						// none does, the exception path shows a toast.
						startActivity(Intent.createChooser(send, getString(R.string.D_T_Chooser_Share_Position)));
					} catch (Exception e) {
						showToast(getString(R.string.T_No_App_Found));
					}
				}
			} else {
				showToast(getString(R.string.T_Position_Info_not_found));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Action_failed));
		}
	}

	private void startRouteRecalc(int tripId, boolean notify) {
		// A request made while a recalculation is still running is dropped, not queued, so its
		// notify flag is lost.
		if (recalcTask==null || recalcTask.getStatus()!=RouteRecalcTask.Status.RUNNING) {
			recalcTask=new RouteRecalcTask(tripId,notify);
			recalcTask.execute();
		}
	}

	// export

	private void showExportOptions(final int tripId, final int routeId, final String start) {
		final CharSequence[] items={
				getString(R.string.IE_select_Export_GPX),
				getString(R.string.IE_select_Export_KML),
				getString(R.string.IE_select_Export_KML_optimized),
				getString(R.string.IE_select_Export_KML_images),
				getString(R.string.IE_select_Export_KML_thumbs),
				getString(R.string.IE_select_Export_KMZ),
				getString(R.string.IE_select_Export_KMZ_optimized),
				getString(R.string.IE_select_Export_KMZ_images),
				getString(R.string.IE_select_Export_KMZ_thumbs)
		};
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		if (start.equals("exportTrip")) alert.setTitle("Trip Export Options");
		else if (start.equals("exportRoute")) alert.setTitle("Route Export Options");
		else if (start.equals("exportWaypoint")) alert.setTitle("Waypoint Export Options");
		else if (start.equals("exportWaypoints")) alert.setTitle("Waypoints Export Options");
		else alert.setTitle("Export Options");
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The item order fixes the last argument. KML optimized passes 2, images 1 and
				// thumbs 3, and the KMZ rows repeat this with true. Reordering the items list
				// means updating this mapping too.
				if (which==0) showExportOptions2(tripId,routeId,start);
				else {
					if (which==1) showKmlExportOptions(tripId,routeId,start,false,0);
					if (which==2) showKmlExportOptions(tripId,routeId,start,false,2);
					if (which==3) showKmlExportOptions(tripId,routeId,start,false,1);
					if (which==4) showKmlExportOptions(tripId,routeId,start,false,3);
					if (which==5) showKmlExportOptions(tripId,routeId,start,true,0);
					if (which==6) showKmlExportOptions(tripId,routeId,start,true,2);
					if (which==7) showKmlExportOptions(tripId,routeId,start,true,1);
					if (which==8) showKmlExportOptions(tripId,routeId,start,true,3);
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	/**
	 * A file lookup result of "" starts a new export, "error" reports that storage can't be
	 * reached, and any other value is an existing file name. With fileCheck false the lookup is
	 * skipped, so the path stays "" and the export always runs.
	 */
	private void exportFile(final int tripId, final int routeId, final String start, boolean fileCheck, final int optimizePhoto) {
		String path="";
		if (fileCheck) path=FileHelper.findGpxFile(this,((App) getApplication()).getDbHelper().getReadableDatabase(),tripId,routeId,start,optimizePhoto);
		if (path.equals("")) {
			// At most one GPX export runs at a time. A second request during a run is ignored
			// without any message.
			if (checkTask==null || checkTask.getStatus()!=GpxExportTask.Status.RUNNING) {
				checkTask=new GpxExportTask(this);
				checkTask.execute(new String[]{String.valueOf(tripId),String.valueOf(routeId),start,String.valueOf(optimizePhoto)});
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			alert.setTitle(R.string.D_T_GPX_File_already_exists);
			alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
			alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Passing false skips the lookup, so "update" regenerates the file instead of
					// reopening this dialog.
					exportFile(tripId,routeId,start,false,optimizePhoto);
				}
			});
			alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					shareGpxFile(FileHelper.getFilePath(FileHelper.getGpxDir(),file));
				}
			});
			alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					viewGpxFile(FileHelper.getFilePath(FileHelper.getGpxDir(),file));
				}
			});
			alert.show();
		}
	}

	private void exportKmlOrKmz(final int tripId, final int routeId, final String start, boolean fileCheck, final int optimizePhoto, final boolean createKMZ, final int kmzInsertImages) {
		String path="";
		if (fileCheck) {
			if (!createKMZ) path=FileHelper.findKmlFile(this,((App) getApplication()).getDbHelper().getReadableDatabase(),tripId,routeId,start,optimizePhoto,kmzInsertImages);
			else path=FileHelper.findKmzFile(this,((App) getApplication()).getDbHelper().getReadableDatabase(),tripId,routeId,start,optimizePhoto,kmzInsertImages);
		}
		if (path.equals("")) {
			// A KMZ with original images (1) can get large, so the user confirms before the export
			// starts. The other modes export directly.
			if (createKMZ && kmzInsertImages==1) {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_KMZ_with_original_images_file_size);
				alert.setMessage(R.string.D_M_KMZ_with_original_images_file_size);
				alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startKmlExport(tripId,routeId,start,optimizePhoto,createKMZ,kmzInsertImages);
					}
				});
				alert.setNegativeButton(R.string.Cancel, null);
				alert.show();
			} else {
				startKmlExport(tripId,routeId,start,optimizePhoto,createKMZ,kmzInsertImages);
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			if (!createKMZ) alert.setTitle(R.string.D_T_KML_File_already_exists);
			else alert.setTitle(R.string.D_T_KMZ_File_already_exists);
			alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
			alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// False skips the lookup so the file is rebuilt rather than asked about again.
					exportKmlOrKmz(tripId,routeId,start,false,optimizePhoto,createKMZ,kmzInsertImages);
				}
			});
			alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (createKMZ) shareFile(FileHelper.getFilePath(FileHelper.getKmzDir(),file),true);
					else shareFile(FileHelper.getFilePath(FileHelper.getKmlDir(),file),true);
				}
			});
			alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (createKMZ) {
						// KMZ files with embedded images (1 or 2) go through the KMZ check dialog
						// instead of a direct chooser.
						if (kmzInsertImages>0) viewKmlFile(FileHelper.getFilePath(FileHelper.getKmzDir(),file),"KMZwithImages");
						else viewKmlFile(FileHelper.getFilePath(FileHelper.getKmzDir(),file),"KMZ");
					} else viewKmlFile(FileHelper.getFilePath(FileHelper.getKmlDir(),file),"KML");
				}
			});
			alert.show();
		}
	}

	private void startKmlExport(final int tripId, final int routeId, final String start, final int optimizePhoto, final boolean createKMZ, final int kmzInsertImages) {
		// dataHelper holds the KML/KMZ export task. Only one runs at a time.
		if (dataHelper==null || dataHelper.getStatus()!=KmlExportTask.Status.RUNNING) {
			dataHelper=new KmlExportTask(this);
			dataHelper.execute(new String[]{String.valueOf(tripId),String.valueOf(routeId),start,String.valueOf(optimizePhoto),String.valueOf(createKMZ),String.valueOf(kmzInsertImages)});
			// The toast appears only if an export was actually started, and only in mode 2 with
			// tripId 0. Cached photos are looked up for the trip id stored in the database.
			if (kmzInsertImages==2 && tripId==0 && PhotoUtils.hasCachedPhotos(TripDatabase.getTripId(((App) getApplication()).getDbHelper().getReadableDatabase()))) {
				this.showToast(getString(R.string.T_Images_will_be_optimized));
			}   
		}
	}

	private void viewKmlFile(String path, String type) {
		try {
			// If no app can open the file, or building the intent fails, the user sees "no viewer
			// found" for the matching type.
			Intent openIntent=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(path)));
			if (openIntent.resolveActivity(getPackageManager())!=null) {
				if (type.equals("KMZwithImages")) {
					showKmzCheckDialog(path);
				} else {
					// The extension test is case-sensitive and needs more than three characters,
					// so "x.KMZ" counts as KML.
					if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
						showToast(getString(R.string.IE_opening_KMZ_viewer));
						startActivity(Intent.createChooser(openIntent,getString(R.string.D_T_Chooser_ViewKMZ)));
					} else {
						showToast(getString(R.string.IE_opening_KML_viewer));
						startActivity(Intent.createChooser(openIntent,getString(R.string.D_T_Chooser_ViewKML)));
					}
				}
			} else {
				if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
					showToast(getString(R.string.IE_No_KMZ_viewer_found));
				} else {
					showToast(getString(R.string.IE_No_KML_viewer_found));
				}
			}
		} catch (Exception e) {
			if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
				showToast(getString(R.string.IE_No_KMZ_viewer_found));
			} else {
				showToast(getString(R.string.IE_No_KML_viewer_found));
			}
		}
	}

	/**
	 * With checkSize true, sending is delegated to sendFileWithSizeCheck. The KML/KMZ "Send"
	 * button always takes that path.
	 */
	private void shareFile(String path,boolean checkSize) {
		if (!checkSize) {
			try {
				Intent shareIntent=new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(path)));
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (shareIntent.resolveActivity(getPackageManager())!=null) {
					if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
						startActivity(Intent.createChooser(shareIntent,getString(R.string.D_T_Chooser_SendKMZ)));
					} else {
						startActivity(Intent.createChooser(shareIntent,getString(R.string.D_T_Chooser_SendKML)));
					}
				} else {
					showToast(getString(R.string.T_No_Sending_App_Found));
				}
			} catch (Exception e) {
				showToast(getString(R.string.T_No_Sending_App_Found));
			}
		} else {
			sendFileWithSizeCheck(path);
		}
	}

	/**
	 * reportType 3 is the CSV export. It is looked up with findCsvFile and offers "Send" through a
	 * zip task instead of "View".
	 */
	private void exportReport(int reportType, int exportMode, boolean fileCheck) {
		String path="";
		if (fileCheck) {
			if (reportType!=3) path=FileHelper.findReportFile(this,((App) getApplication()).getDbHelper().getReadableDatabase(),reportType,exportMode);
			else path=FileHelper.findCsvFile(this,((App) getApplication()).getDbHelper().getReadableDatabase());
		}
		if (path.equals("")) {
			// Only one report export runs at a time. A request made during a run does nothing.
			if (kmzTask==null || kmzTask.getStatus()!=ReportExportTask.Status.RUNNING) {
				kmzTask=new ReportExportTask(this,reportType,exportMode);
				kmzTask.execute(new String[0]);
				// Mode 2 with cached photos warns that images will be optimized. The toast shows
				// only when a new export task was started.
				if (exportMode==2 && PhotoUtils.hasCachedPhotos(TripDatabase.getTripId(((App) getApplication()).getDbHelper().getReadableDatabase()))) {
					this.showToast(getString(R.string.T_Images_will_be_optimized));
				}
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			if (reportType!=3) {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_Report_File_already_exists);
				alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
				alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exportReport(reportType,exportMode,false);
					}
				});
				alert.setNegativeButton(R.string.B_View, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openReportView(file,FileHelper.getFilePath(FileHelper.getReportDir(),file),reportType,exportMode);
					}
				});
				alert.show();
			} else {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_Report_File_already_exists);
				alert.setMessage(String.format(getString(R.string.D_M_File_CSV_already_exists),file));
				alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exportReport(reportType,exportMode,false);
					}
				});
				alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startZipTask(file,FileHelper.getCsvFilePath(file));
					}
				});
				alert.show();
			}
		}
	}

	// file helper

	@TargetApi(23)
	public boolean requestStoragePermission(int requestCode) {
		// Below API 23 the permission is granted at install, so this returns true. Otherwise it
		// returns false at once and the request runs asynchronously. The caller must act again
		// once the user has answered.
		boolean hasPermission=true;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				hasPermission=false;
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
		}
		return hasPermission;
	}

	// animation
	private Animation applyAnimation(Animation anim) {
		anim.setDuration(this.animationDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	private void clearState() {
	}
	
}
