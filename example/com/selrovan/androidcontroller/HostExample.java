/*
 * Walks a host app through each group of plug-in calls in turn and prints every call with its
 * result: storage permission, listing the media store's videos, the gallery picker, thumbnail
 * loading, opening a video from outside, and package versions. Robolectric shadows act for the
 * user, the gallery and the package manager at each point where a real device would answer. Order
 * matters: the URIs inserted in step 2 are reused by the pick, thumbnail and launch steps.
 */
package com.selrovan.androidcontroller;

import static com.selrovan.androidcontroller.AndroidUIControllerActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Example only, not a test: plays the host app that loads the plug-in, under Robolectric, which plays
 * Android and the device. It calls the plug-in as a host app would and prints each call with its result.
 * Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	/**
	 * Indents each line under its numbered step heading.
	 */
	static void print(String call, Object result)
	{
		System.out.println("  " + call + " -> " + result);
	}

	/**
	 * Pick and thumbnail results may arrive after the call that starts them, so this polls up to
	 * 100 times at 20 ms (about 2 s) and then prints the final busy state.
	 */
	static void waitWhileBusy() throws InterruptedException
	{
		for (int i = 0; i < 100 && IsWaitingForResult(); i++) Thread.sleep(20);
		print("IsWaitingForResult()", IsWaitingForResult());
	}

	@Test
	public void run() throws InterruptedException
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		System.out.println("1. permission");
		print("RequestPermission_IsExternalStorageGranted", RequestPermission_IsExternalStorageGranted(host));
		print("RequestPermission_ExternalStorage", RequestPermission_ExternalStorage(host));
		// The grant goes through the application's shadow, so only the second pair of calls sees
		// it.
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		System.out.println("  (the user grants it)");
		print("RequestPermission_IsExternalStorageGranted", RequestPermission_IsExternalStorageGranted(host));
		print("RequestPermission_ExternalStorage", RequestPermission_ExternalStorage(host));

		System.out.println("2. list");
		// Kept so the pick can answer with videos[1] and the thumbnail and launch steps can use
		// videos[0].
		Uri[] videos = new Uri[2];
		for (int i = 0; i < 2; i++)
		{
			// What a media scanner would put into the device's media store
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip" + i + ".mp4");
			// Gives 60000 for i = 0 and 120000 for i = 1, so the two rows differ in every field.
			values.put(MediaStore.Video.Media.DURATION, 60000 * (i + 1));
			// Adding i keeps the two date values distinct.
			values.put(MediaStore.Video.Media.DATE_TAKEN, 1780000000000L + i);
			// Gives 5000000 and 10000000.
			values.put(MediaStore.Video.Media.SIZE, 5000000 * (i + 1));
			videos[i] = host.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		print("ResolveAllVideoMedia", ResolveAllVideoMedia(host));
		print("GetGrabbedVideoMediaCount", GetGrabbedVideoMediaCount());
		// The bound calls GetGrabbedVideoMediaCount again on each pass, so it prints whatever the
		// list holds after ResolveAllVideoMedia.
		for (int i = 0; i < GetGrabbedVideoMediaCount(); i++) print("GetGrabbedVideoMediaData(" + i + ")", GetGrabbedVideoMediaData(i));

		System.out.println("3. pick");
		OpenGalleryVideoPicker(host);
		print("IsWaitingForResult()", IsWaitingForResult());
		// OpenGalleryVideoPicker only starts the plug-in activity from the host; building that
		// activity from the recorded intent is what makes it ask the gallery.
		Activity plugin = Robolectric.buildActivity(AndroidUIControllerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ShadowActivity picker = shadowOf(plugin);
		Intent pick = picker.getNextStartedActivityForResult().intent;
		System.out.println("  (the gallery, asked with " + pick + ", answers " + videos[1] + ")");
		// Answers that request as the gallery would: RESULT_OK with the second video's URI as
		// data.
		picker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(videos[1]));
		waitWhileBusy();
		print("GetVideoPickerResult", GetVideoPickerResult());
		print("GetLastVideoPickerResultFilename", GetLastVideoPickerResultFilename());

		System.out.println("4. thumbnail");
		// Every thumbnail call now returns this 320 by 240 ARGB_8888 bitmap, so the data length
		// should be 320 * 240 * 4 = 307200.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		print("LoadVideoThumbnail(" + videos[0] + ")", LoadVideoThumbnail(host, videos[0].toString()));
		waitWhileBusy();
		print("GetThumbnailWidth", GetThumbnailWidth());
		print("GetThumbnailHeight", GetThumbnailHeight());
		print("GetThumbnailData().length", GetThumbnailData().length);

		System.out.println("5. open from outside");
		ComponentName main = new ComponentName("com.selrovan.nxtvr", "com.selrovan.nxtvr.MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launch activity starts the app's launcher activity, so one with a MAIN/LAUNCHER
		// filter must exist in the package manager.
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(main, launcher);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(videos[0], "video/mp4");
		print("resolveActivity(" + view + ")", host.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// create() is enough here; the launch activity does its work while being created.
		Activity launch = Robolectric.buildActivity(AndroidExtLaunchActivity.class, view).create().get();
		print("AndroidExtLaunchActivity started", shadowOf(launch).getNextStartedActivity());
		print("GetLaunchFilePath", GetLaunchFilePath());
		// Called a second time and quoted so that an empty result is visible in the output.
		print("GetLaunchFilePath", "\"" + GetLaunchFilePath() + "\"");

		System.out.println("6. package version");
		print("GetPackageVersion(com.selrovan.androidcontroller)", GetPackageVersion("com.selrovan.androidcontroller", host));
		// A package that is not installed, to show the value returned for a missing package.
		print("GetPackageVersion(com.selrovan.missing)", GetPackageVersion("com.selrovan.missing", host));
	}
}
