/*
 * Holds the name/phone contacts in memory, backed by the private file contacts.txt and by a Bundle
 * across state saves. Each record in the file is a one-byte length followed by the name bytes,
 * then a one-byte length followed by the phone bytes. prepareContacts loads the file only while
 * the list is empty, addContact appends one record, and removeContact rewrites the whole file from
 * the list.
 */
package uk.vallevan.datastore;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import uk.vallevan.ActivityMain;

public class Contacts {
	/**
	 * Contacts are ordered by name alone, using String.compareTo, so the phone number plays no
	 * part in sorting.
	 */
	public static class Contact implements Comparable<Contact> {
		public Contact(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}
		public String name;
		public String phone;
		
		@Override
        public int compareTo(Contact another) {
	        return this.name.compareTo(another.name);
        }
	}
	private static ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	public static void saveState(Bundle b) {
        // Each contact gets indexed keys such as contactsName0 and contactsPhone0, and
        // contactsSize tells restoreState how many to read back.
        b.putInt("contactsSize", contacts.size());
        for (int i = 0; i < contacts.size(); ++i) {
        	b.putString("contactsName" + i, contacts.get(i).name);
        	b.putString("contactsPhone" + i, contacts.get(i).phone);
        }
	}
	
	public static void restoreState(Bundle b) {
		contacts = new ArrayList<Contact>();
		for (int i = 0; i < b.getInt("contactsSize"); ++i) {
			contacts.add(new Contact(b.getString("contactsName" + i), b.getString("contactsPhone" + i)));
		}
	}
	
	public static void prepareContacts(Context c) {
		// Loading is skipped when the list already has entries, for example after restoreState, so
		// the same records are not added twice.
		if (contacts.size() == 0) {
			try {
				FileInputStream file = c.openFileInput("contacts.txt");
				
				String tempName = "";
				String tempPhone = "";
				byte[] bytes;
				while (true) {
					int read = file.read();
					// A negative read means end of file, so the loop ends cleanly only at a name
					// boundary.
					if (read < 0) {
						break;
					}
					bytes = new byte[read];
					file.read(bytes);
					tempName = new String(bytes);
					
					bytes = new byte[file.read()];
					file.read(bytes);
					tempPhone = new String(bytes);
					
					contacts.add(new Contact(tempName, tempPhone));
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
	}
	
	public static int getContactCount() {
		return contacts.size();
	}
	
	public static Contact getContact(int index) {
		return contacts.get(index);
	}
	
	public static void addContact(Contact contact) {
		try {
			// MODE_APPEND writes after the existing records. The list is changed only after close
			// succeeds, so an IOException leaves memory without the new contact.
			FileOutputStream file = ActivityMain.instance.openFileOutput("contacts.txt", Context.MODE_APPEND);
			
			file.write(contact.name.getBytes().length & 0xFF); // write LSB
			file.write(contact.name.getBytes());
			file.write(contact.phone.getBytes().length & 0xFF); // write LSB
			file.write(contact.phone.getBytes());
			
			file.close();
			contacts.add(contact);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeContact(String name) {
		for (int i = 0; i < contacts.size(); ++i) {
			if (contacts.get(i).name.equals(name)) {
				// Only the first contact with a matching name is removed.
				contacts.remove(i);
				break;
			}
		}
		
		// the file is rewritten even when no contact matched
		try {
			// MODE_PRIVATE truncates the file, so afterwards it holds exactly the remaining list
			// in list order.
			FileOutputStream file = ActivityMain.instance.openFileOutput("contacts.txt", Context.MODE_PRIVATE);
			
			for (int j = 0; j < contacts.size(); ++j) {
				Contact contact = contacts.get(j);
				
				file.write(contact.name.getBytes().length & 0xFF);
				file.write(contact.name.getBytes());
				file.write(contact.phone.getBytes().length & 0xFF);
				file.write(contact.phone.getBytes());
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
	
	public static boolean containsName(String name) {
		for (int i = 0; i < contacts.size(); ++i) {
			if (contacts.get(i).name.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
