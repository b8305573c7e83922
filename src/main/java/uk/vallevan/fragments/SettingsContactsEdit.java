/*
 * Edits or deletes one stored contact, identified by the "name" fragment argument. The name and
 * phone boxes start from the "name" and "phone" arguments. Save replaces the contact by removing
 * the old name and adding the edited pair, while Delete only removes the old name. Cancel, Save
 * and Delete all pop the page from FragmentStack.
 */
package uk.vallevan.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.datastore.Contacts;
import uk.jalmevel.util.Register;

public class SettingsContactsEdit extends PageFragment
{
	private EditText name;
	private EditText phone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_settings_contacts_edit, container, false);
		
		// Name textbox
		name = (EditText)v.findViewById(R.id.fragment_settings_contacts_edit_name);
		
		// Phone textbox
		phone = (EditText)v.findViewById(R.id.fragment_settings_contacts_edit_phone);
		
		name.setTypeface(Font.regular());
		phone.setTypeface(Font.regular());
		
		// Pre hydrate the UI
		if (getArguments() != null) {
			if (getArguments().containsKey("name"))
				name.setText(getArguments().getString("name"));
			
			if (getArguments().containsKey("phone"))
				phone.setText(getArguments().getString("phone"));
		}
		
		// Focus change
		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Setting a background can replace a view's padding with the drawable's own, so
				// the bottom padding read here is reapplied afterwards to all four sides.
				int padding = v.getPaddingBottom();
				
				if (hasFocus) {
					// On gaining focus the soft keyboard is also requested for that box.
					v.setBackgroundResource(R.drawable.edit_background_focussed);
					
					((InputMethodManager)ActivityMain.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
				}
				else {
					v.setBackgroundResource(R.drawable.edit_background_unfocussed);
				}
				
				v.setPadding(padding, padding, padding, padding);
			}
		};
		
		name.setOnFocusChangeListener(listener);
		phone.setOnFocusChangeListener(listener);
		
		// Cancel button
		Button cancel = (Button)v.findViewById(R.id.fragment_settings_contacts_edit_cancel);
		cancel.setTypeface(Font.regular());
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register.register("Settings Contacts Edit -> Cancel", Register.Type.CLICK);
				FragmentStack.pop();
			}
		});
		
		// Save button
		Button save = (Button)v.findViewById(R.id.fragment_settings_contacts_edit_save);
		save.setTypeface(Font.regular());
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs a non-empty name, a phone of at least three characters, and an
				// original "name" argument to replace. For example, the name "Ann" with phone "12"
				// fails the length check.
				boolean isValid = true;
				
				// Validate the name
				if (name.getText().length() <= 0)
					isValid = false;
				
				// Validate length
				if (phone.getText().length() < 3)
					isValid = false;
				
				// Validate fragment arguments
				if (getArguments() == null || !getArguments().containsKey("name"))
					isValid = false;
				
				// Save and pop
				if (isValid) {
					Register.register("Settings Contacts Edit -> Save", Register.Type.CLICK);
					// Removing by the original name before adding lets a rename replace the old
					// entry instead of leaving it behind.
					DataStore.Contacts.removeContact(getArguments().getString("name"));
					DataStore.Contacts.addContact(new Contacts.Contact(name.getText().toString(), phone.getText().toString()));
					Toast.makeText(ActivityMain.instance, "Saved", Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(ActivityMain.instance, "Not Saved", Toast.LENGTH_SHORT).show();
				
				// The page pops whether or not the save happened, so rejected input is discarded
				// and only the toast tells which case occurred.
				FragmentStack.pop();
			}
		});
		
		// Delete button
		Button delete = (Button)v.findViewById(R.id.fragment_settings_contacts_edit_delete);
		delete.setTypeface(Font.regular());
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register.register("Settings Contacts Edit -> Delete", Register.Type.CLICK);
				// Deletes by the name the page was opened with, not by the edited text in the box.
				DataStore.Contacts.removeContact(getArguments().getString("name"));
				Toast.makeText(ActivityMain.instance, "Deleted", Toast.LENGTH_SHORT).show();
				FragmentStack.pop();
			}
		});
		
		return v;
	}
	
	@Override
	public int getIdentifier()
	{
		return FRAGMENT_SETTINGS_CONTACTS_EDIT;
	}
	
	@Override
	public int getColour() {
		return Color.argb(255, 62, 93, 124);
	}
	
	@Override
	public void destroy()
	{
		// Drops the text box references when the page is destroyed.
		name = null;
		phone = null;
	}
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}
}
