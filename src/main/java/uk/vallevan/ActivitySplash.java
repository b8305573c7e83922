/*
 * Shows a splash screen in the bold font, registers a crash reporter and sends any stored stack
 * traces, then loads the DataStore sections on a worker thread while a two-second timer opens
 * ActivityMain. Nothing makes the timer wait for the task, so the main screen can appear before
 * loading has finished.
 */
package uk.vallevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

public class ActivitySplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		ExceptionHandler.register(this, "http://crashlogs.example/test/crash-logs/In%20Hand/server.php");
		ExceptionHandler.submitStackTraces();

		new Load().execute(this);
		((TextView) findViewById(R.id.splash_text)).setTypeface(Typeface.createFromAsset(getAssets(), "dosis-bold.ttf"));
		
		// Calling finish() after starting ActivityMain takes the splash off the back stack, so
		// Back from the main screen does not return here.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(ActivitySplash.this, ActivityMain.class);
				startActivity(i);				
				finish();
			}
		}, 2000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** An asynchronous class that prepares all the information needed in DataStore. */
	private static class Load extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			// params[0] is the activity passed to execute(this). The six prepare calls run in this
			// order on the same worker thread, and Quotes is not prepared here.
			DataStore.Comment.prepareComment(params[0]);
			DataStore.Contacts.prepareContacts(params[0]);
			DataStore.Images.prepareImages(params[0]);
			DataStore.Music.prepareMusic(params[0]);
			DataStore.Videos.prepareVideos(params[0]);
			DataStore.Updates.prepareUpdates(params[0]);

			return null;
		}
	}
}
