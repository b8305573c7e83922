/*
 * Holds at most one pending AsyncTask, asks for a media rescan on older SDKs, and starts the task
 * when this receiver gets a broadcast.
 */
package uk.vallevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import uk.jalmevel.util.Debug;

public class MediaScannerReceiver extends BroadcastReceiver {

	private static AsyncTask<String, Void, Void> task = null;

	/**
	 * A second call before any broadcast replaces the stored task, and the earlier one is then
	 * never started.
	 */
	public static void refreshMedia(AsyncTask<String, Void, Void> t) {
		// Only below SDK 19 does this send a media-mounted broadcast for the external storage
		// root; otherwise the task is only stored.
		if (ActivityMain.instance != null && Debug.getSDK() < 19) {
			ActivityMain.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}

		task = t;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Debug.d("Media Scan Finished");
		// An AsyncTask runs only once, so the stored task is dropped once it has started.
		if (task != null) task.execute();
		task = null;
	}

}
