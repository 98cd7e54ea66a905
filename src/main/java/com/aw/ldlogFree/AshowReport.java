/*
 * Displays a report file whose path and type arrive as intent extras, then offers to send it or
 * open it in another app. onCreate chooses the view from the file's extension. An html file loads
 * straight into the WebView through a ReportWebViewClient, while any other file goes to a
 * background ReportLoadTask and the ScrollView shows the text. The fileType set there later steers
 * BclickOpenView, and onDestroy cancels the load task if it is still running. An empty file name
 * shows an error toast and closes the activity at once.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class AshowReport extends Activity {
	
	private String fileName = "";
	/**
	 * Whenever a file name is present, onCreate overwrites this from the extension, so the value
	 * read from the extras only survives when the name is empty, and in that case the activity
	 * finishes.
	 */
	private int fileType = 1;  // 1 txt, 2 html
	
	private WebView webView;
	private ScrollView scrollView;
    /**
     * Unlike the other views this field is package-visible, so other classes in this package can
     * reach the text view.
     */
    TextView reportText;
	
    /**
     * Only set for text reports and stays null for html; cancelReportTask checks for null before
     * touching it.
     */
    private ReportLoadTask reportTask;
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        // get report details from intent
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// Missing keys fall back to 0 and null. The type read here is replaced by the
			// extension check below.
			fileType = extras.getInt("report_file_type");
			fileName = extras.getString("report_filename");
		}
		
        setContentView(R.layout.showreport); 
        
        // The indicator can be shown before the report views are looked up because setContentView
        // has already run. setLoading is public, so helpers that are handed this activity can also
        // reach it.
        setLoading(true);
        
        // Layout Elements
        scrollView = (ScrollView)findViewById(R.id.scrollTVreport);
        reportText = (TextView)findViewById(R.id.TVreport);
        
        webView = (WebView)findViewById(R.id.WVreport);
        
        if (!fileName.equals("")) {
        	
        	// check file name for file ending
        	String end = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());

        	// The comparison is case-sensitive, so only a lowercase html ending selects the
        	// WebView.
        	if (end.equals("html")) {
        		// html report, use web view
        		
        		fileType = 2;
        		scrollView.setVisibility(View.GONE);
        		webView.setVisibility(View.VISIBLE);
        		webView.setWebViewClient(new ReportWebViewClient(this));
        		// The WebView reads the file directly from its absolute path, so no background
        		// task is started for html.
        		webView.loadUrl("file://" + fileName);
        		
        	} else {
        		// txt report, use file load task
        		
        		fileType = 1;
        		webView.setVisibility(View.GONE);
        		scrollView.setVisibility(View.VISIBLE);
        		
        		 // load report in background
                reportTask = new ReportLoadTask(this);
        	    // The task is given this activity, and the file name is its single parameter.
        	    reportTask.execute(fileName);
        	}
			
        } else {
        	showToast(getString(R.string.E_could_not_read_file));
        	// The toast is shown before finish so the error message is still visible after the
        	// activity closes.
        	finish();
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
	}

	@Override
	protected void onPause() {
		super.onPause(); 
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling after super.onDestroy keeps a text load that is still running from carrying
		// on for a screen that is gone.
		super.onDestroy(); 
		
		// cancel task
		cancelReportTask();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/****** Button clicks ******/
	
	public void BclickClose(View target) {
		//close activity
		
		hideKeyboard (target);
		
		finish();
	}
	
	/**
	 * Shares the report file as a stream attachment. The chooser only appears when at least one
	 * app resolves the send intent; otherwise a toast reports that none was found.
	 */
	public void BclickSend(View target) {
		// send report via chooser
		
		try {
        	Intent intentActivity = new Intent();
        	intentActivity.setAction(android.content.Intent.ACTION_SEND);

        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	// The wildcard type means any app that accepts attachments qualifies, whether the
        	// report is txt or html.
        	intentActivity.setType("*/*");
        	
        	Uri fileUri = Uri.fromFile(new File(fileName));
        	
        	intentActivity.putExtra(Intent.EXTRA_STREAM, fileUri);
    		
        	
        	// use resolveActivity to find a suitable app
          	if (intentActivity.resolveActivity(getPackageManager()) != null) {
          		// Apps Available -> show Chooser
          		
            	startActivity(Intent.createChooser(intentActivity, getString(R.string.D_T_Chooser_SendReport)));

          		
          	} else {
          		// no App for sending report found
        		showToast(getString(R.string.T_No_Sending_App_Found));
          	}
       
        } catch (Exception e) {
        	// Any exception while building or starting the intent ends in the same no-sending-app
        	// toast.
        	showToast(getString(R.string.T_No_Sending_App_Found));
        }
	}
	
	/**
	 * For html reports, builds a chooser that lists text viewers plus every browser found. For
	 * other reports, only text viewers are offered.
	 */
	public void BclickOpenView(View target) {
		// open report file with chooser
		
		try {
        	     
			if (fileType == 2) {
				// open html file with view
				
				Uri fileUri = Uri.fromFile(new File(fileName));
	            
				PackageManager packageManager = getPackageManager();
	            List<ResolveInfo> list = null;
	            
	            // check for browser, supporting html files
	            Intent tempIntent = new Intent(Intent.ACTION_VIEW);
	            // This intent is only used to ask which apps handle http pages of type text/html;
	            // it is never started. It just makes browsers show up in the query.
	            tempIntent.setDataAndType(Uri.parse("http://www.trip-app.example"), "text/html");
	            
	            // if a browser supporting html is available, show a chooser with this as one option
	            list = packageManager.queryIntentActivities(tempIntent, 0);
	            // One labeled intent is made per browser found, so two browsers give a two-element
	            // array. Each entry is bound to that browser's component and points at the local
	            // report file.
	            Intent[] initialChooser = new Intent[list.size()];
	            for (int i = 0; i < list.size(); i++) {
	                ResolveInfo info = list.get(i);
	                String packageName = info.activityInfo.packageName;
	                Intent intent = new Intent();
	                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
	                intent.setAction(Intent.ACTION_VIEW);
	                
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                
	                intent.setData(fileUri);
	                // The LabeledIntent keeps the browser's own label and icon so it looks normal
	                // in the chooser.
	                initialChooser[i] = new LabeledIntent(intent, packageName, info.loadLabel(packageManager), info.icon);
	            }
	             
	            // create chooser with all intent adds for html view
	        	Intent intentActivity = new Intent();
	        	intentActivity.setAction(Intent.ACTION_VIEW);
	        	
	        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	intentActivity.setDataAndType(fileUri, "text/*");
	        	
	        	// use resolveActivity to find a suitable app
	          	if (intentActivity.resolveActivity(getPackageManager()) != null || initialChooser.length > 0) {
	          		// Apps Available -> show Chooser
	            	
	          		Intent chooser = Intent.createChooser(intentActivity, getString(R.string.D_T_Chooser_ViewReport));

	          		// EXTRA_INITIAL_INTENTS adds the browser entries as extra targets next to the
	          		// ones resolved for the base intent.
	          		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialChooser);
	          		
	            	startActivity(chooser);
	          	} else {
	          		// no App for viewing report found
	        		showToast(getString(R.string.T_No_Viewing_App_Found));
	          	}
				
				
			} else {
				// open text file with view
	                    
	        	Intent tempIntent = new Intent();
	        	
	        	Intent intentActivity = new Intent(Intent.ACTION_VIEW);
	        	
	        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	intentActivity.setDataAndType(Uri.fromFile(new File(fileName)), "text/*");
	      		
	        	// use resolveActivity to find a suitable app
	          	if (intentActivity.resolveActivity(getPackageManager()) != null) {
	          		// Apps Available -> show Chooser
	          		
	            	startActivity(Intent.createChooser(intentActivity, getString(R.string.D_T_Chooser_ViewReport)));

	          		
	          	} else {
	          		// no App for viewing report found
	        		showToast(getString(R.string.T_No_Viewing_App_Found));
	          	}
			}
		       
        } catch (Exception e) {
        	// Any exception in either branch ends in the same no-viewing-app toast.
        	showToast(getString(R.string.T_No_Viewing_App_Found));
        }
	}
	
	
	//***** Functions *****
	
	private void hideKeyboard (View target) {
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the tapped view. The flag value 0 asks for no special hide
		// behaviour.
		inputManager.hideSoftInputFromWindow(target.getWindowToken(),0);
	}
	
	// show or hide loading indicator
	public void setLoading (boolean loading) {
		
		// The progress bar is looked up on every call rather than kept in a field.
		ProgressBar PBworking = (ProgressBar)findViewById(R.id.PBworking);
		if (loading) {
			PBworking.setVisibility(View.VISIBLE);
		} else {
			PBworking.setVisibility(View.GONE);
		}
	}
	
	private void cancelReportTask () {
		// Only a task in RUNNING state is cancelled; passing true also interrupts its background
		// thread.
		if (reportTask != null && reportTask.getStatus() == AsyncTask.Status.RUNNING) {
			reportTask.cancel(true);
		}
    }
	
    // Show a content toast message
	private  void showToast (String txt) {
		Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
    	toast.show();
	}
}
