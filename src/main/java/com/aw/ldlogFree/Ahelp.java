/*
 * Shows the bundled help page in a WebView, with a progress bar turned on from the start and a
 * hint panel that can be hidden. The German asset is chosen when app_language is "de", the English
 * asset otherwise. The WebView gets a HelpWebViewClient built with this activity, and
 * BclickMoreInfo opens a dialog through AppDialogs.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Ahelp extends Activity {
	
	// Globals
	private String language="en";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 2. Configure Activity
		language=getString(R.string.app_language);

		// 3. Get parameters passed in
		getIntent().getExtras();
		
		// 4. Load layout
		setContentView(R.layout.help);

		// 5. Set busy
		setBusy(true);
		
        // 6. Configure Components
		WebView webView = (WebView) findViewById(R.id.TVhelp);

		LinearLayout LLhelpVfree=(LinearLayout)findViewById(R.id.LLhelpVfree);
		// The hint panel is made visible on every create, so hiding it lasts only until the
		// activity is created again.
		LLhelpVfree.setVisibility(View.VISIBLE);

		String file="";
		if (language.equals("de")) file="file:///android_asset/help_de.html";
		else file="file:///android_asset/help_en.html";
		
		// The client is set before loadUrl, so it is in place for this first page load.
		webView.setWebViewClient(new HelpWebViewClient(this));
		webView.loadUrl(file);

    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Nothing to do
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Nothing to do
    }    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Nothing to do
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Nothing to do
    }
    
	@Override
	public void onBackPressed() {
  		finish();
	}    

    /**************************************************************************************
     * Close Button 
     **************************************************************************************/
	public void BclickClose(View view) {
		
		// Hide Keyboard
		hideKeyboard(view);

		// Close activity
		finish();		
	}

    /**************************************************************************************
     * Hide keyboard 
     **************************************************************************************/
	private void hideKeyboard(View view) {
				
    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}    
	
    /**************************************************************************************
     * Button more app info 
     **************************************************************************************/
	public void BclickMoreInfo(View view) {
		// Passes this activity as the context for the more-info dialog.
		AppDialogs.showMoreInfo(this);
	}
	
    /**************************************************************************************
     * Button: Click Hide Hint V-Free
     **************************************************************************************/
	public void BclickHideHintVFree(View view) {
		LinearLayout LLhelpVfree=(LinearLayout)findViewById(R.id.LLhelpVfree);
		// GONE removes the panel from the layout, so the space it took is given back to the rest
		// of the screen.
		LLhelpVfree.setVisibility(View.GONE);		
	}	
	
    /**************************************************************************************
     * SET BUSY 
     **************************************************************************************/
	public void setBusy(boolean sw)
	{
		ProgressBar PBworking=(ProgressBar)findViewById(R.id.PBworking);
		// true shows the progress bar; false sets it to GONE rather than INVISIBLE, so it also
		// stops taking space.
		if (sw==true) PBworking.setVisibility(View.VISIBLE);
		else PBworking.setVisibility(View.GONE);
	}
	
    /**************************************************************************************
     * SHOW TOAST 
     **************************************************************************************/
	private void showToast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}	
}
