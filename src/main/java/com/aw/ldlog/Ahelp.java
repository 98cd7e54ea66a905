/*
 * Shows a bundled HTML help page in a WebView, choosing the German or English asset from the
 * app_language string resource. A private WebViewClient hides the progress bar once a page
 * finishes and sends every link click to handleUrl. handleUrl opens web and mail links in outside
 * apps through a chooser and loads any other link in the same WebView. The back key steps back
 * through the WebView history or scrolls to the top, and it closes the activity only when the page
 * is already near the top.
 */
package com.aw.ldlog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aw.ldlogFree.R;

@SuppressLint("NewApi") public class Ahelp extends Activity {
	
	//Class Variables
	private String language = "en";
	private String helpUrl = "file:///android_asset/help_en.html";
	/**
	 * URL that the last back step returned to. onBackPressed compares it with the current history
	 * entry, so after one goBack further presses scroll to the top instead of going back again.
	 */
	private String currentUrl = "";
	WebView webView;
	
	//**********************************************************************
	//******************LifeCycle Section***********************************
	//**********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//setup: language of the locale and help url
		this.language = this.getString(R.string.app_language);
		
		//the event
		Intent intent=getIntent();
	    @SuppressWarnings("unused")
		Bundle b = intent.getExtras();
		
	    setContentView(R.layout.help);
	    // Must follow setContentView, because setLoading looks up the progress bar in this layout;
	    // the bar stays visible until onPageFinished hides it.
	    setLoading(true);
	    
	    webView = findViewById(R.id.TVhelp);
	    webView.setBackgroundColor(Color.parseColor("#FFFFFF"));

	    // Only "de" picks the German page; every other language value, including an empty one,
	    // gets the English page.
	    if (this.language.equals("de")) {
	    	 this.helpUrl = "file:///android_asset/help_de.html";
	    }
	    else {
	    	 this.helpUrl = "file:///android_asset/help_en.html";
	    }
	    // Installed before loadUrl so that the first page's onPageFinished already reaches
	    // HelpWebViewClient and clears the progress bar.
	    webView.setWebViewClient(new HelpWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    if (Build.VERSION.SDK_INT >= 26)
	            webView.getSettings().setSafeBrowsingEnabled(false);
	    if (Build.VERSION.SDK_INT >= 26)
	    	    webView.loadUrl(helpUrl);
	    else
	    	    webView.loadUrl(helpUrl);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
    
	@Override
	protected void onDestroy() {
	     super.onDestroy();
	}

	//**********************************************************************
	//******************Utility Section*************************************
	//**********************************************************************
	//handle url
	private boolean handleUrl(WebView v, String url) {
		// Returns true on every path, so the WebView never loads a link by itself: web and mail
		// links leave the app, and anything else is loaded here through v.loadUrl. A failed lookup
		// or start only shows the toast.
		try  {
			// The schemes are matched anywhere in the string, not just at the start.
			if (url.contains("http:") || url.contains("https:") || url.contains("mailto:")) {
				// Checked first inside the branch so that a mail link is never handed to a
				// browser.
				if (url.contains("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url.trim()));
		            if (intent.resolveActivity(getPackageManager()) != null) {
						String caption = getString(R.string.D_T_Chooser_Send_Email);
		            	startActivity(Intent.createChooser(intent, caption));
		            }
		            else
		            	showToast(getString(R.string.T_No_app_can_handle_this_link));
				}
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            if (intent.resolveActivity(getPackageManager()) != null) {
						String caption = getString(R.string.D_T_Chooser_Open_in_browser);
		            	startActivity(Intent.createChooser(intent, caption));
		            }
		            else
		            	showToast(getString(R.string.T_No_app_can_handle_this_link));
				}
			}
			else
				v.loadUrl(url);
		}
		catch (Exception e) {
			showToast(getString(R.string.T_No_app_can_handle_this_link));
		}
	    return true;
	}
		
	//hide keyboard
	private void hideKeyboard(View v) {
	    // Hides the soft keyboard attached to the window of the given view; flag 0 adds no extra
	    // hide conditions.
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	//progress indicator
	public void setLoading(boolean loading) {
		ProgressBar progressBar = findViewById(R.id.PBworking);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	//back key
	@Override
	public void onBackPressed() {
		// Example: scrollY 5 finishes the activity. With history A, B, C and C scrolled to 50,
		// currentUrl is still empty, so it becomes B and the view goes back. On B scrolled again,
		// B equals currentUrl, so the press only scrolls to 0, and the next press near the top
		// closes the activity.
		int scrollPosition = webView.getScrollY();
		if (scrollPosition > 10) {
			WebBackForwardList backList = webView.copyBackForwardList();
			// Holds the index of the current entry, not the list size; 0 means there is no earlier
			// page to go back to.
			int historyLenght = backList.getCurrentIndex();
			if (historyLenght > 0) {
				String currentInHistoryList = backList.getItemAtIndex(backList.getCurrentIndex()).getUrl();
				if (!currentUrl.equals(currentInHistoryList)) {
					currentUrl = backList.getItemAtIndex(backList.getCurrentIndex() - 1).getUrl();
					webView.goBack();
				}
				else
					webView.scrollTo(0, 0);
			}
			else 
				webView.scrollTo(0, 0);
		}
		else
			Ahelp.this.finish();
	}
	
	//show a toast
	private void showToast(String msg) {
		Toast.makeText(Ahelp.this, msg, Toast.LENGTH_LONG).show();
	}

	//**********************************************************************
	//******************Button Section**************************************
	//**********************************************************************
	//buttons
		
	public void BclickClose(View v) {
		hideKeyboard(v);
		Ahelp.this.finish();
	}

	public void BclickHideHintVFree(View v) {
		LinearLayout ll = findViewById(R.id.LLhelpVfree);
		ll.setVisibility(View.GONE);
	}
	
	public void BclickMoreInfo(View v) {
		FreeVersionDialogs.showAdditionalFeatures(this);
	}
	
	//**********************************************************************
	//******************WebView Section*************************************
	//**********************************************************************
	//helper classes
	private class HelpWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Hides the bar shown in onCreate; later loads do not show it again, since
            // setLoading(true) is called only from onCreate in this class.
            setLoading(false);
        }

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url){
			return handleUrl(view, url);
		}
		
		/**
		 * Overload that receives a WebResourceRequest; it reduces the request to its URL string so
		 * both overloads share handleUrl.
		 */
		@TargetApi(24) @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			return handleUrl(view, url);
		}
	}
}
