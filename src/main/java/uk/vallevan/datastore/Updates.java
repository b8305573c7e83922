package uk.vallevan.datastore;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.vallevan.R;
import uk.jalmevel.util.Debug;

/**
 * Provide access to any updates to the app
 */
public class Updates {

	/**
	 * Boolean indicating if last run of the app was an upgrade
	 * @see prepareUpdates
	 */
	private static boolean hasJustUpdated;
	
	/**
	 * Provide access to the class defined "hasJustUpdated" boolean flag
	 * @see hasJustUpdated
	 * @return boolean 
	 */
	public static boolean hasJustUpdated() {
		return hasJustUpdated;
	}	

	/**
	 * Establish if we've just updated the app, or whether this was already installed/
	 * 
	 * @see hasJustUpdated
	 * @param context
	 *            Context in which to test if an update has occurred.
	 * @return Void
	 */
	public static void prepareUpdates(Context context) {

		// Assume not
		hasJustUpdated = false;
		
		// Update record, kept on external storage
		File file = new File(Environment
				.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/in_hand_update.dat");

		try {
			// How current is the data store?
			FileInputStream fis = new FileInputStream(file);
			int vH = fis.read();
			int vL = fis.read();
			// The record is two bytes, high byte first, as createUpdateFile writes it. For
			// example, version 300 is stored as 1 then 44 and reads back as (1 << 8) | 44 = 300.
			// An empty or one-byte file makes read() return -1, so storedVersion cannot equal a
			// non-negative version and the run counts as an update.
			int storedVersion = (vH << 8) | vL;
			// updateVersion must parse as an int, because a NumberFormatException is not caught
			// here.
			int currentVersion = Integer.parseInt(context.getResources().getString(R.string.updateVersion));
			Debug.d(vH << 8, vL, storedVersion, currentVersion);
			if (storedVersion == currentVersion) {
				// No update, no further action necessary
				hasJustUpdated = false;
			} else {
				// We've detected that we've recently updated
				hasJustUpdated = true;
			}
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// It might be that we've never created the file, so this is an update
			hasJustUpdated = true;
			createUpdateFile(context, file);

			// Return early to prevent needing to write to file twice
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// For some reason, we're not able to read from the file... Depending on the cause, it's
			// possible that this might be an update
			hasJustUpdated = true;
			createUpdateFile(context, file);

			// Return early to prevent needing to write to file twice
			return;
		}

		// Actions to perform upon an update (done here because of return above)
		if (hasJustUpdated) {
			createUpdateFile(context, file);
		}
	}

	/**
	 * Ensure there's a record of what update level of data the app has.
	 * 
	 * @param context
	 *            Context in which to update the change log.
	 * @param file
	 *            Handle on file to open
	 * @return Void
	 */
	public static void createUpdateFile(Context context, File file) {
		try {
			// Write a record of this update
			// (This overwrites any existing file)
			FileOutputStream fos = new FileOutputStream(file, false);
			int version = Integer.parseInt(context.getResources().getString(R.string.updateVersion));			
			// Only the low 16 bits are written, so updateVersion must lie in 0 to 65535 to read
			// back as the same value.
			fos.write(new byte[] {
					(byte) ((version & 0xFF00) >> 8),
					(byte) (version & 0x00FF) });
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
