/*
 * Receives an intent carrying a data URI and stores that URI in a static field. It then starts the
 * launch activity of another installed package and closes itself. The same handling runs on create
 * and on every resume. GetLaunchFilePath in AndroidUIControllerActivity later reads and clears the
 * stored URI.
 */
package com.selrovan.androidcontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AndroidExtLaunchActivity extends Activity 
{
	private static final String TAG = "NxtLaunchActivity: ";
	
	static Uri _LaunchUri;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HandleLaunchURL();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		HandleLaunchURL();
	}

	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
	}
	
	void HandleLaunchURL()
	{
		Intent intent = getIntent();
		if (intent == null) return;
		Uri data = intent.getData();	
		// Only a path longer than one character is acted on, so a bare "/" or a missing path just
		// closes the activity.
		if (data != null && data.getPath() != null && data.getPath().length() > 1)
		{
			Log.d(TAG, "LAUNCH URI PASSED AS: " + data.toString());
			_LaunchUri = data;
	        Intent mainIntent = getPackageManager().getLaunchIntentForPackage("com.selrovan.nxtvr");
	        if (mainIntent != null)
	        {
		        try 
		        {
		        	startActivity(mainIntent);
		        }
		        catch (Exception e)
		        {	            
		            Log.e(TAG, "FAILED TO LAUNCH INTENT: " + data.getPath());
		            Log.e(TAG, e.getMessage());
		            finish();
		        }
		    }	
		}
		
		finish();
	}
	
}
