/*
 * Shows a saved trip report and offers viewing, sending, printing and zipping it. onCreate reads
 * the report path and the export and image types from the launching intent, then loads the report
 * one of two ways: plain text is read on a background task into a scrolling TextView, and HTML is
 * loaded into a WebView whose client routes links to other apps. The zip button runs a background
 * task that builds a zip next to the report and then offers to send it. Printing goes through the
 * platform print service from the WebView, and onResume reports the last print job's state once.
 */
package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class AshowReport extends Activity
{
	/**
	 * Shows plain-text reports; it sits inside scrollView, which is visible only when exportType
	 * is 1.
	 */
	private TextView reportView;
	/**
	 * Kept so onDestroy can cancel a still-running text load.
	 */
	private ReportLoadTask reportLoader;
	/**
	 * Shows HTML reports (exportType above 1) and is also the source of the print document.
	 */
	private WebView webView;
	/**
	 * Absolute path of the report; an empty value makes onCreate show an error and finish.
	 */
	private String reportFilename = "";
	/**
	 * Used only to build the print job name, by swapping its extension for .pdf.
	 */
	private String localFilename = "";
	/**
	 * Derived in onCreate from reportFilename by replacing the extension, so "trip.html" gives
	 * "trip.zip" in the same folder.
	 */
	private String zipPath;
	/**
	 * 1 selects the plain-text view; any larger value selects the WebView and enables the print
	 * and zip buttons.
	 */
	private int exportType = 1;
	/**
	 * 2 embeds images in the zip; 1 adds a large-image note to the zip notice and a confirmation
	 * before printing; 0 uses the text-only zip notice.
	 */
	private int imageType = 0;
	/**
	 * Cleared in onCreate for text reports and for type 2 reports without images, and passed to
	 * the zip export.
	 */
	private boolean includeImages = true;
	private ZipReportTask zipTask;
	private ScrollView scrollView;	
	/**
	 * Set by printPdf and read and cleared by handlePrintStatus in onResume, so each job's status
	 * is toasted once.
	 */
	PrintJob printJob = null;
	
	
	/**
	 * A checked "do not show again" box stores "no", which makes showWaypointHint skip its dialog;
	 * unchecking stores "yes" again.
	 */
	private void saveWaypointHintSetting(boolean enabled)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		
		if(enabled)
		{
			editor.putString("showReportWaypointDataHint", "no");
		}
		else
		{
			editor.putString("showReportWaypointDataHint", "yes");
		}
		
		// commit writes synchronously, so the value is stored before the dialog can close.
		editor.commit();			
	}	
	
	private void showToast(String message)
	{
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	
	/**
	 * Shares any file through a chooser with an ACTION_SEND intent built from a file Uri; when no
	 * app can take it, or building the intent throws, a toast is shown instead.
	 */
	public void sendFile(String filename)
	{
		Intent intent;
		
		try
		{
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
			
			// Checking for a handler first avoids an ActivityNotFoundException from startActivity.
			if(intent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(Intent.createChooser(intent, getString(R.string.D_T_Chooser_SendReport)));
			}
			else
			{
				showToast(getString(R.string.T_No_Sending_App_Found));
			}
		}
		catch(Exception e)
		{
			showToast(getString(R.string.T_No_Sending_App_Found));
		}
		
	}
	
	/**
	 * Runs after the zip task reports success and checks again that the zip exists before offering
	 * OK or Send; otherwise it toasts the failure.
	 */
	public void showZipCompleted()
	{
		File zipFile = new File(zipPath);
		
		if(zipFile.exists())
		{
			AlertDialog alert;
			DialogInterface.OnClickListener SendZipReport = 
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{			      
					sendZip();
				}
				
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_ZIP_File_Completed);
			
			builder.setMessage(String.format(getString(R.string.D_M_ZIP_File_Completed),
					                         zipFile.getName()));
					
			builder.setPositiveButton(R.string.OK, null);
			builder.setNeutralButton(R.string.B_Send, SendZipReport);
			
			alert = builder.create();
			alert.show();				
		}
		else
		{
			showToast(getString(R.string.T_zipfile_could_not_be_created));
		}			
	}
	
	
	/**
	 * Sends the zip directly when it is at most 1 MB; larger files get a confirmation that shows
	 * the size. Example: 1572864 bytes gives 1572864 / 1024 / 1024 = 1.5, shown as "1.50 MB".
	 */
	private void sendZip()
	{
		File zipFile = new File(zipPath);
		double zipSize =  zipFile.length() / 1024.0 / 1024.0;
				
		if(zipSize > 1)
		{
			AlertDialog alert;
			
			DialogInterface.OnClickListener SendFile = 
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{			      
					sendFile(zipPath);
				}				
			};
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Send_check_ZIP_File);
			DecimalFormat df = new DecimalFormat("0.00");
			String formatted = df.format(zipSize);
			formatted = formatted.concat(" MB");
			builder.setMessage(String.format(getString(R.string.D_M_Send_check_File),formatted));			
			
			builder.setPositiveButton(R.string.OK, SendFile);			
			
			builder.setNegativeButton(R.string.Cancel, null);
			alert = builder.create();
			alert.show();
		}
		else
		{
			sendFile(zipPath);
		}
	}
	
	
	/**
	 * Asks for confirmation before building the zip, and the OK button starts the task. The
	 * message depends on imageType: 2 fills the second format slot with an empty string, any other
	 * positive value fills it with the large-image note, and 0 uses a separate HTML-text message.
	 */
	private void confirmZip()
	{
		AlertDialog alert;
		
		DialogInterface.OnClickListener startZipExport = 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{			      
				startZipTask();
			}
		};
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_ZIP_File_Notice);

		if(imageType > 0)
		{
			if(imageType == 2)
			{
				builder.setMessage(String.format(getString(R.string.D_M_ZIP_File_Notice),getString(R.string.app_name_dialogs),""));
			}
			else
			{
				builder.setMessage(String.format(getString(R.string.D_M_ZIP_File_Notice),getString(R.string.app_name_dialogs),
						                         getString(R.string.D_M_ZIP_File_Notice_Large_IMG)));
			}
		}
		else
		{
			builder.setMessage(getString(R.string.D_M_ZIP_File_Notice_HTML_text, getString(R.string.app_name_dialogs) ));
		}
		
		builder.setPositiveButton(R.string.OK, startZipExport);			
		
		builder.setNegativeButton(R.string.Cancel, null);
		alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * An AsyncTask instance can execute only once, so each run creates a new ZipReportTask.
	 */
	private void startZipTask()
	{
		// only start a new zip task if none is running
		if(zipTask == null || zipTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			zipTask = new ZipReportTask(this);
			zipTask.execute(new Integer[0]);
		}
	}

	
	/**
	 * Shared by both background tasks and the WebView client to show or hide the layout's progress
	 * bar.
	 */
	public void setProgressVisible(boolean visible)
	{
		ProgressBar PBworking;
		
		PBworking = (ProgressBar)this.findViewById(R.id.PBworking);
		if(visible)
		{
			PBworking.setVisibility(View.VISIBLE);		
		}
		else
		{
			PBworking.setVisibility(View.GONE);					
		}		
	}
	

	private void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	
	/**
	 * Printing needs API 19 or later; on older devices this does nothing, and onCreate keeps the
	 * print button hidden there. For imageType 1 the user must confirm first; other types print
	 * straight away.
	 */
	private void startPrint()
	{
		if(Build.VERSION.SDK_INT >= 19)
		{
			if(imageType == 1)
			{
				AlertDialog alert;		
				DialogInterface.OnClickListener ConfirmPrint = new DialogInterface.OnClickListener()
				{		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						printPdf();					
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_Alert_Print_Report_Original_IMG);
				builder.setMessage(R.string.D_M_Alert_Print_Report_Original_IMG);
				builder.setPositiveButton(R.string.OK, ConfirmPrint);
				builder.setNegativeButton(R.string.Cancel, null);
				alert = builder.create();
				alert.show();
			}
			else
			{
				printPdf();					
			}
		}
	}

	
	/**
	 * Kept in its own method so the Lollipop-only overload of createPrintDocumentAdapter is called
	 * only from a branch that has already checked the API level.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private PrintDocumentAdapter createPrintAdapter(String Filename)
	{
		return webView.createPrintDocumentAdapter(Filename);		
	}
	
	
	/**
	 * Prints whatever the WebView currently shows. The job is named after localFilename with its
	 * extension swapped, so "report.html" becomes "report.pdf". On Lollipop and later the same
	 * name is also given to the adapter.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void printPdf()
	{
		PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
		// The name must contain a '.'; without one lastIndexOf returns -1 and substring throws.
		String Filepath = localFilename.substring(0, localFilename.lastIndexOf('.')) + ".pdf";
		PrintDocumentAdapter printAdapter;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			printAdapter = createPrintAdapter(Filepath);
		}
		else
		{
			printAdapter = webView.createPrintDocumentAdapter();
		}
		
		
		// The returned job is kept so onResume can report its state after the print screen closes.
		printJob = printManager.print(Filepath, printAdapter, new PrintAttributes.Builder().build());
	}
	

	/**
	 * Builds the report zip at zipPath on a worker thread, reading the activity's fields directly,
	 * and shows the result on the UI thread.
	 */
	public class ZipReportTask extends AsyncTask<Integer, Integer, Boolean>
	{
		Context context;
		
		ZipReportTask(Context activityContext)
		{
			context = activityContext;
		}
		
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			Boolean report = false;
			boolean embedImages = false;

			// Images are embedded in the zip only for imageType 2.
			if(imageType == 2)
			{
				embedImages = true;
			}
			
			// Any exception from the export is turned into a false result, so onPostExecute shows
			// the failure toast.
			try
			{
				report = ExportFiles.copyPhotoToTrip(context,
						               ((App)getApplication()).getDatabase().getReadableDatabase(),
						               reportFilename,
						               zipPath,
						               includeImages,
						               embedImages);				
			}
			catch(Exception e)
			{
				return false;
			}

			return report;
		}
		

		protected void onCancelled()
		{
			
		}
		
		
		@Override
		protected void onPostExecute(Boolean report)
		{
			// Hidden first so the bar also disappears on failure.
			setProgressVisible(false);
					
			if(report)
			{
				showZipCompleted();
			}
			else
			{
				showToast(getString(R.string.T_zipfile_could_not_be_created));
			}
		}
		
		
		@Override
		protected void onPreExecute()
		{
			setProgressVisible(true);
		}		
	}
	
	
	/**
	 * Reads a plain-text report on a worker thread and puts it into reportView, or finishes the
	 * activity if it cannot be read.
	 */
	private class ReportLoadTask extends AsyncTask<String, String, String>
	{
		File file;
		
		ReportLoadTask()
		{
		}
		
		
		@Override
		protected String doInBackground(String... params)
		{
			BufferedReader reader = null;
			try 
			{
				// The File is kept in a field so onPostExecute can show its name.
				file = new File(params[0]);
				reader = new BufferedReader(new FileReader(file), 8192);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
					
				while ((line = reader.readLine()) != null) 
				{
					// readLine strips line endings, so a '\n' is added back after each line.
					stringBuilder.append(line);
					stringBuilder.append('\n');
				}
				reader.close();
				return stringBuilder.toString();
			} 
			catch (IOException e)
			{
				// A read error is signalled by the literal text "false", which onPostExecute
				// compares against.
				return "false";
			}
			finally
			{
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch(IOException e)
					{
					}
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
			
		}
		
		@Override
		protected void onPreExecute()
		{
			setProgressVisible(true);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if(!result.equals("false"))
			{
				reportView.setText(result);
				showToast(String.format(getString(R.string.T_loading_Xfile), file.getName()));			
			}			
			else
			{
				// A report that cannot be read closes the whole screen.
				showToast(getString(R.string.E_could_not_read_file));			
				finish();
			}
			
			setProgressVisible(false);
		}
	}
	
	
	/**
	 * Handles links clicked inside the HTML report and hides the progress bar once a page has
	 * loaded.
	 */
	private class ReportWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Always returns true, so the WebView never navigates by itself; in-report links are
			// loaded explicitly further down.
			try
			{
				// http, https and mailto links are handed to other apps
				if(url.contains("http:") || url.contains("https:") || url.contains("mailto:"))
				{
					// These are substring checks, so a URL containing "https:" anywhere takes this
					// branch, and only URLs with neither web scheme reach the mailto branch.
					if(url.contains("http:") || url.contains("https:"))
					{
						Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						
						if(web.resolveActivity(getPackageManager()) != null)
						{
							startActivity(Intent.createChooser(web, getString(R.string.D_T_Chooser_Open_in_browser)));
						}
						else
						{
							showToast(getString(R.string.T_No_app_can_handle_this_link));
						}
					}
					else
					{
						Intent email = new Intent(Intent.ACTION_SENDTO);
						// Trimmed because surrounding spaces would end up in the mail address.
						email.setData(Uri.parse(url.trim()));
						
						if(email.resolveActivity(getPackageManager()) != null)
						{
							startActivity(Intent.createChooser(email, getString(R.string.D_T_Chooser_Send_Email)));
						}
						else
						{
							showToast(getString(R.string.T_No_app_can_handle_this_link));
						}										
					}
				}
				else
				{
					// The extension check is case-sensitive, so ".JPG" links are loaded in the
					// WebView like other links.
					if(url.endsWith(".jpg") || url.endsWith(".jpeg"))
					{
						// should show jpeg images in a viewer
						try
						{
							Intent viewImage = new Intent();
							viewImage.setAction(android.content.Intent.ACTION_VIEW);
							viewImage.setDataAndType(Uri.parse(url), "image/jpeg");
							
							if(viewImage.resolveActivity(getPackageManager()) != null)
							{
								showToast(getString(R.string.T_photo_opening_image_viewer));
								startActivity(Intent.createChooser(viewImage, getString(R.string.D_T_Chooser_OpenImage)));
							}
							else
							{
								showToast(getString(R.string.T_photo_opening_image_viewer_failed));
							}
						}
						catch(Exception e)
						{
							showToast(getString(R.string.T_photo_opening_image_viewer_failed));
						}
					}
					else
					{						
						// Any other link, such as a local anchor or file, is loaded in the report
						// view itself.
						view.loadUrl(url);
					}					
				}
			}
			catch(Exception e)
			{
				showToast(getString(R.string.T_No_app_can_handle_this_link));
			}
			
			return true;
		}
		
		
		/**
		 * Runs for every page the WebView finishes, including links loaded above, and always names
		 * the original report file in the toast.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			File file;
			
			setProgressVisible(false);
			file = new File(reportFilename);
			showToast(String.format(getString(R.string.T_loading_Xfile), file.getName()));
		}
	}
	
	
	public void BclickClose(View v)
	{
		hideKeyboard(v);
		finish();
	}
	
	public void BclickOpenView(View v)
	{
		try
		{
			if(exportType > 1)
			{
				Uri fileUri = Uri.fromFile(new File(reportFilename));
				PackageManager pm = getPackageManager();
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setDataAndType(Uri.parse("http://www.reports.example"), "text/html");
								
				Intent textIntent = new Intent(Intent.ACTION_VIEW);				
				textIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				textIntent.setDataAndType(fileUri, "text/*");
								
				// Only the app list is taken from this query; webIntent itself is never started.
				List<ResolveInfo> resInfo = pm.queryIntentActivities(webIntent, 0);
				Intent[] initialIntents = new Intent[resInfo.size()];
				
				for(int i = 0; i < resInfo.size(); i++)
				{
					ResolveInfo ri = resInfo.get(i);
					String packageName = ri.activityInfo.packageName;
					
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(fileUri);					
					initialIntents[i] = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
				}
	
				// The chooser is shown when at least one text viewer or one web app exists.
				if(textIntent.resolveActivity(getPackageManager()) != null || (initialIntents.length > 0))
				{
					Intent chooser = Intent.createChooser(textIntent, getString(R.string.D_T_Chooser_ViewReport));
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
					startActivity(chooser);
				}
				else
				{
					showToast(getString(R.string.T_No_Viewing_App_Found));
				}
				
			}
			else
			{
				Intent intent = new Intent();
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				intent.setDataAndType(Uri.fromFile(new File(reportFilename)), "text/*");
				
				if(intent.resolveActivity(getPackageManager()) != null)
				{
					startActivity(Intent.createChooser(intent, getString(R.string.D_T_Chooser_ViewReport)));
				}
				else
				{
					showToast(getString(R.string.T_No_Viewing_App_Found));
				}
			}			
		}
		catch(Exception e)
		{
			showToast(getString(R.string.T_No_Viewing_App_Found));
		}
	}
	
	public void BclickSend(View v)
	{
		sendFile(reportFilename);
	}
	
	public void BclickPrint(View v)
	{
		startPrint();
	}
	
	
	/**
	 * Does nothing for text reports or while a zip task is running. If a zip already exists, the
	 * user can rebuild it (which still goes through confirmZip), send it as it is, or cancel.
	 */
	public void BclickZipReport(View v)
	{
		if(exportType > 1)
		{

			// only if ZipReportTask is not running yet
			if(zipTask == null || zipTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				File file = new File(zipPath);
				
				if(file.exists())
				{
					AlertDialog alert;
					
					DialogInterface.OnClickListener ConfirmZipTask = new DialogInterface.OnClickListener()
					{
			
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							confirmZip();						
						}
					};
					
		
					DialogInterface.OnClickListener SendZip = new DialogInterface.OnClickListener()
					{
			
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sendZip();						
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_ZIP_File_already_exists);
					builder.setMessage(String.format(getString(R.string.D_M_File_already_exists), file.getName()));
					builder.setPositiveButton(R.string.B_update, ConfirmZipTask);
					builder.setNeutralButton(R.string.B_Send, SendZip);
					builder.setNegativeButton(R.string.Cancel, null);
					alert = builder.create();
					alert.show();									
				}
				else
				{
					confirmZip();
				}
			}
		}
	}
	
	/**
	 * On the first press, a report scrolled more than 10 pixels down jumps back to the top; the
	 * next press closes the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if(exportType > 1)
		{
			if(webView.getScrollY() > 10)
			{
				webView.scrollTo(0, 0);
			}
			else
			{
				finish();
			}
		}
		else
		{
			if(scrollView.getScrollY() > 10)
			{
				scrollView.scrollTo(0, 0);
			}
			else
			{
				finish();
			}
		}
	}	

	/**
	 * Reads the intent extras, picks the text or HTML view, starts loading, lays out the extra
	 * buttons for HTML reports and finally shows the waypoint hint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent;
		Bundle extras;
		TextView TVtitle;
		
		intent = getIntent();
		extras = intent.getExtras();

		
		if(extras != null)
		{
			// Without extras the defaults apply, reportFilename stays empty and the screen
			// finishes with an error toast.
			exportType = extras.getInt("exportType",1);
			imageType = extras.getInt("imgType",0);			
			reportFilename = extras.getString("report_filename");
			localFilename = extras.getString("local_filename");
		}

		
		// Text reports and type 2 reports with imageType 0 are zipped without images.
		if(exportType == 1 || (exportType == 2 && imageType == 0))
		{
			includeImages = false;
		}

		setContentView(R.layout.showreport);
		// Shown until ReportLoadTask finishes or the WebView calls onPageFinished.
		setProgressVisible(true);
		
		TVtitle = (TextView)findViewById(R.id.TVtitle);
		TVtitle.setText(getString(R.string.Ti_Show_Report, getString(R.string.app_name_titlebar)));
		
		scrollView = (ScrollView)findViewById(R.id.scrollTVreport);
		reportView =(TextView)findViewById(R.id.TVreport);
		webView = (WebView)findViewById(R.id.WVreport);
		
		if(!reportFilename.equals(""))
		{
			// Needs a '.' in reportFilename, for the same reason as in printPdf.
			zipPath = reportFilename.substring(0, reportFilename.lastIndexOf('.')) + ".zip";
						
			if(exportType > 1)
			{
				scrollView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);				
				webView.setWebViewClient(new ReportWebViewClient());
				webView.loadUrl("file://" + reportFilename);
			}
			else
			{
				webView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);	
				reportLoader = new ReportLoadTask();
				reportLoader.execute(reportFilename);
			}
		}
		else
		{
			showToast(getString(R.string.E_could_not_read_file));			
			finish();
		}
				
		if(exportType > 1)
		{
			Button BprintReport, Bok, Bcancel, BzipReport;
			
			BprintReport = (Button)findViewById(R.id.BprintReport);			
			Bok = (Button)findViewById(R.id.Bok);
			Bcancel = (Button)findViewById(R.id.Bcancel);
			BzipReport = (Button)findViewById(R.id.BzipReport);

			// When the print button is visible, Bok gets weight 0.2 to leave room for it; without
			// it, Bok gets 0.4.
			if(Build.VERSION.SDK_INT >= 19)
			{
				BprintReport.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Bok.getLayoutParams();
				lp.weight = 0.2F;				
			}
			else
			{
				// does not support PDF printing older API 19...
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Bok.getLayoutParams();
				lp.weight = 0.4F;
			}
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Bcancel.getLayoutParams();
			lp.weight = 0.4F;			
			BzipReport.setVisibility(View.VISIBLE);
		}
		
		showWaypointHint();		
	}
	
	@Override
	protected void onDestroy()
	{
		// Running tasks are cancelled so they do not call back into a destroyed activity.
		cancelLoader();
		cancelZipTask();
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
		// Returning from the print screen triggers onResume, which is when the print job's status
		// is reported.
		handlePrintStatus();		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	
	
	private void cancelZipTask()
	{
		if(zipTask != null && zipTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			zipTask.cancel(true);
		}			
	}	
	
	
	/**
	 * Each state flag that is true gets its own toast, so several toasts can appear. printJob is
	 * then cleared so later resumes say nothing.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void handlePrintStatus()
	{
        if(Build.VERSION.SDK_INT >= 19)
        {
        	if(printJob != null)
        	{
        		if(printJob.isCompleted())
        		{
        			showToast(getString(R.string.T_print_isCompleted));
        		}
        		if(printJob.isCancelled())
        		{
        			showToast(getString(R.string.T_print_isCancelled));
        		}
        		if(printJob.isQueued())
        		{
        			showToast(getString(R.string.T_print_isQueued));
        		}
        		if(printJob.isStarted())
        		{
        			showToast(getString(R.string.T_print_isStarted));
        		}
        		if(printJob.isBlocked())
        		{
        			showToast(getString(R.string.T_print_isBlocked));
        		}
        		if(printJob.isFailed())
        		{
        			showToast(getString(R.string.T_print_isFailed));
        		}
        		
        		printJob = null;
        	}
        }		
	}
	
	
	/**
	 * Shows a one-time hint when the trip_report_export_data preference parses to 0 and the hint
	 * preference is still "yes". If the setting is missing or not a number, the value stays 0, so
	 * the hint can still appear.
	 */
	private void showWaypointHint()
	{
		int waypointDataType = 0;
		String waypointPref = "yes";
		SharedPreferences settings;
		
		try
		{
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			waypointPref = settings.getString("showReportWaypointDataHint", "yes");
			waypointDataType = Integer.valueOf(settings.getString("trip_report_export_data", "0"));			
		}
		catch(Exception e)
		{
		}		
		
		if(waypointDataType == 0 && waypointPref.equals("yes"))
		{
			AlertDialog alert;
			AlertDialog.Builder builder;	        
			View view = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);			
			CheckBox hintCheckBox = (CheckBox)view.findViewById(R.id.AdCheckbox);
	
			// The preference is written on every toggle, before the dialog is dismissed.
			hintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					saveWaypointHintSetting(isChecked);
				}				
			});

			((TextView)view.findViewById(R.id.AdCheckboxText)).setText(R.string.Do_not_show_again);
	
			
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Report_View_Setting_All_WP_Hint);			
			builder.setMessage(R.string.D_M_Report_View_Setting_All_WP_Hint);
			builder.setPositiveButton(R.string.OK, null);			
			builder.setView(view);
			alert = builder.create();
			alert.show();
			
			try
			{
				// Widens the dialog's custom view container, two levels above AdLayout, to full
				// width; any failure, such as a null view, is ignored and the dialog keeps its
				// default layout.
				View parent = (View)alert.findViewById(R.id.AdLayout).getParent().getParent();
				
		    	if(parent != null)
		    	{
		    		parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	}
			}
			catch(Exception e)
			{
			}			
		}		
	}
	
	
	private void cancelLoader()
	{
		// Cancels only a task that is still running; a finished or missing loader is left alone.
		if(reportLoader != null && reportLoader.getStatus() == AsyncTask.Status.RUNNING)
		{
			reportLoader.cancel(true);
		}
	}	
}
