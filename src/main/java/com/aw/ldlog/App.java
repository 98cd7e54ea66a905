package com.aw.ldlog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

//Manage the application and provide access to methods that are shared between activities/services
//Starts up the database connection and keeps it alive for easy access
//holds 3 shared instances for global access

@SuppressLint("NewApi")  public class App extends Application {
	
	//Application Variables
	private LogDbHelper database;
	
	/**
	 * The three shared slots start as null, and the getters return null until the matching setter
	 * runs. A setter just replaces the reference.
	 */
	private BingMapTileSource primary = null;
	private BingMapTileSource secondary = null;
	private BingMapTileSource tertiary = null;
	
	//------------------------------------------------------------------------------------------
	//application methods
	
	//start up the database connection and create instance of the database query manager
	private void createDatabase() {
		this.database = new LogDbHelper(this);
	}
	
	//delete/create the database
	public void resetDatabase(){
		// The open helper is closed before its file is deleted.
		if (this.database != null)
			this.database.close();
		
		// A new helper is created only when deleteDatabase2 reports success.
		if (LogDbHelper.deleteDatabase2(this)) {
			this.createDatabase();
		}
	}
	
	//access methods for the shared instances
	public BingMapTileSource getPrimary() {
		return this.primary;
	}
	
	public void setSecondary (BingMapTileSource secondary) {
		this.secondary = secondary;
	}

	public BingMapTileSource getSecondary() {
		return this.secondary;
	}
	
	//get open connection to database
	public LogDbHelper getDatabase() {
		// Recreates the helper on demand if nothing has created it yet.
		if (this.database == null)
			createDatabase();
		return this.database;
	}
	
	
	//set up the environment
	@Override
	public void onCreate() {
		super.onCreate();

		// Created at startup so that getDatabase normally returns the existing helper.
		createDatabase();

		//replace the VM policy with one without any detections or penalties
		if (Build.VERSION.SDK_INT >= 24) {
			  StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
			  StrictMode.setVmPolicy(policy);
			}
		
		// Runs at every process start, so the channels exist before any component posts a
		// notification.
		ApiCompat.createNotificationChannels(this);
	}

	public void setTertiary(BingMapTileSource tertiary) {
		this.tertiary = tertiary;
	}

	public BingMapTileSource getTertiary() {
		return tertiary;
	}

	public void setPrimary(BingMapTileSource primary) {
		this.primary = primary;
	}
}
