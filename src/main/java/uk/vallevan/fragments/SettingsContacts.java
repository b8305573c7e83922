/*
 * Lists the stored contacts as buttons and offers ways to add more. onCreateView wires the views
 * and listeners, then calls resume, which rebuilds the list from DataStore.Contacts in sorted
 * order and tags each button with that contact's name and phone. Tapping a row pushes
 * SettingsContactsEdit with those two values as arguments. The add button opens a dialogue that
 * either starts a phone picker through ActivityMain or pushes a manual entry page.
 */
package uk.vallevan.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Dialogue;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.datastore.Contacts;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Register;

public class SettingsContacts extends PageFragment
{
	/**
	 * Container that resume empties and refills, so it must be assigned before resume first runs.
	 */
	private LinearLayout contactsLayout;
	/**
	 * Layout params taken from the add button so each contact row gets the same layout; also
	 * needed before resume runs.
	 */
	private LinearLayout.LayoutParams contactsParams;
	/**
	 * One listener shared by every contact row, which reads the row's data from its tag instead of
	 * holding per-row state.
	 */
	private View.OnClickListener phoneListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_settings_contacts, container, false);
		
		TextView maintxt = (TextView)v.findViewById(R.id.fragment_settings_contacts_main);
		maintxt.setTypeface(Font.regular());
		
		final ScrollView sv = (ScrollView)v.findViewById(R.id.fragment_settings_contacts_scroll);
		// Every touch is also fed to ActivityMain.gesture, and returning false still lets the
		// ScrollView scroll; an IllegalArgumentException from that call is printed and ignored.
		sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try
				{
					ActivityMain.gesture.onTouchEvent(event);
				}
				catch (IllegalArgumentException iae)
				{
					iae.printStackTrace();
				}
				return false;
			}
		});
		
		RoundedButton add = (RoundedButton)v.findViewById(R.id.fragment_settings_contacts_add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Dialogue(R.layout.dialogue_contacts) {
					@Override
					public void onInflateView(View v) {
						final Dialogue dialogue = this;
						
						// Auto
						TextView auto = (TextView)v.findViewById(R.id.dialogue_contacts_auto);
						auto.setTypeface(Font.regular());
						
						// Manual
						TextView manual = (TextView)v.findViewById(R.id.dialogue_contacts_manual);
						manual.setTypeface(Font.regular());
						
						// Listeners
						auto.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Register.register("Settings Contacts -> Add phone", Register.Type.CLICK);
								
								dialogue.dismiss();
								
								// Setup the intent
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								// Asks for an item of the phone content type; because
								// ActivityMain.instance starts it, the result returns to that
								// activity with request code 10978, not to this fragment.
								intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
								
								// Run the activity
								ActivityMain.instance.startActivityForResult(intent, 10978);
							}
						});
						
						manual.setOnClickListener(new View.OnClickListener() {
							@SuppressLint("ValidFragment")
							@Override
							public void onClick(View v) {
								Register.register("Settings Contacts -> Add manual", Register.Type.CLICK);
								
								dialogue.dismiss();
								// The anonymous subclass overrides only getColour, giving the
								// manual page the same colour as this one.
								FragmentStack.push(new AwfulAddManual() {
									@Override
									public int getColour() {
										return Color.argb(255, 62, 93, 124);
									}
								});
							}
						});
					}
				}.show();
			}
		});
		// The same params object is later shared by every contact button, so rows match the add
		// button's layout.
		contactsParams = (LinearLayout.LayoutParams)add.getLayoutParams();
		
		// Setup the phone listener
		phoneListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register.register("Settings Contacts -> Edit contact", Register.Type.CLICK);
				
				SettingsContactsEdit page = new SettingsContactsEdit();
				Bundle b = new Bundle();
				// The tag set in resume is a two-item array, name first and phone second; the edit
				// page later uses the name to find the stored contact it replaces or deletes.
				String[] edit = (String[])v.getTag();
				b.putString("name", edit[0]);
				b.putString("phone", edit[1]);
				page.setArguments(b);
				FragmentStack.push(page);
			}
		};
		
		// Keep a reference to the layout
		contactsLayout = (LinearLayout)v.findViewById(R.id.fragment_settings_contacts_extra);
		
		// Called only after contactsLayout and contactsParams are set, since resume reads both.
		resume();
		
		return v;
	}
	
	@Override
	public void resume() {
		super.resume();
		
		// Add all the contacts
		ArrayList<Contacts.Contact> contacts = new ArrayList<Contacts.Contact>();
		// Copies every contact and sorts them by Contact's own ordering, so the on-screen order
		// need not match the store's index order.
		for (int i = 0; i < DataStore.Contacts.getContactCount(); i++)
			contacts.add(DataStore.Contacts.getContact(i));
		Collections.sort(contacts);
		
		// Remove all
		contactsLayout.removeAllViews();

		// Add all contacts as views
		for (int i = 0; i < DataStore.Contacts.getContactCount(); i++) {
			// Rows are rebuilt after removeAllViews on every call, so repeated resumes show the
			// store's current contents without duplicates.
			RoundedButton contactButton = new RoundedButton(ActivityMain.instance);
			contactButton.setLayoutParams(contactsParams);
			// Right padding equals the height from the add button's params.
			contactButton.setPadding(0, 0, contactsParams.height, 0);
			contactButton.setText(contacts.get(i).name);
			contactButton.setTextSize(30.0f);
			contactButton.setTextColor(Color.argb(255, 30, 56, 82));
			contactButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.awful_jot, 0, R.drawable.forward, 0);
			// Name and phone travel in the tag to phoneListener.
			contactButton.setTag(new String[] { contacts.get(i).name, contacts.get(i).phone });
			contactButton.setOnClickListener(phoneListener);

			contactsLayout.addView(contactButton);
		}
	}
	
	@Override
	public int getIdentifier()
	{
		return FRAGMENT_SETTINGS_CONTACTS;
	}
	
	@Override
	public int getColour() {
		return Color.argb(255, 62, 93, 124);
	}
	
	@Override
	public void destroy() {

	}
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}
}
