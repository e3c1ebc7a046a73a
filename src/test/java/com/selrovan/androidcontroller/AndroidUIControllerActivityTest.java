/*
 * Robolectric tests that check each plug-in call through the same steps a host app would take,
 * with shadows acting for the gallery, media store, package manager and permission grants. Before
 * each test, resetPlugin clears the plug-in's static fields and builds a fresh host activity. The
 * helpers insertVideo, pick, waitWhileBusy and launch repeat the setup that several tests share,
 * and pick asserts the waiting state both before and after the gallery's answer.
 */
package com.selrovan.androidcontroller;

import static com.selrovan.androidcontroller.AndroidUIControllerActivity.*;
import static org.junit.Assert.*;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidUIControllerActivityTest
{
	Activity host;

	@Before
	public void resetPlugin()
	{
		// The plug-in keeps its state in static fields, so each test clears them to stop one
		// test's leftover state from carrying into the next.
		_State = EState.Idle;
		_LastVideoPickerResult = null;
		_AllVideoFiles.clear();
		_LastBitmapResult = null;
		_LastBitmapResultWidth = _LastBitmapResultHeight = 0;
		AndroidExtLaunchActivity._LaunchUri = null;
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Every row gets the same duration, date and size (1000, 2000, 3000), so listsEveryVideo can
	 * match the fields exactly.
	 */
	Uri insertVideo(String name)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.DURATION, 1000);
		values.put(MediaStore.Video.Media.DATE_TAKEN, 2000);
		values.put(MediaStore.Video.Media.SIZE, 3000);
		return host.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Opens the picker as the host does and answers its ACTION_PICK as the gallery would. */
	void pick(int resultCode, Uri uri)
	{
		OpenGalleryVideoPicker(host);
		Intent start = shadowOf(host).getNextStartedActivity();
		// The intent the host recorded is used to build the plug-in activity, which then issues
		// the ACTION_PICK that the gallery would receive.
		ShadowActivity picker = shadowOf(Robolectric.buildActivity(AndroidUIControllerActivity.class, start).setup().get());
		Intent pickIntent = picker.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		assertEquals("video/*", pickIntent.getType());
		// Between the open and the gallery's answer the plug-in must report that it is waiting.
		assertTrue(IsWaitingForResult());
		picker.receiveResult(pickIntent, resultCode, new Intent().setData(uri));
		// Once the answer is received it must be free again, whatever the result code.
		assertFalse(IsWaitingForResult());
	}

	void waitWhileBusy() throws InterruptedException
	{
		// Polls up to 100 times at 20 ms each, then fails if the plug-in is still busy.
		for (int i = 0; i < 100 && IsWaitingForResult(); i++) Thread.sleep(20);
		assertFalse(IsWaitingForResult());
	}

	@Test
	public void pickGivesTheVideoAndRefillsTheList()
	{
		Uri uri = insertVideo("a.mp4");
		insertVideo("b.mp4");
		pick(Activity.RESULT_OK, uri);
		assertEquals(uri.toString(), GetVideoPickerResult());
		assertEquals("a.mp4", GetLastVideoPickerResultFilename());
		// Both inserted videos are expected in the list after a pick by content URI, even though
		// ResolveAllVideoMedia was never called.
		assertEquals(2, GetGrabbedVideoMediaCount());
	}

	@Test
	public void pickCancelledOrOfAFileOrPending()
	{
		insertVideo("a.mp4");
		pick(Activity.RESULT_CANCELED, null);
		assertEquals("", GetVideoPickerResult());
		// A cancelled pick is expected to leave empty strings rather than null.
		assertEquals("", GetLastVideoPickerResultFilename());

		pick(Activity.RESULT_OK, Uri.parse("file:///sdcard/Movies/clip.mp4"));
		assertEquals("clip.mp4", GetLastVideoPickerResultFilename());
		// The name comes from the last path segment, and a file URI is expected to leave the
		// grabbed list empty.
		assertEquals(0, GetGrabbedVideoMediaCount());
		// An opaque URI has no path, so no name
		pick(Activity.RESULT_OK, Uri.parse("file:clip.mp4"));
		assertEquals("file:clip.mp4", GetVideoPickerResult());
		assertNull(GetLastVideoPickerResultFilename());

		// Drops the intents recorded by the three picks above, so the next two reads show only
		// what each open call starts.
		shadowOf(host).clearNextStartedActivities();
		OpenGalleryVideoPicker(host);
		assertNotNull(shadowOf(host).getNextStartedActivity());
		OpenGalleryVideoPicker(host);
		// A second open while the first is still waiting is expected to start nothing.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void listsEveryVideo()
	{
		Uri uri = insertVideo("a.mp4");
		insertVideo("b.mp4");
		assertTrue(ResolveAllVideoMedia(host));
		assertEquals(2, GetGrabbedVideoMediaCount());
		// Name, content URI, duration, date, size, then the absolute path that the media store made.
		assertTrue(GetGrabbedVideoMediaData(0).startsWith("a.mp4|" + uri + "|1000|2000|3000|/"));
		// Rows come back in insertion order.
		assertTrue(GetGrabbedVideoMediaData(1).startsWith("b.mp4|"));
	}

	@Test
	public void listIsFalseWhenEmptyOrBusy()
	{
		assertFalse(ResolveAllVideoMedia(host));
		assertEquals(0, GetGrabbedVideoMediaCount());
		insertVideo("a.mp4");
		OpenGalleryVideoPicker(host);
		// Refused while the picker is pending even though one video exists, and the list stays
		// empty.
		assertFalse(ResolveAllVideoMedia(host));
		assertEquals(0, GetGrabbedVideoMediaCount());
	}

	@Test
	public void loadsAThumbnail() throws InterruptedException
	{
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		assertEquals(0, LoadVideoThumbnail(host, insertVideo("a.mp4").toString()));
		waitWhileBusy();
		assertEquals(320, GetThumbnailWidth());
		assertEquals(240, GetThumbnailHeight());
		assertEquals(320 * 240 * 4, GetThumbnailData().length);
	}

	@Test
	public void thumbnailRefusedOrMissing() throws InterruptedException
	{
		// A null URI is refused at once with code 5.
		assertEquals(5, LoadVideoThumbnail(host, null));
		String uri = insertVideo("a.mp4").toString();
		assertEquals(0, LoadVideoThumbnail(host, uri));
		waitWhileBusy();
		// With no stub bitmap set in this test, the load finishes with an empty data array.
		assertEquals(0, GetThumbnailData().length);
		// Not ending in a numeric id: no thumbnail, and the plug-in is free again
		assertEquals(0, LoadVideoThumbnail(host, "content://media/external/video/media/clip"));
		waitWhileBusy();
		assertEquals(0, GetThumbnailData().length);
		OpenGalleryVideoPicker(host);
		// A load while the picker is pending is refused with code 2.
		assertEquals(2, LoadVideoThumbnail(host, uri));
	}

	Intent launch(String uri)
	{
		// Android starts the activity whose filter takes a video opened from outside.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/mp4");
		// Confirms that the manifest's filter sends ACTION_VIEW for video/mp4 to the launch
		// activity.
		assertEquals(AndroidExtLaunchActivity.class.getName(), host.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// Returns the intent the launch activity started, or null if it started none.
		return shadowOf(Robolectric.buildActivity(AndroidExtLaunchActivity.class, view).create().get()).getNextStartedActivity();
	}

	@Test
	public void openFromOutsideStartsTheHostWithTheUriOnce()
	{
		ComponentName main = new ComponentName("com.selrovan.nxtvr", "com.selrovan.nxtvr.Main");
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(main, filter);

		// A URI with no media id, and then an opaque one, must start nothing and leave the launch
		// path empty.
		assertNull(launch("content://media/"));
		assertNull(launch("content:clip.mp4"));
		assertEquals("", GetLaunchFilePath());
		assertEquals(main, launch("content://media/external/video/media/7").getComponent());
		assertEquals("content://media/external/video/media/7", GetLaunchFilePath());
		// The path is expected to be handed out once; a second read returns an empty string.
		assertEquals("", GetLaunchFilePath());
	}

	@Test
	public void storagePermissionIsAskedUntilGranted()
	{
		assertFalse(RequestPermission_IsExternalStorageGranted(host));
		assertFalse(RequestPermission_ExternalStorage(host));
		// The request must ask for exactly READ_EXTERNAL_STORAGE.
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(host).getLastRequestedPermission().requestedPermissions);
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertTrue(RequestPermission_IsExternalStorageGranted(host));
		assertTrue(RequestPermission_ExternalStorage(host));
	}

	@Test
	public void packageVersionIsTheManifestsOrMinusOne()
	{
		// Expects the version from this package's own manifest, and -1 for an unknown package.
		assertEquals(1, GetPackageVersion("com.selrovan.androidcontroller", host));
		assertEquals(-1, GetPackageVersion("com.selrovan.missing", host));
	}
}
