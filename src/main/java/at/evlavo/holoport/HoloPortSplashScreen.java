/*
 * Shows a full-screen launch view that plays a short sound and displays the product type and app
 * version, then opens HoloPort2 after a timed wait. On API levels above 22 it first checks six
 * permissions through make_permission_self_test: if all are granted, or once the user's answer
 * leaves none missing, start_main runs; otherwise an error popup appears whose OK button closes
 * the activity. The waiting thread started by start_main and onDestroy both stop and release the
 * shared mPlayer. onRestart repeats the permission check, and start_main's guard keeps that from
 * starting a second thread.
 */
package at.evlavo.holoport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HoloPortSplashScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{ 
	//set to true if app is paid!
	private static final String TAG =  "HoloPort splash" ;
	/**
	 * Chooses the product label in onCreate: true shows "Pro Version", false shows "Free Version".
	 */
	private static Boolean IS_PAY = false;
	private static int LEVEL_DEBUG = 1;
	private static int LEVEL_ERROR = 0;
	/**
	 * Debug messages are logged only when this equals LEVEL_DEBUG; with LEVEL_ERROR only Log.e
	 * calls produce output.
	 */
	private static int logLevel = LEVEL_ERROR;
	private TextView info_text;
	private TextView intro_text;
	private TextView product_type_text;
	private TextView version_text;
	private String version;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise this activity's own
	 * permission request.
	 */
	private static int REQUEST_PERMISSION = 10;
	/**
	 * Maps a request code to the string resource passed with it; requestAppPermissions writes it.
	 */
	private SparseIntArray mErrorString;
	private Typeface typeFace_h;
	private Typeface typeFace_n;
	private Integer API_VERSION;
	/**
	 * The wait loop in start_main counts time only while this is true, and it stops looping once
	 * this is false.
	 */
	protected boolean splashActive = true;
	/**
	 * Total wait in milliseconds before HoloPort2 opens, counted in 100 ms steps, so 4000 means 40
	 * steps.
	 */
	protected int splashDuration = 4000;
	private MediaPlayer mPlayer;
	/**
	 * Kept so start_main can see whether a waiting thread is still alive.
	 */
	private Thread splashThread;
	  
	///////////////////////////////////////////////////////////////////////	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//logging depending on the log level
		if ( logLevel == LEVEL_DEBUG)
			Log.d(TAG, "DrT:Splash: on create +++++++++++++");
		
		// Window features must be requested before setContentView, so these two calls come before
		// the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		    
		mErrorString = new SparseIntArray();
		setContentView(R.layout.splash);

		// The sound starts at half volume and plays once; this player is released later either by
		// the waiting thread or by onDestroy.
		mPlayer = MediaPlayer.create(HoloPortSplashScreen.this, R.raw.water_droplet_1);
		mPlayer.setLooping(false);
		mPlayer.setVolume(0.5f, 0.5f);
		mPlayer.start();
		
		//set typefaces for buttons and texts
		typeFace_n=Typeface.createFromAsset(getAssets(),"fonts/helvetica_normal.ttf");
		typeFace_h=Typeface.createFromAsset(getAssets(),"fonts/helvetica_bold.otf");
				
		//get handles on the elements and apply the typefaces
		intro_text = (TextView) findViewById(R.id.intro_text);
		intro_text.setTypeface(typeFace_n);	
		
		version_text = (TextView) findViewById(R.id.version_text);
		version_text.setTypeface(typeFace_n);	
		
		product_type_text = (TextView) findViewById(R.id.product_type_text);
		product_type_text.setTypeface(typeFace_h);	
		
		if(IS_PAY)
			product_type_text.setText("Pro Version");
		else
			product_type_text.setText("Free Version");
			
		//get version info and write that
		try {
			// Flag 0 asks only for basic package data, which is enough for versionName.
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo( getPackageName(), 0 );
		    
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		    Log.e(TAG, "problem getting version info! " + e1.toString());
		}
		// If the lookup failed, version is still unset here.
		version_text.setText(version);
		
		API_VERSION = Build.VERSION.SDK_INT;
		
		// Runtime permission requests exist from API 23 on; older versions go straight to the
		// timed wait.
		if (API_VERSION > 22)	//if Android version > 5.1
	    {
		    requestAppPermissions(make_permission_self_test(), R.string.insufficient_permission_header,
		            REQUEST_PERMISSION);
	    }
	    else
	    {
	    	start_main();
	    }
			
	}
	
	
	@Override
	public void onDestroy()
	{
	    // Stop and release can also run in the waiting thread, so a second call on an already
	    // released player may throw; the catch only logs it.
	    super.onDestroy();
	    try
		  {
	    	mPlayer.stop();
	    	mPlayer.release();
		  }
		  catch (Exception e) 
		  {
		    Log.e(TAG, "DrT:Splash: onDestroy: " + e.toString());
		  }  
	    
	}
	
	
	
	    /**
	     * Called from requestAppPermissions when nothing is missing; it simply starts the timed
	     * wait.
	     */
	    public void onPermissionsGranted(int requestCode) 
	    {
	    	start_main();
	    }
	

	    //handles all permissions for the app
	    public void requestAppPermissions(final String[] permissions, final int stringId, final int requestCode) 
	    {
	        // Records which message belongs to this request code before any request is made.
	        mErrorString.put(requestCode, stringId);

	        // PERMISSION_GRANTED is 0 and a denial adds a negative value, so the sum stays 0 only
	        // if every permission is granted. For example, two denied permissions give -2. An
	        // empty array leaves it at 0 and goes straight to onPermissionsGranted.
	        int permissionCheck = PackageManager.PERMISSION_GRANTED;
	        boolean shouldShowRequestPermissionRationale = false;
	        for (String permission : permissions) {
	            permissionCheck = permissionCheck + PermissionChecker.checkSelfPermission(this, permission);
	            shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale ||
	                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	        }

	        if (permissionCheck != PermissionChecker.PERMISSION_GRANTED) {
	            // If Android says a rationale should be shown for any permission, a Snackbar with
	            // a GRANT action appears and the request is also sent at once.
	            if (shouldShowRequestPermissionRationale) {
	                Snackbar.make(findViewById(android.R.id.content), stringId,
	                        Snackbar.LENGTH_INDEFINITE).setAction("GRANT",
	                        new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                ActivityCompat.requestPermissions(HoloPortSplashScreen.this,
	                                        permissions,
	                                        requestCode);
	                            }
	                        }
	                ).show();
	                ActivityCompat.requestPermissions(HoloPortSplashScreen.this,
	                        permissions,
	                        requestCode);
	            } else {
	                ActivityCompat.requestPermissions(this, permissions, requestCode);
	            }
	        } else {
	            // Everything is already granted, so no dialog appears and the flow continues
	            // directly.
	            onPermissionsGranted(requestCode);
	        }
	    }

	    @Override
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	    {
	        // The answer in grantResults is not read; the permissions are checked again so that
	        // any permission still missing counts, whatever the user answered.
	        if (requestCode == REQUEST_PERMISSION) 
	        {

	            //in case of additional permissions => check permissions
	            String[] test_result = make_permission_self_test();
	            if (test_result.length > 0) //if permissions are still missing show an error
	            {
		            show_permission_error_popup();
	            }
	            else
	            	start_main();
	        } 
	        else 
	        {
	            // Request codes from elsewhere go to the default handling.
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	        
	    }


	///////////////////////////////////////////////////////////////////
	
	private void start_main()
	{
		// one waiting thread at a time: coming back while it waits (onRestart) starts no second one
		if (splashThread != null && splashThread.isAlive())
			return;
		// generate thread that waits for predefined time and starts main app after that time
        splashThread = new Thread() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    // Waits in 100 ms sleeps until splashDuration is reached or splashActive turns
                    // false.
                    int waited = 0;
                    while(splashActive && (waited < splashDuration)) 
                    {
                        sleep(100);
                        // The time is counted only while the splash is active, so the loop cannot
                        // finish by the count while splashActive is false.
                        if(splashActive) 
                        {
                            waited += 100;
                        }
                    }
                } 
                catch(InterruptedException e) 
                {
                	//an interruption just ends the wait early
                } 
                finally 
                {
                	//make sure that the main app gets always started
                	try
        		    {
                		// The sound is released before the next activity starts; any error is only
                		// logged, so the launch below still happens.
                		mPlayer.stop();
                		mPlayer.release();
        		    }
        		    catch (Exception f) 
        		    {
        		      Log.e(TAG, "DrT:Splash: " + f.toString());
        		    } 
                    // Running in finally means the next activity opens and this one finishes
                    // whether the wait ran out or was interrupted.
                    Intent intent = new Intent(HoloPortSplashScreen.this, HoloPort2.class);
                    HoloPortSplashScreen.this.startActivity(intent);
                    if ( logLevel  == LEVEL_DEBUG)
                    {
                    	Log.d(TAG, "DrT:Splash: finally...");
                    	// Both branches finish the activity; the debug branch only adds a log line
                    	// first.
                    	HoloPortSplashScreen.this.finish();
                    }
                    else
                    	HoloPortSplashScreen.this.finish();
                }
            }

        };
    splashThread.start();
	}
	
	///////////////////////////////////////////////////////////////////////
	private String[] make_permission_self_test()
	{
		// Collects only the permissions not yet granted, so an empty result means all six are
		// granted. For example, if only READ_PHONE_STATE is missing, the array has one element.
		List<String> permList = new ArrayList<>();

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.READ_PHONE_STATE);

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.ACCESS_NETWORK_STATE ) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.ACCESS_NETWORK_STATE);

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.INTERNET ) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.INTERNET);

		if (PermissionChecker.checkSelfPermission( this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
			permList.add(Manifest.permission.ACCESS_WIFI_STATE);

		// An array sized to the list lets toArray fill it in place.
		String[] permissions = new String[permList.size()];

		permList.toArray(permissions);
		return permissions;
	}	//make_permission_self_test
	///////////////////////////////////////////////////////////////////////
	@Override
    protected void onRestart() 
	{
        super.onRestart();
        
        if ( logLevel  == LEVEL_DEBUG)
	    	Log.d(TAG, "onRESTART =============");
        
        // Each return to the activity checks again, and if nothing is missing it goes on to
        // start_main, whose guard keeps it to one waiting thread.
        if (API_VERSION > 22)	//if Android is > 5.1 => ask
	    {
		    requestAppPermissions(make_permission_self_test(), R.string.insufficient_permission_header,
		            REQUEST_PERMISSION);
	    }
	}
	
	///////////////////////////////////////////////////////////////////////
	private void show_permission_error_popup()
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent because the PopupWindow holds it, sized to its
		// content and focusable.
		final View popupView = inflater.inflate(R.layout.db_error_popup, null);
		final PopupWindow popup = new PopupWindow(popupView,
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setFocusable(false);
		// If it is showing, this call only closes it; otherwise it fills and shows it.
		if (popup.isShowing())
		{
		  popup.dismiss();
		  if ( logLevel  == LEVEL_DEBUG)
		  	Log.d(TAG, "popup dismissed...");
		}
		else
		{
		  info_text = (TextView) popupView.findViewById(R.id.info_text);
		  TextView title_text = (TextView) popupView.findViewById(R.id.result_title_label);
		  info_text.setTypeface(typeFace_n);
		  title_text.setTypeface(typeFace_h);  
		  info_text.setText(this.getResources().getString(R.string.insufficient_permission_text));
		  title_text.setText(this.getResources().getString(R.string.insufficient_permission_header));
		  ImageView okButton = (ImageView) popupView.findViewById(R.id.result_ok_button);
		  
		  // OK closes the popup and then the activity, so the app ends without reaching HoloPort2.
		  okButton.setOnClickListener( new View.OnClickListener() {
		
			@Override
			  public void onClick(View v) 
			  {
				if ( logLevel  == LEVEL_DEBUG)
				  Log.d(TAG, Boolean.toString(popup.isShowing()));
				popup.dismiss();
				System.gc();
				finish();
				if ( logLevel  == LEVEL_DEBUG)
				  Log.d(TAG, "error_view dismissed...");   	
			  }
		  });
		  // Showing goes through the UI thread; it is centred relative to the popup's own view.
		  runOnUiThread(new Runnable() 
		  {
		  	public void run() {
		      popup.showAtLocation(popupView, Gravity.CENTER, 0, 0); 
		    }
		  });      
		} // else isShowing
	}

}
