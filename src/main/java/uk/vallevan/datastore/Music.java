/*
 * Keeps music items, each with a name, artist, album path and music path, sorted by name. The list
 * is backed by the private file music.txt and by a Bundle. Each file record has the name and
 * artist with one-byte lengths, then the album and music paths with two-byte little-endian
 * lengths. prepareMusic loads and sorts the file when the list is empty, addMusic appends a record
 * and inserts it in order, and removeMusic rewrites the whole file from the list.
 */
package uk.vallevan.datastore;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import uk.vallevan.ActivityMain;

public class Music {
	/**
	 * Items are compared by name only, so items with equal names keep their relative order under
	 * the stable Collections.sort.
	 */
	public static class MusicItem implements Comparable<MusicItem> {
		public MusicItem(String name, String artist, String albumPath, String musicPath) {
			this.name = name;
			this.artist = artist;
			this.albumPath = albumPath;
			this.musicPath = musicPath;
		}
		public String name;
		public String artist;
		public String albumPath;
		public String musicPath;
		
		@Override
        public int compareTo(MusicItem another) {
	        return this.name.compareTo(another.name);
        }
	}
	private static ArrayList<MusicItem> music = new ArrayList<MusicItem>();
	
	public static void saveState(Bundle b) {
		// Each item gets four indexed keys, such as musicName0 through musicPath0, and musicSize
		// tells restoreState how many to read.
		b.putInt("musicSize", music.size());
        for (int i = 0; i < music.size(); ++i) {
			b.putString("musicName" + i, music.get(i).name);
			b.putString("musicArtist" + i, music.get(i).artist);
			b.putString("musicAlbum" + i, music.get(i).albumPath);
			b.putString("musicPath" + i, music.get(i).musicPath);
        }
	}
	
	public static void restoreState(Bundle b) {
		music = new ArrayList<MusicItem>();
        for (int i = 0; i < b.getInt("musicSize"); ++i) {
            music.add(new MusicItem(b.getString("musicName" + i), b.getString("musicArtist" + i), b.getString("musicAlbum" + i), b.getString("musicPath" + i)));
        }
	}
	
	public static void prepareMusic(Context c) {
		// Loading is skipped when items are already present, for example after restoreState, so
		// none are added twice.
		if (music.size() == 0) {
			try {
		        FileInputStream file = c.openFileInput("music.txt");
		        
		        String tempName = "";
		        String tempArtist = "";
		        String tempAlbum = "";
		        String tempPath = "";
		        while (true) {
			        int read = file.read();
			        // A negative read means end of file; a clean end falls before a name.
			        if (read < 0) {
			        	break;
			        }
			        byte[] bytes = new byte[read];
			        file.read(bytes);
			        tempName = new String(bytes);
	            
			        read = file.read();
			        if (read < 0) {
			        	break;
			        }
			        bytes = new byte[read];
			        file.read(bytes);
			        tempArtist = new String(bytes);
            
			        read = file.read();
		            // The two bytes combine little-endian: 0x10 and 0x02 give 16 + 512 = 528. At
		            // end of file both are -1, giving -257, which ends the loop.
		            int size = read;
			        read = file.read();
		            size += 256 * read;
			        if (size < 0) {
			        	break;
			        }
			        bytes = new byte[size];
			        file.read(bytes);
			        tempAlbum = new String(bytes);
            
			        read = file.read();
		            size = read;
			        read = file.read();
		            size += 256 * read;
			        if (size < 0) {
			        	break;
			        }
			        bytes = new byte[size];
			        file.read(bytes);
			        tempPath = new String(bytes);
            
			        music.add(new MusicItem(tempName, tempArtist, tempAlbum, tempPath));
		        }
		        file.close();
		        // The file is in append and rewrite order, so one sort after loading restores name
		        // order.
		        Collections.sort(music);
	        }
	        catch (FileNotFoundException e) {
		        e.printStackTrace();
	        }
	        catch (IOException e) {
		        e.printStackTrace();
	        }
		}
	}
	
	public static int getMusicCount() {
		return music.size();
	}
	
	public static MusicItem getMusic(int index) {
		return music.get(index);
	}
	
	public static void addMusic(MusicItem music) {
		try {
			// MODE_APPEND adds the record after the existing ones; the list is touched only after
			// close succeeds.
			FileOutputStream file = ActivityMain.instance.openFileOutput("music.txt", Context.MODE_APPEND);
			
			file.write(music.name.getBytes().length & 0xFF);
			file.write(music.name.getBytes());
			file.write(music.artist.getBytes().length & 0xFF);
			file.write(music.artist.getBytes());
			file.write(music.albumPath.getBytes().length & 0xFF);
			file.write((music.albumPath.getBytes().length & 0xFF00) >> 8);
			file.write(music.albumPath.getBytes());
			file.write(music.musicPath.getBytes().length & 0xFF);
			file.write((music.musicPath.getBytes().length & 0xFF00) >> 8);
			file.write(music.musicPath.getBytes());
			
			file.close();
			
			// insert keeping the list sorted by name
			if (Music.music.size() > 0) {
				for (int i = 0; i < Music.music.size(); ++i) {
					if (music.compareTo(Music.music.get(i)) < 0) {
						Music.music.add(i, music);
						break;
					}
					else if (i == Music.music.size() - 1) {
						Music.music.add(music);
						break;
					}
				}
			}
			else {
				Music.music.add(music);
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeMusic(String path) {
		for (int i = 0; i < music.size(); ++i) {
			if (music.get(i).musicPath.equals(path)) {
				// Only the first item with a matching music path is removed.
				music.remove(i);
				break;
			}
		}
		
		// the file is rewritten even when no item matched
		try {
			// MODE_PRIVATE truncates the file, which is then rewritten in the list's sorted order.
			FileOutputStream file = ActivityMain.instance.openFileOutput("music.txt", Context.MODE_PRIVATE);
			
			for (int j = 0; j < music.size(); ++j) {
				MusicItem item = music.get(j);
				
				file.write(item.name.getBytes().length & 0xFF);
				file.write(item.name.getBytes());
				file.write(item.artist.getBytes().length & 0xFF);
				file.write(item.artist.getBytes());
				file.write(item.albumPath.getBytes().length & 0xFF);
				file.write((item.albumPath.getBytes().length & 0xFF00) >> 8);
				file.write(item.albumPath.getBytes());
				file.write(item.musicPath.getBytes().length & 0xFF);
				file.write((item.musicPath.getBytes().length & 0xFF00) >> 8);
				file.write(item.musicPath.getBytes());
			}
			
			file.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean containsPath(String path) {
		for (int i = 0; i < music.size(); ++i) {
			if (music.get(i).musicPath.equals(path)) {
				return true;
			}
		}
		return false;
	}
}
