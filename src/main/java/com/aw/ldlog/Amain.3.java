package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

public class Amain extends Activity {
	
	//------------------------------------------------------------------------------
    //  Global variables 
	//------------------------------------------------------------------------------
	private int currentTabIndex = 2;
	private int lastTab = 2;
	private boolean ignoreUpdates = false;
	private boolean exitPending = false;
	/**
	 * -1 means no display-options target, so the context menu header follows the current tab.
	 */
	private int contextTabIndex = -1;
	
	private TextView statusView;
	public boolean blockEnabled = false;

	private int activeRoute = 1;
	
	private int activeRoute2 = 1;
	public int displayMode2 = 1;

	// for details
	private int lastRouteViewId = 0;
	private int lastWaypointViewId = 0;

	// for waypoint list
	private int waypointShowCount = 20;
	/**
	 * Copied once at construction, so it keeps the starting count of 20 even after
	 * waypointShowCount changes.
	 */
	private int defaultMaxWaypoints = waypointShowCount;
	private boolean gpsRunning = false;
    private boolean firstResume = true;
    private boolean showLoggingHint = true;
    private boolean shortTitle = true;
    private boolean shortDescription = true;
    private boolean narrowDescription = true;
    
    public int selectedTab = 0;
    public boolean isRecording = false;
	private boolean hasActiveRoute = false;
	private boolean loggingActive = false;
	private boolean scheduled = false;
	private boolean waypointActive = false;
	private boolean gpsInitRunning = false;
	
	private int unitDistSpeed = 0;
	private int defaultDistSpeedUnit = 0;
	private int defaultPositionUnit = 1;
	private int foresailUnit = 0;
	private int temperatureUnit = 0;
	private int altitudeUnit = 0;
	private String language = "en";
	
    private float zoomFactor = 1.0f;
    
    private boolean autoScroll = true;
	private boolean autoSave = true;
	
	private boolean[] destinationSet = {false, false, false, false};
	/**
	 * 120000 ms is 2 minutes.
	 */
	private int timeoutMs = 120000;
	private boolean alarmFixApplied = false;
	private boolean alarm10SecFix = true;
	private boolean autoSaved = false;
	private int gpsErrorCount = 0;
	/**
	 * 420000 ms is 7 minutes.
	 */
	private int gpsTimeoutMs = 420000;
	private boolean beepEnabled = false;
	private boolean actionModeActive = false;
	
	private Button loggingButton;
	private Button startButton;
	private Button stopButton;
	private Button waypointButton;
	private Button photoButton;
	private Button menuButton;
	private LinearLayout mainLayout;
	
	private LinearLayout menuLayout;
	
	private Intent pendingIntent;	
	private ContentValues updateValues = new ContentValues();
	private DataTask dataTask;
	private FileTask fileTask;
	private RouteListLoader logRouter;
	
	private TabHost tabHost;
	private View currentView;
	private View previousView;
	
	/**
	 * Holds 20 dp until onCreate scales it to px by screen density.
	 */
	private int pageSize = 20;
	
    public ProgressBar progressBar;
    
    private Handler uiHandler = new Handler();
	
    private boolean firstRun = true;
	private boolean blockPref = false;

	private int compassCalls = 0;
	private int pendingAction = 0;
	private int animDuration = 200;
	private boolean inStartup = false;
	private boolean alarmSet = false;
	
	private int errorCount = 0;
	private int exportRouteId = 0;
	
	// Resets the press-again-to-close state
	public final Runnable clearBusyFlag = new Runnable() {
		@Override
		public void run() {
			exitPending = false;
		}
	};
	
	//------------------------------------------------------------------------------
    //  Lifecycle and system callbacks
	//------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		
		// While actionModeActive is set, back only closes the in-layout menu; it does not switch
		// tabs or count toward closing.
		if (actionModeActive == true) {
			setMenuVisible(false);
			return;
		}
		
		// Back first returns to the tab shown before the current one. Only when there is no other
		// previous tab does it start the press-again-to-close sequence.
		if (lastTab != currentTabIndex) {
			// Stops onTabChanged from writing the current tab into lastTab. Without it, the next
			// back press would jump straight back to the tab just left.
			ignoreUpdates = true;
			tabHost.setCurrentTab(lastTab);
		} else {
			// A second press within the 3000 ms window closes the activity.
			if (exitPending) {
				// Drops the pending reset so it cannot run after finish().
				uiHandler.removeCallbacks(clearBusyFlag);
				finish();
			} else {
				exitPending = true;
				// clearBusyFlag clears exitPending after 3000 ms, so the second press must come
				// within 3 s.
				uiHandler.postDelayed(clearBusyFlag,3000);
				// The toast names the most important background work still running: scheduling
				// first, then logging, then the GPS service.
				if (scheduled) {
					showToast(getString(R.string.T_press_again_to_close_scheduling_continues,getString(R.string.app_name_dialogs)));
				} else {
					if (loggingActive) {
						showToast(getString(R.string.T_press_again_to_close_logging_continues,getString(R.string.app_name_dialogs)));
					} else {
						if (waypointActive == true ||  gpsInitRunning) {
							showToast(getString(R.string.T_press_again_to_close_gps_service_continues,getString(R.string.app_name_dialogs)));
						} else {
							showToast(getString(R.string.T_press_again_to_close,getString(R.string.app_name_dialogs)));
						}
					}
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------
    // OnContextItemSelected
	//------------------------------------------------------------------------------
    @Override
	public boolean onContextItemSelected(MenuItem item)  {
    	return dispatchMenuAction(item.getItemId());
    }
	
	//------------------------------------------------------------------------------
    //  onCreate 
	//------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		    	
		// keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.main);
		
		// Density converts dp to px. For example, 20 dp at density 2.0 gives a pageSize of 40 px.
		zoomFactor = getResources().getDisplayMetrics().density;		
		// pageSize is the swipe distance in px used by the menu touch listener below.
		pageSize = NavFormat.multiplyRound(pageSize, zoomFactor);
		language = getString(R.string.app_language);
		
		// Inits
    	updateValues.put("update_time", 0);
		updateValues.put("update_status","");
		pendingIntent = new Intent("ldl_bc-to-gpsservice");
		SQLiteDatabase database = ((App) getApplication()).getDatabase().getWritableDatabase();
		
		// Default trip and route entries are created on every start while a writable database is
		// available.
		if (database != null) {
			// add defaults on startup
			TripDatabase.createTrip(database, NavFormat.formatFileTimestamp((Long) null), getString(R.string.Trip), getString(R.string.tripDefDesc));
			TripDatabase.createRoute(database, getString(R.string.Route), getString(R.string.routeDefDesc));
			firstRun = checkDatabaseVersion();
		}
		
		menuLayout = (LinearLayout) findViewById(R.id.Tcontrols);
		LinearLayout sbL = (LinearLayout) findViewById(R.id.TshowControls);
		
		loggingButton = (Button) findViewById(R.id.Blogging);
    	startButton = (Button) findViewById(R.id.Btracking);
    	stopButton = (Button) findViewById(R.id.BsingleWPT);
    	waypointButton = (Button) findViewById(R.id.BeventWPT);
    	photoButton = (Button) findViewById(R.id.BinitGPS);
    	menuButton = (Button) findViewById(R.id.BshowMenu);
    	statusView = (TextView) findViewById(R.id.VtitleBar);
    	mainLayout = (LinearLayout) findViewById(R.id.TVtitle);
    	
    	// The logging and menu buttons each get weight 0.5 in their row.
    	LinearLayout.LayoutParams cP =  (LinearLayout.LayoutParams) loggingButton.getLayoutParams();
    	cP.weight = 0.5f;
    	
    	// swipe up opens the menu
    	View.OnTouchListener otlISC = new View.OnTouchListener() {
    		private float startY = 0;
    		
    		//--------------------------------------------------------------------------
    		@Override
    		public boolean onTouch(View v, MotionEvent ev) {
    			// Touches are ignored while the menu is already open, so normal clicks go through.
    			if (actionModeActive == true) return false;
    			
    			switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startY = ev.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						float currentY = ev.getY();
						// The finger must move up by more than pageSize px from where it went
						// down. With a pageSize of 40 px, a down at y=300 opens the menu once y
						// drops below 260.
						if (currentY < (startY - pageSize)) {
							setMenuVisible(true);
							// Consumes the move so the swipe does not also trigger the button's
							// click.
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						startY = 0;
						break;
				}
    			
				// All other events pass through, so the buttons still receive taps.
				return false;
			}
    	};
    	
    	menuButton.setOnTouchListener(otlISC);
           
    	cP =  (LinearLayout.LayoutParams) menuButton.getLayoutParams();
    	cP.weight = 0.5f;

    	startButton.setVisibility(View.VISIBLE);
    	((LinearLayout) findViewById(R.id.TextrasViews)).setVisibility(View.VISIBLE);
    	((ImageButton) findViewById(R.id.IBmainCompass)).setOnTouchListener(otlISC);
    	((ImageButton) findViewById(R.id.IBmainDestinations)).setOnTouchListener(otlISC);
    	((ImageButton) findViewById(R.id.IBmainImages)).setOnTouchListener(otlISC);
    	
    	// Version and preference checks run before loadPreferences, and both run before the button
    	// states below are drawn from them.
    	checkVersionAndPrefs();
        loadPreferences();
    	         	    	
        // Main button display state
    	updateLoggingButton();
		updateTrackingButton();
		updateWaypointButton();
		updateGpsButton();

    	// Tabs are added in the order trip 0, routes 1, route 2, waypoints 3. Index checks here,
    	// in onCreateContextMenu and the start value 2 of currentTabIndex and lastTab all rely on
    	// this order.
    	tabHost =(TabHost) findViewById(android.R.id.tabhost);         
        tabHost.setup();
        
        int tabV = NavFormat.multiplyRound(getResources().getInteger(R.integer.Tabs_padding_vertical_dp), zoomFactor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NavFormat.multiplyRoundFloat(18.0f, zoomFactor), tabV);    
        lp.gravity = 0x01;

        // Tab: trip
        TextView tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Trip);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("trip").setIndicator(tabView).setContent(R.id.TabTrip));
        		
        // Tab: routes
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Routes);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("routes").setIndicator(tabView).setContent(R.id.TabRoutes));

      	// Tab: route
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Route);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("route").setIndicator(tabView).setContent(R.id.TabRoute));

        // Tab: waypoints
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Waypoints);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("waypoints").setIndicator(tabView).setContent(R.id.TabWaypoints));
		
        int sdk = Build.VERSION.SDK_INT;
        
        ApiCompat.hideTabDividers(tabHost);

    	// getChildAt(0..3) assumes exactly the four tabs added above.
    	tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.sel_tabs);
    	
    	// Seeds the outgoing view for the first animated switch.
    	previousView = tabHost.getCurrentView();
    	
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
           @Override
			public void onTabChanged(String tabId) {
			
        	   	// A normal tab switch remembers the old tab for back navigation. A switch made by
        	   	// back is flagged and consumes the flag instead.
        	   	if (ignoreUpdates == false) {
					lastTab = currentTabIndex;
				} else {
					ignoreUpdates = false;
				}
        	    
				currentView = tabHost.getCurrentView();
				
				int tabIdx = tabHost.getCurrentTab();				
				
				// Slide animations run only while inStartup is set, and only for that one switch.
				// The direction follows whether the new tab index is higher or lower than the old
				// one.
				if (inStartup == true) {
					if (tabHost.getCurrentTab() > currentTabIndex) {
						previousView.setAnimation(slideOutLeft());
						currentView.setAnimation(slideFromRight());
					} else {
						previousView.setAnimation(slideInRight());
						currentView.setAnimation(slideFromLeft());
					}
						
					inStartup = false;
				}
				
				// previousView must follow every switch, animated or not, so the next animation
				// uses the right outgoing view.
				previousView = currentView;
				currentTabIndex = tabIdx;
				
				setMenuVisible(false);
				refreshTabs(); 
           }
       });   
        
        progressBar = (ProgressBar) findViewById(R.id.PBworking);
        progressBar.setVisibility(View.GONE);
      	
        showHelpHints();
    }
	
	//------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		buildOptionsMenu(menu);
		
		// The header title follows this priority: alarmSet first, then an explicit display-options
		// target in contextTabIndex, then the current tab.
		if (alarmSet == true) {
			menu.setHeaderTitle(R.string.CM_Main_Options);
		} else if(contextTabIndex >= 0) {
			
			if (contextTabIndex == 0) {
				menu.setHeaderTitle(R.string.CM_Trip_Display_Options);	
			}
			
			if (contextTabIndex == 3) {
				menu.setHeaderTitle(R.string.CM_WP_Header_Display_Options);		
			}
			
		} else {
			
			if (tabHost.getCurrentTab() == 0) {
				menu.setHeaderTitle(R.string.CM_Trip_Options);	
			}
			
			if (tabHost.getCurrentTab() == 1) {
				menu.setHeaderTitle(R.string.CM_Routes_Options);	
			}
			
			if (tabHost.getCurrentTab() == 2) {
				menu.setHeaderTitle(R.string.CM_Route_Options);	
			}
			
			if (tabHost.getCurrentTab() == 3) {
				menu.setHeaderTitle(R.string.CM_Waypoint_Options);	
			}
		}
		
		// Runs after every context menu build, whichever header was chosen.
		resetWaypointSelection();
	}
	
	//------------------------------------------------------------------------------
    // Main Menu
	//------------------------------------------------------------------------------
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }
	
	//------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		
		// Every background task is cancelled before the activity goes away.
		cancelLoadTask();
		cancelLogTask();
		cancelSaveTask();
		cancelExportTask2();
		cancelTrackingTask();
		cancelFileTask();
		cancelKmzTask();
		cancelExportTask();
		
		super.onDestroy();
	}
    
	//------------------------------------------------------------------------------
    @Override
	public void onNewIntent (Intent intent) {
    	super.onNewIntent(intent);
    	handleIntentExtras(intent);    	
    }
    
    //------------------------------------------------------------------------------
    // onOptionsItemSelected
  	//------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	//------------------------------------------------------------------------------
 	@Override
    protected void onPause() {
		
		// Only the load, log, save and second export tasks stop on pause. Tracking, file, KMZ and
		// the other export task keep running until onDestroy.
		cancelLoadTask();
		cancelLogTask();
		cancelSaveTask();
		cancelExportTask2();
		
		unregisterReceiver(gpsReceiver);
		progressBar.setVisibility(View.GONE);
		
		super.onPause();
	}
    
	//------------------------------------------------------------------------------
    // Options Menu
	//------------------------------------------------------------------------------
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The options key drives the in-layout menu by the actionModeActive state; no system menu
	    // items are added.
	    setMenuVisible(!actionModeActive);
	    return true;
    }
    
	/**
	 * Location requests use codes 100–199 and storage requests use 200–299. On a grant, the code
	 * picks the action that asked for the permission, so it runs again now. Codes here must match
	 * those passed to requestLocationPermission and requestStoragePermission.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		
		// 100 - 199
		if (requestCode >= 100 && requestCode < 200) {
		     // An empty grantResults counts as a denial.
		     if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            if (requestCode == 100) {
		            	showToast(getString(R.string.T_Permission_granted_choose_again));
		            } else if (requestCode == 101) {
		            	startLogging();
		            } else if (requestCode == 102) {
		            	startGpsService("singleWP",0,0);
		            } else if (requestCode == 103) {
		            	showEventWaypointDialog();
		            } else if (requestCode == 104) {
		            	startGps();
		            } else if (requestCode == 105) {
		            	scheduleLogging();
		            } else if (requestCode == 110) {
		            	checkCompassSensors();
		            } else {
		            	showToast(getString(R.string.T_Permission_granted_choose_again));
		            }
		            
		     } else {
		    	 // compassCalls counts location denials for the life of this activity. From the
		    	 // second denial on, the longer message and an App Settings button are shown.
		    	 compassCalls++;
		    	 // if permission denied
		    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	    
		    	 builder.setTitle(R.string.D_T_Permission_GPS);
		    	 
		    	 if (compassCalls > 1) {
		    		 builder.setMessage(getString(R.string.D_M_Permission_GPS_long,getString(R.string.app_name_dialogs)));
		    	 } else {
		    		 builder.setMessage(getString(R.string.D_M_Permission_GPS,getString(R.string.app_name_dialogs))); 
		    	 }
		    	  
		    	 builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    		     
		    		 @Override
					public void onClick(DialogInterface dialog, int which) {
		    			 // OK asks again with the same request code, so a later grant still
		    			 // reaches the right action.
		    			 requestLocationPermission(requestCode);
		    		 }
		    		 });
		    		 
		    	if (compassCalls > 1) {
		    		final String packageName = getPackageName();
			    	builder.setNeutralButton(R.string.B_App_Settings,
			    	new DialogInterface.OnClickListener() {
			    		     
			    			@Override
			    	        public void onClick(DialogInterface dialog, int which) {
			    				
			    				try {
			    					// Any failure to open the system settings screen is swallowed
			    					// and the dialog just closes.
			    					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			    					intent.setData(Uri.parse("package:" + packageName));
			    					startActivity(intent);
			    				} catch (Exception e) {
			    				}
			    			}
		    		 });
		    	}
				    		 
			    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			    		 
			        public void onClick(DialogInterface dialog, int which) {
			            showToast(getString(R.string.T_Permission_GPS_denied));
			        }
			     });
					    	    	 
			    builder.show();
		    	 
		     }
		}
		
	    // 200-299
	    if (!(requestCode >= 200)) return;
	    if (requestCode >= 300) return;
		        
        // Codes below 200, including the location codes handled above, and codes from 300 up stop
        // before this point. Only 200–299 reach the storage handling.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // if permission granted
        	if (requestCode == 200) {
            	showToast(getString(R.string.T_Permission_granted_choose_again));
	        } else if (requestCode == 201) {
	        	exportTrip();
	        } else if (requestCode == 202) { 
	        	showReportOptions();
	        } else if (requestCode == 203) { 
	        	finalizeTrip();
	        } else if (requestCode == 204) { 
	        	saveDatabaseToFile();
	        } else if (requestCode == 205) { 
	        	exportAndReset();
	        } else if (requestCode == 206) { 
	        	openTripsActivity("display");
	        } else if (requestCode == 207) { 
	        	openStorageSettings();
	        } else if (requestCode == 208) { 
	        	openDataViewer();
	        } else if (requestCode == 211) { 
	        	exportRouteFromTrip();
	        } else if (requestCode == 212) { 
	        	exportRouteFromRoutes();
	        } else if (requestCode == 221) { 
	        	exportWaypoint();
	        } else if (requestCode == 222) { 
	        	exportWaypoints();
	        } else if (requestCode == 231) { 
	        	markDialogShown(3);
				refreshTabs();
	        } else if (requestCode == 241) { 
	        	showTemplatesDialog();
	        } else if (requestCode == 242) { 
	        	checkCallQuota();
	        } else if (requestCode == 250) { 
	        	openMapForRoute(errorCount,exportRouteId);
	        } else {
	        	showToast(getString(R.string.T_Permission_granted_choose_again));
	        }
        } else {
     
        	// pendingAction counts storage denials the same way compassCalls counts location
        	// denials. The second one brings the long text and App Settings button.
        	pendingAction++;
        	
        	// if permission denied
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
               
            builder.setTitle(R.string.D_T_Permission_Storage);
            
            if(pendingAction > 1) {
            	builder.setMessage(getString(R.string.D_M_Permission_Storage_long,getString(R.string.app_name_dialogs)));
            } else {
                builder.setMessage(getString(R.string.D_M_Permission_Storage,getString(R.string.app_name_dialogs)));
            }
                    
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	// Asks again with the original code, so the matching action runs if this retry
                	// is granted.
                	requestStoragePermission(requestCode);
                }
                });
            
            if(pendingAction > 1) {
            	final String packageName = getPackageName();
            	builder.setNeutralButton(R.string.B_App_Settings,
            	new DialogInterface.OnClickListener() {
            		     
            			@Override
            	        public void onClick(DialogInterface dialog, int which) {
            				
            				try {
            					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            					intent.setData(Uri.parse("package:" + packageName));
            					startActivity(intent);
            				} catch (Exception e) {
            				}
            			}
            	 });
            }
            	 
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            
                public void onClick(DialogInterface dialog, int which) {
                    showToast(getString(R.string.T_Permission_Storage_denied));
                }
             });
            
            builder.show();        	
        }
	}

    @Override
	protected void onResume() {
    	super.onResume();
    	
        IntentFilter i = new IntentFilter();
        
        i.addAction("ldl_bc-to-main");            
        // Registered here and unregistered in onPause, so broadcasts sent while paused are not
        // received.
        registerReceiver(gpsReceiver , i);
        
        hideInfoBar();
        
        // autoScroll is true only on the first resume. That resume refreshes after loading, and
        // later resumes take the autoSave branch.
        if (autoScroll) {
        	refreshAfterLoad(true);
        	autoScroll = false;
        } else {
        	// When autoSave was cleared, this one resume skips stopLoggingIfActive and re-arms the
        	// flag for the next resume.
        	if (autoSave) {
        		stopLoggingIfActive(true);
        	} else {
        		autoSave = true;
       	 	}
        }
        
        restoreState();
    }
    
    //------------------------------------------------------------------------------
    @Override
	protected void onStop() {
    	super.onStop();
   	}

    //------------------------------------------------------------------------------
    //  Menu and option handlers
	//------------------------------------------------------------------------------
    public void routes_edit_info(View view) {
    	// The id of the tapped row view is kept, and later actions use it as the route id.
    	lastRouteViewId = view.getId();
    	selectMode(lastRouteViewId);
	}
    
    //------------------------------------------------------------------------------
    public void routes_show_options(View view) {
    	// store view id for details
    	lastRouteViewId = view.getId();
    	showContextMenu(view);
    }

    //------------------------------------------------------------------------------
    public void startEventWP(View view) {
    	
    	if (!blockPref) {
    		if (!checkRouteHint("eventWP")) return;
    		showEventWaypointDialog();
    	} else {
    		setMenuVisible(false);
    		showNoLicenseDialog();
    	}
    }

    //------------------------------------------------------------------------------
    public void waypoints_edit_info(View view) {
    	
    	lastWaypointViewId = view.getId();
    	editWaypoint(activeRoute, lastWaypointViewId);
	}

    //------------------------------------------------------------------------------
    public void waypoints_show_options(View view) {
    	lastWaypointViewId = view.getId();
    	showContextMenu(view);
    }
    
    //------------------------------------------------------------------------------
    public void waypoints_show_view_options(View view) { 
    	// Tells onCreateContextMenu to show the waypoint display-options header instead of the
    	// plain waypoint one.
    	contextTabIndex = 3;
    	showContextMenu(view);
    }
    
    //------------------------------------------------------------------------------
	//  Utility methods
	//------------------------------------------------------------------------------
    private boolean shouldShowTrackingHint() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing preference counts as "yes", so the hint shows until it is stored as something
    	// else.
    	if (prefs.getString("showTrackingHint", "yes").equals("yes")) {
    		return true;
    	}
    	
    	return false;
    }
    
    //------------------------------------------------------------------------------
    private void closeActivity() {	
		finish();
	}
    
    //------------------------------------------------------------------------------
    private void showDefaultWaypointDialog() {
		    	
    	setMenuVisible(false);
    	
    	String[] wp_views = getResources().getStringArray(R.array.Vwp_show_nr);
    	String[] wp_items = getResources().getStringArray(R.array.wp_show_nr);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(getString(R.string.D_T_Config_Default_WP_No));
    	// wp_views and wp_items are parallel arrays. The preselected item is where the current
    	// count appears in wp_views, and the chosen position is handed to setWaypointShowNr.
    	builder.setSingleChoiceItems(wp_items, NavFormat.indexOfString(wp_views,String.valueOf(waypointShowCount)), new DialogInterface.OnClickListener() {
    	
    	    @Override
			public void onClick(DialogInterface dialog, int item) {
    	  		    	  	
    	    	setWaypointShowNr(item);
    	    	dialog.dismiss();
    	    }
    	});
    	
    	builder.setNegativeButton(R.string.Cancel, null);
    	builder.show();
    }

    //------------------------------------------------------------------------------
    private void openHelp() {
    	Intent intent = new Intent(this, Ahelp.class);
		startActivity(intent);
		return;
	}
    
    //------------------------------------------------------------------------------
    private void exportWaypoints() {
    	// When permission is missing, the request is sent with code 222 and
    	// onRequestPermissionsResult calls this method again on a grant. The other export methods
    	// work the same way with their own codes.
    	if (requestStoragePermission(222)) {
	    	showExportOptions(activeRoute, 0, "exportWaypoints");
    	}
    }
    
    //------------------------------------------------------------------------------
    private void exportRouteFromTrip() {
    	if (requestStoragePermission(211)) {
    		showExportOptions(activeRoute, 0, "exportRoute");
    	}
	}
    
    //------------------------------------------------------------------------------
    private void exportRouteFromRoutes() {
    	if (requestStoragePermission(212)) {
    		// The route comes from the last tapped row in the routes list, not from activeRoute.
    		showExportOptions(lastRouteViewId, 0, "exportRoute");
    	}
	}
    
    //------------------------------------------------------------------------------
    private void exportWaypoint() {
		// export a single waypoint
    	if (requestStoragePermission(221)) {
    		showExportOptions(activeRoute, lastWaypointViewId, "exportWaypoint");
    	}
	}

    //------------------------------------------------------------------------------
    private void exportTrip() {
    	if (requestStoragePermission(201)) {
    		showExportOptions(0, 0, "exportTrip");
    	}
    }
    
	//------------------------------------------------------------------------------
}
