/*
 * Lets a caller open the system video picker, list the device's external video entries and load
 * one video thumbnail as raw pixels, all through static methods that share static state.
 * OpenGalleryVideoPicker sets _State to OpenVideoPicker and starts this activity, and onResume
 * then launches the picker and moves to WaitingForResult. onActivityResult stores the pick,
 * rescans the video table and finishes, which returns _State to Idle. LoadVideoThumbnail uses the
 * same state on a timer thread. Callers poll IsWaitingForResult until it is false, then read the
 * results through the getters.
 */
package com.selrovan.androidcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidUIControllerActivity extends Activity 
{
	private static final String TAG = "AndroidUIController: ";
	/**
	 * Ties the result in onActivityResult to the picker started in HandleIntentStartStates.
	 */
	static final int PICK_VIDEO_REQUEST = 1;  // The request code
	/**
	 * Request code sent with the storage permission request in RequestPermission_ExternalStorage.
	 */
	static final int PERMISSION_EXSTORAGE = 2;
	
	/**
	 * Idle means free; OpenVideoPicker means the activity must open the picker on resume;
	 * WaitingForResult means a picker or thumbnail job is running. Every entry point except the
	 * getters checks this first.
	 */
	enum EState
	{
		Idle,
		OpenVideoPicker,
		WaitingForResult
	}
	/**
	 * Volatile because the thumbnail timer thread writes it while the caller's thread polls it.
	 */
	static volatile EState _State = EState.Idle;
	/**
	 * Null means no pick: cancelled, not yet done, or cleared by a new picker request.
	 */
	static MediaFileInfo _LastVideoPickerResult;
	/**
	 * Filled by both scans. Each scan clears it first, so it only ever holds the last scan's rows.
	 */
	static ArrayList<MediaFileInfo> _AllVideoFiles = new ArrayList<MediaFileInfo>();
	
	/**
	 * The buffer's position, not its capacity, marks how many pixel bytes are valid;
	 * GetThumbnailData reads from 0 up to it.
	 */
	static ByteBuffer _LastBitmapResult;
	static int _LastBitmapResultWidth;
	static int _LastBitmapResultHeight;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A fresh activity starts with no picker result, so the getters return "" until a pick
		// arrives.
		_LastVideoPickerResult = null;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Runs on first start and again when the picker returns. Only the OpenVideoPicker state
		// launches the picker, so the return trip does not open it twice.
		HandleIntentStartStates();
	}

	@Override
	protected void onDestroy()
	{		
		// Frees the state if the activity dies before a result, so IsWaitingForResult does not
		// stay true.
		_State = EState.Idle;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);	    
	    if (requestCode == PICK_VIDEO_REQUEST) 
	    {
	        if (resultCode == RESULT_OK) 
	        {
	        	MediaFileInfo fileInfo = new MediaFileInfo();
	        	fileInfo._ContentUriString = data.getDataString();
	        	fileInfo._Filename = GetFilenameFromUri(data.getData());
	        	_LastVideoPickerResult = fileInfo;
	        	// Only the URI's scheme is used. A content URI triggers a scan of the whole
	        	// external video table, not just the picked entry.
	        	TryResolveAllMediaFromUri(data.getData(), false);
	        }
	        else
	        {
	        	_LastVideoPickerResult = null;
	        }
	        
	        // Reached for both OK and cancel, so the state always returns to Idle here.
	        FinishActivity();
	    }
	}
	
	void HandleIntentStartStates()
	{
		if (_State == EState.OpenVideoPicker)
		{
			Intent pickVideoIntent = new Intent(Intent.ACTION_PICK);		
			pickVideoIntent.setType("video/*");
			startActivityForResult(pickVideoIntent, PICK_VIDEO_REQUEST);
			// Set after the launch so the onResume that follows the picker's return does not
			// reopen it.
			_State = EState.WaitingForResult;
		}
	}
	
	/**
	 * Returns true when the query yields at least one row. A non-content scheme or an empty or
	 * null cursor returns false and leaves the list empty. With bMakeThumbNails set, it also asks
	 * the MediaStore for a micro thumbnail of each row.
	 */
	boolean TryResolveAllMediaFromUri(Uri selectedVideoUri, boolean bMakeThumbNails)
	{
		_AllVideoFiles.clear();
		
		boolean bSuccess = false;
		
		String scheme = selectedVideoUri.getScheme();
		if (scheme.equals("content"))
		{
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			try 
			{
		        if (cursor != null && cursor.moveToFirst()) 
		        {
		        	bSuccess = true;		        	
		        	do
		        	{
			        	int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
			            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			            // The row's _ID is appended to the table URI; for example, id 42 gives the
			            // external video URI ending in "/42".
			            Uri uri = ContentUris.withAppendedId(baseUri, cursor.getInt(idIndex));
			            	            
			            String absPath = "";
			            try
			            {
			            	// The DATA column may be absent. getColumnIndexOrThrow then throws
			            	// IllegalArgumentException, and the path stays "".
			            	int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			            	absPath = cursor.getString(dataIndex);
			            }
			            catch (IllegalArgumentException ex) {}
			            
			            if (uri != null) 
			            {
			            	if (bMakeThumbNails)
			            	{
				            	long id = ContentUris.parseId(uri);
				            	// Only asks the MediaStore to make the thumbnail; the bitmap is not kept.
				            	MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			            	}
		            		            	
			                MediaFileInfo fileInfo = new MediaFileInfo();			                
			                int labelIndex    = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);			                
			                fileInfo._Filename = cursor.getString(labelIndex);

			                int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			                fileInfo._Duration = cursor.getString(durationIndex);
			                
			                int creationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
			                fileInfo._Date = cursor.getString(creationIndex);
			                
			                int sizeIndex     = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
			                fileInfo._Size = cursor.getString(sizeIndex);
			                
			                fileInfo._ContentUriString = uri.toString();
			                fileInfo._AbsPath = absPath;
			                _AllVideoFiles.add(fileInfo);
			            }
		        	} while (cursor.moveToNext());
		        }	     
		    } 
			finally
			{
				// In finally so the cursor is closed even when reading a row throws.
				if (cursor != null) cursor.close();
		    }
		}
		
		Log.d(TAG, "Media parser returned " + bSuccess);
		return bSuccess;
	}
	
	/**
	 * Same scan as TryResolveAllMediaFromUri, but usable without the picker or this activity. It
	 * refuses, returning false, unless the state is Idle, and its result is whether any row was
	 * added; bSuccess is only logged.
	 */
	public static boolean ResolveAllVideoMedia(Activity activity)
	{
		if (_State != EState.Idle) { Log.d(TAG, "Wrong state"); return false; }
		
		_AllVideoFiles.clear();
		
		boolean bSuccess = false;
		
		{
			ContentResolver cr = activity.getContentResolver();
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			try 
			{
		        if (cursor != null && cursor.moveToFirst()) 
		        {
		        	Log.d(TAG, "Cursor.");
		        	bSuccess = true;		        	
		        	do
		        	{
			        	int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
			            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			            Uri uri = ContentUris.withAppendedId(baseUri, cursor.getInt(idIndex));
			            
			    		String absPath = "";
			            try
			            {
			            	int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			            	absPath = cursor.getString(dataIndex);
			            }
			            catch (IllegalArgumentException ex) {}
			            
			            if (uri != null) 
			            {
			                MediaFileInfo fileInfo = new MediaFileInfo();
			                int labelIndex    = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);			                
			                fileInfo._Filename = cursor.getString(labelIndex);

			                int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			                fileInfo._Duration = cursor.getString(durationIndex);
			                
			                int creationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
			                fileInfo._Date = cursor.getString(creationIndex);
			                
			                int sizeIndex     = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
			                fileInfo._Size = cursor.getString(sizeIndex);
			                
			                fileInfo._ContentUriString = uri.toString();
			                fileInfo._AbsPath = absPath;
			                Log.d(TAG, "Adding.");
			                _AllVideoFiles.add(fileInfo);
			            }
		        	} while (cursor.moveToNext());
		        }	     
		    } 
			finally
			{
				if (cursor != null) cursor.close();
		    }
		}
		
		Log.d(TAG, "Media parser returned " + bSuccess);
		return _AllVideoFiles.size() > 0;
	}
	
	/**
	 * With no bitmap, or an empty one, it returns a 10-byte buffer at position 0, which
	 * GetThumbnailData turns into an empty array. Otherwise copyPixelsToBuffer advances the
	 * position by the bytes copied; for example, a 320x240 ARGB_8888 bitmap leaves it at 307200.
	 */
	protected static ByteBuffer GetThumbnailRawData(Bitmap bitmap)
	{		
		ByteBuffer byteBuffer = ByteBuffer.allocate(10);
		if (bitmap != null && bitmap.getAllocationByteCount() > 0)
		{			
			byteBuffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
			bitmap.copyPixelsToBuffer(byteBuffer);
		}		
		Log.d(TAG, "BITMAP DATA COUNT BUFFER: " + byteBuffer.position());		
		return byteBuffer;
	}
	
	/**
	 * First asks the URI's own provider for DISPLAY_NAME and uses the path only when that gives
	 * null.
	 */
	String GetFilenameFromUri(Uri selectedVideoUri)
	{
		String filename = null;
		
		String scheme = selectedVideoUri.getScheme();
		if (scheme.equals("content"))
		{
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(selectedVideoUri, null, null, null, null);
			try 
			{
		        if (cursor != null && cursor.moveToFirst()) 
		        {
			        int labelIndex    = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);			                
			        filename = cursor.getString(labelIndex);
		        }		        
		    } 
			finally
			{
				if (cursor != null) cursor.close();
		    }
		}
		
		// Falls back to the last path segment: "/a/b/clip.mp4" gives "clip.mp4". A path without
		// '/' is kept whole, and a URI without a path (an opaque one) leaves it null.
		if (filename == null && selectedVideoUri.getPath() != null)
		{
			filename = selectedVideoUri.getPath();
			int cut = filename.lastIndexOf('/');
			if (cut != -1) 
				filename = filename.substring(cut + 1);
		}
		
		return filename;
	}
	
	
	
	// Statics
	static void InitActivity(Activity activity)
	{
		// Only starts this activity; what it does next depends on _State when onResume runs.
		activity.startActivity(new Intent(activity, AndroidUIControllerActivity.class));		
	}
	
	public void FinishActivity()
	{
		_State = EState.Idle;
		finish();
	}
	
	public static boolean IsWaitingForResult()
	{
		return _State != EState.Idle;
	}
	
	/**
	 * Hands the launch URI out once and then clears it. A URI whose string is shorter than 2
	 * characters returns "" and is left in place.
	 */
	public static String GetLaunchFilePath()
	{
		if (AndroidExtLaunchActivity._LaunchUri == null)
		{
			return "";
		}
		else
		{
			String path = AndroidExtLaunchActivity._LaunchUri.toString();
			if (path == null || path.length()<2) return "";
			AndroidExtLaunchActivity._LaunchUri = null;
			return path;
		}
	}
	
	public static String GetVideoPickerResult()
	{
		if (_LastVideoPickerResult != null)
		{
			return _LastVideoPickerResult._ContentUriString;
		}
		return "";
	}
	
	public static String GetLastVideoPickerResultFilename()
	{
		if (_LastVideoPickerResult != null)
		{
			return _LastVideoPickerResult._Filename;
		}
		return "";
	}
	
	public static boolean RequestPermission_IsExternalStorageGranted(Activity activity)
	{
		// Runtime permissions exist only from API 23; at or below API 22 the permission is granted
		// at install time.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;
		return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean RequestPermission_ExternalStorage(Activity activity)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;
		
		boolean granted = RequestPermission_IsExternalStorageGranted(activity);
		// The request is asynchronous, so the returned value is the state before the dialog. Call
		// RequestPermission_IsExternalStorageGranted later to learn the outcome.
		if (!granted) activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_EXSTORAGE);
		return granted;		
	}
	
	/**
	 * Returns -1 when the package is not installed.
	 */
	public static int GetPackageVersion(String packageName, Activity activity)
	{
		int versionCode = -1;
	    try 
	    {
	        PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
	        versionCode = info.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        return -1;
	    }
	    return versionCode;
	}


	// Statics
	public static void OpenGalleryVideoPicker(Activity activity)
	{
		// Ignored while a picker or thumbnail job is running, so only one operation owns the state
		// at a time.
		if (IsWaitingForResult()) return;
		_State = EState.OpenVideoPicker;
		InitActivity(activity);
		// Drops the previous pick so the getters return "" until the new one completes.
		_LastVideoPickerResult = null;
	}
	
	public static int GetGrabbedVideoMediaCount()
	{
		return _AllVideoFiles.size();					
	}
	
	public static String GetGrabbedVideoMediaData(int index)
	{
		// index must lie in 0 to GetGrabbedVideoMediaCount() - 1; otherwise ArrayList throws
		// IndexOutOfBoundsException.
		return _AllVideoFiles.get(index).GetAllContentData();
	}
	
	public static int GetThumbnailWidth()
	{
		return _LastBitmapResultWidth;
	}
	
	public static int GetThumbnailHeight()
	{
		return _LastBitmapResultHeight;
	}
	
	public static byte[] GetThumbnailData()
	{
		byte[] byteArray  = new byte[0];
		if (_LastBitmapResult == null) return byteArray;
		// Reading with get moves the position back to the same end, so repeated calls return the
		// same bytes.
		byteArray = new byte[_LastBitmapResult.position()];
		_LastBitmapResult.position(0);
		_LastBitmapResult.get(byteArray);
		return byteArray;
	}
	
	/**
	 * Returns 0 when the job is scheduled, 2 when busy and 5 for a null string. The load runs on a
	 * timer thread after 40 ms. On failure _LastBitmapResult stays null, and the width and height
	 * keep their previous values.
	 */
	public static int LoadVideoThumbnail(final Activity activity, final String _contentUri)
	{			
		if (_State != EState.Idle) return 2;
		if (_contentUri == null) return 5;
		
		final Uri uri = Uri.parse(_contentUri);
		if (uri == null) return 1;
		_State = EState.WaitingForResult;
		_LastBitmapResult = null;
		
		Timer timer = new Timer();
	    timer.schedule(
        new TimerTask() 
        {
	        @Override
	        public void run() 
	        {
	        	try
	        	{
				// parseId reads the last path segment as the id. The URI must therefore end in a
				// numeric id, as the URIs built by ResolveAllVideoMedia do; else no thumbnail is loaded.
				Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), 
						ContentUris.parseId(uri), MediaStore.Video.Thumbnails.MINI_KIND, null);
		    	
		    	if (thumbnail != null)
		    	{		    		
		    		Log.d(TAG, "BITMAP W: " + thumbnail.getWidth());
		    		Log.d(TAG, "BITMAP H: " + thumbnail.getHeight());
		    		Log.d(TAG, "BITMAP A: " + thumbnail.hasAlpha());		    		
		    		// Width, height and buffer are all set before _State returns to Idle, so a
		    		// caller that waits for Idle reads a matching set.
		    		_LastBitmapResultWidth  = thumbnail.getWidth();
			    	_LastBitmapResultHeight = thumbnail.getHeight();			    			
		    		_LastBitmapResult = GetThumbnailRawData(thumbnail);
		    	}
	        	}
	        	catch (Exception e)
	        	{
	        		Log.e(TAG, "FAILED TO LOAD THUMBNAIL: " + e.getMessage());
	        	}
		    	
		    	// Placed after the try/catch so a thrown exception still frees the state.
		    	_State = EState.Idle;
        	}
        }, 40);		
		
		return 0;
	}
}
