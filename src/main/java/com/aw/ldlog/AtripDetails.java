/*
 * Shows the summary of one trip. onCreate takes the trip file name, database path, display units,
 * language and sailing mode from the launching intent, sets up the layout (swiping off, options
 * button hidden, sailing rows shown only in sailing mode) and then starts a TripSummaryTask with
 * those settings. The image button opens a gallery for the trip's database, and the map button
 * starts AmapOsm with the same extras passed through unchanged.
 */
package com.aw.ldlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.aw.ldlogFree.R;

public class AtripDetails extends Activity
{ 
 	/**
 	 * Public and hidden in onCreate; setProgressVisible toggles it.
 	 */
 	public ProgressBar progressBar;
	/**
	 * Kept so onDestroy can cancel it.
	 */
	private TripSummaryTask statsLoader;
	private String filename;
	private String dbFilePath;
	private int unitDistSpeed = 0;		
	private int unitDatetime = 0;
	private int unitPosition = 1;
	private int foresailUnit = 0;
	private int windstrengthUnit = 0;
	private int temperatureUnit = 0;
	private boolean sailingMode = false;
	private String language = "en";
	
	/**
	 * The task is started last in onCreate, after the layout and progressBar exist, and is given
	 * this activity as its context.
	 */
	private void loadTripData()
	{
		statsLoader = new TripSummaryTask(this,
				                          dbFilePath,
				                          language,
				                          unitDistSpeed,
				                          unitPosition,
				                          unitDatetime,
				                          sailingMode);		
		
		// An AsyncTask can execute only once, which is why a new task is created on each call.
		statsLoader.execute(new Integer[0]);
	}

	
	public void BclickImagesTrip(View v)
	{
		BitmapLoader.openGallery(this, dbFilePath, "", unitDatetime, 0, 0);
	}
	
	/**
	 * Uses the same extra keys that onCreate reads, so the map gets the same settings this screen
	 * received.
	 */
	public void BclickMapTrip(View v)
	{
		Intent myIntent = new Intent(this, AmapOsm.class);
		myIntent.putExtra("filename", filename);
		myIntent.putExtra("DBfilepath", dbFilePath);
		myIntent.putExtra("sailing_mode", sailingMode);
		myIntent.putExtra("language", language);
		
		myIntent.putExtra("unit_dist_speed", unitDistSpeed);
		myIntent.putExtra("unit_datetime", unitDatetime);
		myIntent.putExtra("unit_position", unitPosition);
		myIntent.putExtra("s_unit_foresail", foresailUnit);
		myIntent.putExtra("s_unit_windstrength", windstrengthUnit);
		myIntent.putExtra("s_unit_temperature", temperatureUnit);
		startActivity(myIntent);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent;
		
		Bundle extras;
		ImageButton IBtripImages, IBtripOptions;		
		CcustomViews.SwipeableScrollView TripContainer;


		intent = getIntent();
		extras = intent.getExtras();
			
		// When extras exist, any missing key overwrites the field defaults: ints become 0,
		// sailingMode false and strings null. So unitPosition's 1 and language's "en" only survive
		// when there are no extras at all.
		if(extras != null)
		{
			filename = extras.getString("filename");
			dbFilePath = extras.getString("DBfilepath");
			sailingMode = extras.getBoolean("sailing_mode");
			unitDistSpeed = extras.getInt("unit_dist_speed");
			unitDatetime = extras.getInt("unit_datetime");
			unitPosition = extras.getInt("unit_position");
			foresailUnit = extras.getInt("s_unit_foresail");
			windstrengthUnit = extras.getInt("s_unit_windstrength");
			temperatureUnit = extras.getInt("s_unit_temperature");
			language = extras.getString("language");
		}
		

		
		setContentView(R.layout.tripdetails);
		
		IBtripImages = (ImageButton)findViewById(R.id.IBtripImages);
		IBtripOptions = (ImageButton)findViewById(R.id.IBtripOptions);
		TripContainer = (CcustomViews.SwipeableScrollView)findViewById(R.id.TripContainer);
		
		// The shared trip layout is used here for a single trip, so swiping and clicking the title
		// row are turned off.
		TripContainer.setIsSwipeable(false);
		findViewById(R.id.VtripTitleRow).setClickable(false);		
		
		IBtripImages.setVisibility(View.VISIBLE);	
		
		IBtripOptions.setVisibility(View.GONE);
						
		if(filename != null)
		{
			((TextView)findViewById(R.id.VtripFilename)).setText(filename);
		}
		
		progressBar = (ProgressBar)this.findViewById(R.id.PBworking);		
		progressBar.setVisibility(View.GONE);						

		((TextView)findViewById(R.id.TVtitle)).setText(getString(R.string.Ti_Trip_details, 
				                                                       getString(R.string.app_name_titlebar)));
	
		// The three sailing rows are shown only in sailing mode.
		if(sailingMode == false)
		{
			((TableRow)findViewById(R.id.tripSF1)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.tripSF2)).setVisibility(View.GONE);
			((TableRow)findViewById(R.id.tripSF3)).setVisibility(View.GONE);
		}
		else
		{
			((TableRow)findViewById(R.id.tripSF1)).setVisibility(View.VISIBLE);
			((TableRow)findViewById(R.id.tripSF2)).setVisibility(View.VISIBLE);
			((TableRow)findViewById(R.id.tripSF3)).setVisibility(View.VISIBLE);
		}

		loadTripData();		
	}
	
	
	@Override
	protected void onDestroy()
	{
		// The loader is cancelled whatever its state; cancelling a finished AsyncTask has no
		// effect.
		if(statsLoader != null)
		{
			statsLoader.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{	
		super.onStop();
	}
	
	
	public void setProgressVisible(boolean visible)
	{
		if(visible)
		{
			progressBar.setVisibility(View.VISIBLE);		
		}
		else
		{
			progressBar.setVisibility(View.GONE);					
		}		
	}	
}
