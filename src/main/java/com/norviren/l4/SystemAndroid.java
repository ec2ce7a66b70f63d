/*
 * Connects an Android Activity to native code. Init stores the Activity and its Vibrator in static
 * fields, then passes device capabilities, storage paths and quotas, display metrics, the package
 * file path and the locale name to the native setters. The other static helpers use that stored
 * Activity to show dialogs, vibrate, open URLs or settings screens, copy or locate assets, check
 * connectivity and show or hide the soft keyboard. Init must run first, because most helpers
 * dereference sActivity, which only Init sets.
 */
package com.norviren.l4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

public class SystemAndroid {
	/**
	 * Set only by Init and read by almost every helper, so every caller shares one Activity.
	 */
	static Activity sActivity;
	/**
	 * Stays null until Init runs, and also if the service lookup returns null; Vibrate does
	 * nothing while it is null.
	 */
	static Vibrator sVibrator = null;
	
	InputMethodManager mInputMethodManager;
	
	public static native void Set_Device_Caps(boolean has_vibrator);
	
	public static native void Set_Display_Metrics(float width, float height, int bpp, float refresh_rate);
	public static native void Set_Internal_Storage_Directory(String data_dir, int data_quota);
	public static native void Set_External_Storage_Directory(boolean available, int quota, String storage_directory, String data_dir);
	public static native void Set_Language(String language);
	public static native void Set_App_Name(String app_name);
	public static native void Set_App_Filename(String add_filename);
	public static native void Set_Device_UniqueID(String udid);
	public static native void Set_Env();
	
	static public void Init(Activity the_activity)
	{
		sActivity = the_activity;
		sVibrator = (Vibrator) sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		
		if (sVibrator != null)
			Set_Device_Caps(true);
		else
			Set_Device_Caps(false);
		
		boolean hasSDCard;
		// A card counts only when it is both available and readable; otherwise the path stays
		// empty and the quota stays 0.
		if (MemoryManager.externalMemoryAvailable() && MemoryManager.isSDCardReadable())
			hasSDCard=true;
		else
			hasSDCard=false;
		
		int sdQuota = 0;
		String sdPath="";
		if(hasSDCard){
			sdPath=Environment.getExternalStorageDirectory().getAbsolutePath();
			// A card that is readable but not writable is still reported with its path, but with a
			// quota of 0.
			if (MemoryManager.isSDCardWritable()) {
				// quota is capped so it fits into an int
				sdQuota = (int) Math.min(MemoryManager.getAvailableExternalMemorySize(), 1000000000L);
			}
		}
		
		// The data directory is passed as a path relative to the storage root, and it is passed
		// even when hasSDCard is false.
		Set_External_Storage_Directory(hasSDCard,sdQuota,sdPath,"Android/data/"+sActivity.getPackageName()+"/files");
		
		// capped like the external quota, so more than 2 GB free does not wrap to a negative int
		int intQuota = (int) Math.min(MemoryManager.getAvailableInternalMemorySize(), 1000000000L);
		Set_Internal_Storage_Directory(sActivity.getFilesDir().getAbsolutePath(),intQuota);
		
		Display disp = SystemAndroid.sActivity.getWindowManager().getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();
		float fps = disp.getRefreshRate();
		PixelFormat pf = new PixelFormat();
		// Fills pf with the details of the display's pixel format, so that bitsPerPixel can be
		// passed on.
		PixelFormat.getPixelFormatInfo(disp.getPixelFormat(), pf);
		
		Set_Display_Metrics( width, height, pf.bitsPerPixel, fps);
		
		String packagePath = null;
		try {
		    packagePath = Get_Activity().getPackageManager().getPackageInfo(Get_Activity().getPackageName(), 0).applicationInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If the package lookup fails, Set_App_Filename is not called at all.
		if (packagePath != null) {
			Set_App_Filename(packagePath);
		}
		
		// getDisplayName returns a readable name such as "English (United States)", not a code
		// such as "en_US".
		Set_Language(Locale.getDefault().getDisplayName());
	}

	static public void FinishActivity()
	{
		// Posting to the UI thread lets this be called from any thread, because finish then runs
		// where the Activity expects it.
		sActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (sActivity!=null)
					sActivity.finish();				
			}});
	}
	
	static public boolean Check_Internet_Conection()
	{
		ConnectivityManager connec = (ConnectivityManager)sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connec.getActiveNetworkInfo();
		// All three conditions must hold; with no active network, info is null and the method
		// returns false.
		if(info != null && info.isConnected() && info.isAvailable() ){
			return true;
		}
		return false;
	}


	static public void Message(String sMessage, String sTitle)
	{
		AlertDialog.Builder ad_dialog = new AlertDialog.Builder(sActivity);
		// The Ok button only dismisses the dialog, and show returns at once without waiting for
		// the user.
		ad_dialog.setMessage(sMessage).setTitle(sTitle).setNeutralButton("Ok", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		ad_dialog.show();
	}

	static public void YesNoMessage(String sMessage, String sTitle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
		// Not cancelable, so the back key cannot close it; either button closes it, and no answer
		// is passed back to the caller.
		builder.setMessage(sMessage).setTitle(sTitle).setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}})
		.setNegativeButton("No", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}});
			
		builder.show();		
	}

	static public void Vibrate(int ms)
	{
		if (sVibrator!=null)
		{
			// pattern: no delay, vibrate for ms, no pause; played once
			long pattern[] = new long[3];
			pattern[1] = ms;
			sVibrator.vibrate(pattern, -1);
		}
	}
	
	
	public static void Launch_URL(String strURL){
		Intent i = new Intent(Intent.ACTION_VIEW);
	   i.setData(Uri.parse(strURL));
	   sActivity.startActivity(i);
	}
	
	static public boolean UnpackResourceFromApk(String sResourceName, String sSavedResourceName)
	{
		// false truncates any existing file instead of appending. Both streams are closed on every
		// path, an error part-way through included.
		try (InputStream ins = Get_Activity().getAssets().open(sResourceName, AssetManager.ACCESS_BUFFER);
			FileOutputStream fos = new FileOutputStream( sSavedResourceName, false ))
		{
			// Copies in chunks of 1024 bytes until read returns -1; any IOException, a missing
			// asset included, gives false.
			byte[] buff = new byte[1024];
			int data = 0;
			
			data = ins.read(buff);
			
			while (data!=-1)
			{
				fos.write(buff, 0, data);
				data = ins.read(buff);				
			}
			
			fos.flush();
			
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	static public int[] GetResourceFileDataFromAPK(String sResourceName)
	{
		int r[] = null;
		
		try
		{
			// ".png" is always appended to the name, and the result is {start offset, length}
			// within the package file, or null if openFd throws.
			AssetFileDescriptor afd = Get_Activity().getResources().getAssets().openFd(sResourceName+".png");
			r = new int[2];
			r[0]=(int) afd.getStartOffset();
			r[1]=(int) afd.getLength();
			
			afd.close();			
		}
		catch (IOException e) 
		{			
			r = null;
		}
		
		return r;
	}
	
	static public void LaunchSettings(int iSettings)
	{
		// Only 0, 1 and 2 open a screen; any other value does nothing.
		switch(iSettings)
		{
		case 0:
		{
			sActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
			return;
		}
		case 1:
		{
			sActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			return;
		}
		case 2:
		{
			sActivity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
			return;
		}
		}		
	}
	
	
	static public void HideKeyboard()
	{
		InputMethodManager inm = (InputMethodManager) Get_Activity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (inm!=null)
			inm.hideSoftInputFromWindow(Get_Activity().getWindow().getDecorView().getWindowToken(), 0);
		
	}
	
	static public void ShowKeyboard()
	{
		// toggleSoftInput would hide a keyboard that is already shown, so hiding it first makes
		// the toggle show it.
		HideKeyboard();
		
		InputMethodManager inm = (InputMethodManager) Get_Activity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inm!=null)
			inm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
	}
	
	static Activity Get_Activity()
	{
		return sActivity; 
	}
	

	static public void ThrowException(String sMessage)
	{
		// Error is unchecked and is not caught by catch (Exception) blocks.
		throw new Error(sMessage);
	}
	
	static public String Create_UUID()
	{
		// Each call returns a new random UUID as a 36-character string.
		return UUID.randomUUID().toString();
	}
}
