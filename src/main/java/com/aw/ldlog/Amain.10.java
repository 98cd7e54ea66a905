package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

/**
 * Activity whose unit and format fields are passed to every export. The tasks are inner classes so
 * they can read those fields and call the activity's helpers.
 */
public class Amain extends Activity {

    private RouteDataTask helper;
    // units and formats
    private int unitDistSpeed=0;
    /**
     * This starts at 1 while the other unit settings start at 0.
     */
    private int unitPosition=1;
    private int unitDateTime=0;
    private int unitReserved=0;
    private int foresailUnit=0;
    private int unitWindStrength=0;
    private int temperatureUnit=0;
    private String language="en";

    // :::::: EXPORT TASKS :::::::

    // create a CSV Zip report
    public class ZipExportTask extends AsyncTask<Integer, Integer, String> { // arguments: input, progress, output
        String sourcePath;
        String fileName;

        ZipExportTask(String sourcePath, String fileName) {
            this.sourcePath=sourcePath;
            this.fileName=fileName;
        }

        /**
         * Runs off the UI thread; the spinner is shown in onPreExecute and hidden in
         * onPostExecute, both on the UI thread.
         */
        @Override
        protected String doInBackground(Integer... params) {
            
            // If zipping throws, this initial value is returned unchanged and onPostExecute
            // reports that the zip could not be created.
            String fileZipped="";
            try {
            	fileZipped=ZipExporter.zipDirectory(this.sourcePath, this.fileName);
            } catch (Exception e) {
                
            };
        
            return fileZipped;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        protected void onPostExecute(String fileZipped) {
            // hide spinner
            setProgressVisible(false);
            if( ! fileZipped.equals("")) {
            	showToast(getString(R.string.T_CSV_Zip_File_created));
            	shareFile(fileZipped);
            }
            else
            	showToast(getString(R.string.T_CSV_Zip_File_could_not_be_created));
        }

        protected void onCancelled() {
        };
    }


    // create trip report or CSV reports task
    public class ReportExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;
        private int format;
		private int tripId;


        ReportExportTask(Context context, int format, int tripId) {
            this.context=context;
            // The format code also picks the dialog shown after export: 3 gets the CSV send
            // dialog.
            this.format=format; // 3: CSV
            this.tripId=tripId; // not used for CSV
        }

        // returns array of results { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
        @Override
        protected String[] doInBackground(String... params) {
           
            String[] result={"false","false","false"};
            // Format 3 exports CSV through exportReports and ignores tripId; every other format
            // builds a report for the single trip.
            if( format != 3)
            	result=ExportFiles.exportTripReport(this.context, ((App)getApplication()).e().getReadableDatabase(),format, tripId, language, unitDistSpeed, unitPosition, unitDateTime,foresailUnit,unitWindStrength,temperatureUnit,sailingMode);            		
            else
            	result=ExportFiles.exportReports(this.context, ((App)getApplication()).e().getReadableDatabase(), 0, format, language, unitDistSpeed, unitPosition, unitDateTime,foresailUnit,unitWindStrength,temperatureUnit,sailingMode);
            

            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        protected void onPostExecute(final String[] result) {
            // hide spinner
            setProgressVisible(false);
            // The message is shown whether the export succeeded or not; the dialog follows only on
            // success.
            showToast(result[1]);

            // Listeners run after this method returns, so the values they need are copied into
            // final locals for the anonymous classes to capture.
            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String filename=result[4];
                final int fmt=format;
                final int tripid=tripId;

                // Text reports offer to open the file; CSV offers to zip it and send it.
                if(format != 3) { // text format -> ask to open
	                AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle(R.string.D_T_Trip_Report_saved_successfully);
	                // open message
	                String message=String.format (getString(R.string.D_M_Trip_Report_saved_successfully),filename);
	                builder.setMessage(message);
	                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        openReportView(filename,filefull,fmt,tripid);
	                    }
	                });
	                builder.setNegativeButton(R.string.No, null);
	                builder.show();
                }
                else {// CSV format -> ask to share
	                AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle(R.string.D_T_Trip_Report_saved_successfully);
	                // open message
	                String message=String.format (getString(R.string.D_M_Trip_Report_CSV_saved_successfully),getString(R.string.app_name_dialogs),filename);
	                builder.setMessage(message);
	                builder.setPositiveButton(R.string.OK, null);
	                builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // The CSV file name and full path go to the zip task, which shares the
	                        // archive if it is created.
	                        startZipTask(filename, filefull);
	                    }
	                });
	                builder.show();
                }
            }
        }

        protected void onCancelled() {
        };
    }

    
    
    // create a KML Report task
    public class KmlExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;

        KmlExportTask(Context context) {
            this.context=context;
        }

        // params: 0 trip type, 1 route, 2 file name, 3 format kml/kmz, 4 pictures, 5 boat details
        protected String[] doInBackground(String... params) {
            
         
            int routeRef=0;
            int typeTrip=0;
            int format=0;
            boolean pictures=false;
            int boatDetails=0;
            String fileName="";

            // params must hold six entries in this order; a non-numeric entry throws
            // NumberFormatException on the background thread.
            typeTrip=Integer.parseInt(params[0]);
            routeRef=Integer.parseInt(params[1]);
            fileName=params[2];
            format=Integer.parseInt(params[3]);
            pictures=Boolean.parseBoolean(params[4]);
            boatDetails=Integer.parseInt(params[5]);
            // returns array of results { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
            String[] result=ExportFiles.exportKml(this.context, ((App)getApplication()).e().getReadableDatabase(), typeTrip, routeRef, fileName, format, pictures, boatDetails,
            		language,  unitDistSpeed, unitPosition, unitDateTime, foresailUnit,  unitWindStrength, temperatureUnit, sailingMode);


            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        protected void onPostExecute(String[] result) {
            // hide spinner
            setProgressVisible(false);
            showToast(result[1]);

            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String mimetype=result[3];
                final String filename=result[4];

	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            // The length check keeps substring in range; the match is case-sensitive, so only
	            // a path ending in lowercase "kmz" gets the KMZ title.
	            if(filefull.length()>3 && filefull.substring(filefull.length()-3).equals("kmz"))
	            	builder.setTitle(R.string.D_T_KMZ_File_saved_successfully);
	            else
	            	builder.setTitle(R.string.D_T_KML_File_saved_successfully);
	            // open message
	            String message=String.format (getString(R.string.D_M_File_saved_successfully),filename);

	            builder.setMessage(message);
	            builder.setPositiveButton(R.string.OK, null);
	            builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        shareExportFile(filefull,true);
	                    }
	                });

	            // The negative button is used for Open here, not for dismissing the dialog.
	            builder.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        viewKmlFile(filefull,mimetype);
	                    }
	                });
	            builder.show();
	            


            }

        }

        protected void onCancelled() {
        };
    }

    // create a GPX Report task
    public class GpxExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;

        GpxExportTask(Context context) {
            this.context=context;
        }

        protected String[] doInBackground(String... params) {
            int routeRef=0;
            int typeTrip=0;
            int format=0;
            String fileName="";

            // params must hold four entries: trip type, route, file name and format.
            typeTrip=Integer.parseInt(params[0]);
            routeRef=Integer.parseInt(params[1]);
            fileName=params[2];
            format=Integer.parseInt(params[3]);

            String[] result=ExportFiles.exportGpx(this.context, ((App)getApplication()).e().getReadableDatabase(), typeTrip, routeRef, fileName, format,
            		language,  unitDistSpeed, unitPosition, unitDateTime, foresailUnit,  unitWindStrength, temperatureUnit, sailingMode);
 
            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        // { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
        protected void onPostExecute(String[] result) {
            // hide spinner
            setProgressVisible(false);
            showToast(result[1]);

            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String filename=result[4];

	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            builder.setTitle(R.string.D_T_GPX_File_saved_successfully);
	            // open message
	            String message=String.format (getString(R.string.D_M_File_saved_successfully),filename);
	            builder.setMessage(message);
	            builder.setPositiveButton(R.string.OK, null);
	            builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        shareGpxFile(filefull);
	                    }
	                });

	            builder.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        viewGpxFile(filefull);
	                    }
	                });
	            builder.show();
	            
            }

        }

        protected void onCancelled() {
        };
    }

    
    /**
     * Every export and recalculation task reads this flag when its background work runs, not when
     * the task is created.
     */
    private boolean sailingMode=false;
    private boolean firstRun=true;


    
    // update route Waypoints stats in Background
    public class RouteRecalcTask extends AsyncTask<Integer, Integer, Integer> { // arguments: trip id,  void , integer

		int tripId=0;
		boolean notify=false;
        RouteRecalcTask(int tripId,boolean notify) {
        	this.tripId=tripId;
        	this.notify=notify;
        }

        /**
         * The varargs parameter shadows the field and is ignored; only the trip id given to the
         * constructor is used.
         */
        protected Integer doInBackground(Integer... tripId) {
        	// A trip id of zero or less skips the recalculation, but onPostExecute still clears
        	// the busy flags, hides the spinner and refreshes the tabs.
        	if(this.tripId>0)
        		WaypointDb.updateRouteStats(((App)getApplication()).e().getWritableDatabase(), this.tripId ,sailingMode);

            return 0;
        }

        /**
         * The busy flags are cleared before the tabs refresh, so the refreshed tabs do not see a
         * recalculation still marked as running.
         */
        protected void onPostExecute(Integer result) {
        	clearBusyFlags();
            setProgressVisible(false);
            refreshTabs();
        	// The toast appears only when the caller asked for it. The stats have already been
        	// updated by then.
        	if(this.notify)
                showToast(getString(R.string.T_Recalculating_Route));
        }
        
        protected void onCancelled() {
        }

    }
    private TabHost tabHost;
    private TextView statusView;
    
}
