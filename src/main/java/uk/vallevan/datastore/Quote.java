/*
 * Reads quote text from the assets quotes/N.txt. N runs from 0 below a count read once from an
 * integer resource and cached in quoteCount, and that count is also carried through a Bundle.
 */
package uk.vallevan.datastore;

import android.content.res.AssetManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.vallevan.ActivityMain;
import uk.vallevan.R;

public class Quote {
	private static int quoteCount = -1;
	
	public static void saveState(Bundle b) {
        b.putInt("quoteCount", quoteCount);
	}
	
	public static void restoreState(Bundle b) {
        quoteCount = b.getInt("quoteCount");
	}
	
	public static String getQuote(int index) {
		String quote = null;
		
		getQuoteCount();
		
		// An index at or beyond the count returns null, and so does a failed open.
		if (index < quoteCount) {
			InputStream in;
			try {
				AssetManager assets = ActivityMain.instance.getAssets();
				String fileName = "quotes/" + index + ".txt";
				in = assets.open(fileName);
			
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					int ch;
					// Copies the asset byte by byte; out.toString then decodes it with the
					// platform default charset.
					ch = in.read();
					while (ch != -1 ) {
						out.write(ch);
						ch = in.read();
					}
	
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	
				quote = out.toString();
			}
			catch (IOException e) {
	            e.printStackTrace();
            }
		}
		
		return quote;
	}
	
	public static int getQuoteCount() {
		// -1 means the count has not been read yet, so the resource is read only once.
		if (quoteCount == -1) {
			quoteCount = ActivityMain.instance.getResources().getInteger(R.integer.fragmentSosoQuotes);
		}
		return quoteCount;
	}
}
