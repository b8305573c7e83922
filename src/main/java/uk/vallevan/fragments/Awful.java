package uk.vallevan.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Dialogue;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.datastore.Contacts.Contact;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Register;
import uk.jalmevel.util.Register.Type;

/**
 * The {@link Awful} {@link Fragment} offers ways to call a helpline or saved
 * contacts
 * 
 */
public class Awful extends PageFragment {

	/**
	 * Reusable handle on the container for contacts
	 * 
	 * @see resume
	 */
	private LinearLayout contactsLayout;

	/**
	 * Reusable handle on the parameters for creating contact buttons
	 * 
	 * @see resume
	 */
	private LinearLayout.LayoutParams contactsParams;

	/**
	 * Reusable handle on create phone call listener
	 * 
	 * @see resume
	 */
	private OnClickListener phoneListener;

	@Override
	public int getIdentifier() {
		return FRAGMENT_AWFUL;
	}

	@Override
	public int getColour() {
		return Color.argb(0xFF, 0xE3, 0x68, 0x70);
	}

	@Override
	public int getEscapeVelocity()	{
		return 500;
	}
	
	@Override
	public void destroy() {
		// Only contactsLayout is cleared, and resume after destroy would fail on it, so resume
		// needs a fresh onCreateView first.
		contactsLayout = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Establish user interface
		View view = inflater.inflate(R.layout.fragment_awful, container, false);

		// Style
		((TextView) view.findViewById(R.id.fragment_awful_main))
				.setTypeface(Font.bold());

		// Attach click functions
		((RoundedButton) view.findViewById(R.id.fragment_awful_jot))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Register.register("Awful -> Jot it down",
								Type.CLICK);
						
						// Push AwfulJot onto the stack
						FragmentStack.push(new AwfulJot());
					}
				});

		RoundedButton add = (RoundedButton) view
				.findViewById(R.id.fragment_awful_add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Dialogue(R.layout.dialogue_contacts) {

					@Override
					public void onInflateView(View view) {

						TextView auto = (TextView) view
								.findViewById(R.id.dialogue_contacts_auto);
						auto.setTypeface(Font.regular());

						TextView manual = (TextView) view
								.findViewById(R.id.dialogue_contacts_manual);
						manual.setTypeface(Font.regular());

						// A final local is needed because inside the click listeners below, this
						// refers to the listener and not the dialogue.
						final Dialogue dialogue = this;

						auto.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								/*
								 * Attach a select dialogue which we use to
								 * pick the contact The result grabbed by the
								 * main activity and then get passed to the
								 * attributes of the new item
								 */
								Register.register("Awful -> Add phonebook",
										Type.CLICK);
								dialogue.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								// Restricting the type to phone rows makes the picker return a
								// phone number entry rather than a whole contact.
								intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
								// The result arrives in the main activity's onActivityResult, so
								// 10978 must match the request code checked there.
								ActivityMain.instance.startActivityForResult(
										intent, 10978);
							}
						});

						manual.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Register.register("Awful -> Add manual",
										Type.CLICK);
								dialogue.dismiss();								
								FragmentStack.push(new AwfulAddManual());
							}
						});
					}
				}.show();
			}
		});
		// Every contact button shares this LayoutParams object from the add button, so they all
		// match its size and any change to it affects all of them.
		contactsParams = (LinearLayout.LayoutParams) add.getLayoutParams();

		// Ensure a way to deal with onClick
		phoneListener = new OnClickListener() {

			// Check telephone system availability
			private boolean isTelephonyEnabled() {

				boolean enabled = false;

				if (null != ActivityMain.instance) {
					TelephonyManager telephonyManager = (TelephonyManager) ActivityMain.instance
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (null != telephonyManager) {
						// Only a ready SIM counts, so a device with no SIM, or with an absent or
						// locked one, gets the toast instead.
						enabled = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
					}
				}

				return enabled;
			}

			@Override
			public void onClick(View v) {

				// Ensure the device can handle telephony events
				if (isTelephonyEnabled()) {
					// The tag holds the number to dial, and contact buttons receive theirs in
					// resume. Matching the helpline resource only changes the logged label.
					String number = (String) v.getTag();

					if (number.equals(ActivityMain.instance.getResources()
							.getString(
									R.string.fragmentAwfulHelplineNumber))) {
						Register.register("Awful -> Call helpline",
								Type.CLICK);
					} else {
						Register.register(
								"Awful -> Call friend / family",
								Type.CLICK);
					}

					// ACTION_DIAL opens the dialler with the number filled in and leaves placing
					// the call to the user.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number));
					startActivity(intent);
				} else {
					Toast.makeText(
							ActivityMain.instance,
							"Sorry, that's unavailable right now. Can you make calls from this device?",
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		// Scrollview listener
		((ScrollView) view.findViewById(R.id.fragment_awful_scroll))
				.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						try {
							ActivityMain.gesture.onTouchEvent(event);
						} catch (IllegalArgumentException ex) {
							ex.printStackTrace();
						}
						// Returning false leaves the event for the ScrollView, and the gesture
						// detector only observes it.
						return false;
					}
				});

		((RoundedButton) view.findViewById(R.id.fragment_awful_phone))
				.setOnClickListener(phoneListener);

		// contactsLayout must be assigned before the resume call below, which fills it.
		contactsLayout = (LinearLayout) view
				.findViewById(R.id.fragment_awful_extra);

		// Redraw to ensure saved changes from select stage
		resume();

		return view;
	}

	/**
	 * Redraw the elements that can be dynamically changed via the Awful
	 * fragment from the saved state of the DataStore
	 * 
	 * @return void
	 */
	@Override
	public void resume() {
		super.resume();

		// Sort the contacts
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		for (int i = 0; i < DataStore.Contacts.getContactCount(); i++) {
			contacts.add(DataStore.Contacts.getContact(i));
		}
		// This sorts a copy, so the DataStore order is unchanged; Contact must be Comparable.
		Collections.sort(contacts);

		// Update the extra phone panel for the user
		contactsLayout.removeAllViews();
		// Clearing first keeps repeated resume calls from stacking duplicate buttons.
		for (int i = 0; i < DataStore.Contacts.getContactCount(); i++) {
			RoundedButton button = new RoundedButton(ActivityMain.instance);
			button.setLayoutParams(contactsParams);
			button.setPadding(
					0,
					0,
					contactsParams.height,
					0);
			button.setText("Call "
					+ contacts.get(i).name);
			button.setTextSize(30);
			button.setTextColor( Color.argb( 0xff, 114, 52, 56 ) );
			button.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.awful_phone, 0, 
					R.drawable.forward, 0);
			button.setTag(contacts.get(i).phone);
			button.setOnClickListener(phoneListener);
			contactsLayout.addView(button);			
		}		
	}
}
