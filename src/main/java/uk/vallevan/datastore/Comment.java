/*
 * Keeps one comment string in memory and mirrors it to the private file comment.txt and to a
 * Bundle. The file holds a two-byte little-endian byte count followed by the string's bytes in the
 * default charset. prepareComment loads the file into memory, and setComment replaces both the
 * memory copy and the file.
 */
package uk.vallevan.datastore;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.vallevan.ActivityMain;

public class Comment {
    private static String comment = "";
	
	public static void saveState(Bundle b) {
	    b.putString("comment", comment);
    }
	
	public static void restoreState(Bundle b) {
	    comment = b.getString("comment");
    }
	
	public static void prepareComment(Context c) {
        try {
	        FileInputStream file = c.openFileInput("comment.txt");
	        // two-byte little-endian length prefix
	        int low = file.read(), high = file.read();
	        // Example: a low byte of 0x2C and a high byte of 0x01 give 44 + 256 = 300 bytes to
	        // read.
	        int size = low + 256 * high;
	        byte[] bytes = new byte[size];
	        file.read(bytes);
	        file.close();
	        comment = new String(bytes);
        }
        catch (FileNotFoundException e) {
	        e.printStackTrace();
        }
        catch (IOException e) {
	        e.printStackTrace();
        }
    }
	
	public static String getComment() {
		return comment;
	}
	
	public static void setComment(String comment) {
        Comment.comment = comment;
        try {
	        // MODE_PRIVATE truncates the file, so it holds only the latest comment; this needs
	        // ActivityMain.instance to be set before the call.
	        FileOutputStream file = ActivityMain.instance.openFileOutput("comment.txt", Context.MODE_PRIVATE);
	        file.write(Comment.comment.getBytes().length & 0xFF); // write LSB
	        file.write((Comment.comment.getBytes().length & 0xFF00) >> 8); // write MSB
	        file.write(Comment.comment.getBytes());
	        file.close();
        }
        catch (FileNotFoundException e) {
	        e.printStackTrace();
        }
        catch (IOException e) {
	        e.printStackTrace();
        }
    }
}
