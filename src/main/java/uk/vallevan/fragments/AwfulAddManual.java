/*
 * Shows a form for adding a contact by hand from a name and a phone number. The Save button checks
 * both fields, adds the contact through DataStore, closes the page with FragmentStack.pop and
 * shows a toast. Cancel closes the page without saving. One focus listener, shared by both fields,
 * swaps their backgrounds and opens the soft keyboard. destroy drops the field references.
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

/**
 * Lets the user add a contact by typing a name and phone number.
 */
public class AwfulAddManual extends PageFragment {
	/**
	 * These are null until onCreateView runs and again after destroy, and the Save listener reads
	 * them when it is clicked.
	 */
	private EditText name, phone;

	/**
	 * Nothing inbuilt but we'd like to change the colour.
	 */
	@Override
	public int getColour() { 
		// Fully opaque colour with RGB 227, 104, 112, the same value AwfulJot returns.
		return Color.argb(0xFF, 227, 104, 112);
	}

	@Override
	public int getEscapeVelocity() {
		return 500;
	}

	@Override
	public int getIdentifier() {
		return FRAGMENT_AWFUL_ADD;
	}

	@Override
	public void destroy() {
		name = null;
		phone = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attachToRoot means the container only supplies layout parameters, and
		// the view is attached by whoever receives it.
		View view = inflater.inflate(R.layout.fragment_awful_add_manual, container, false);
		this.name = (EditText) view.findViewById(R.id.fragment_awful_add_manual_name);
		this.phone = (EditText) view.findViewById(R.id.fragment_awful_add_manual_phone);

		this.name.setTypeface(Font.regular());
		this.phone.setTypeface(Font.regular());

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Changing the background resets the padding, so keep the old value
				int padding = v.getPaddingBottom();
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.edit_background_focussed);
					((InputMethodManager)ActivityMain.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
				} else
					v.setBackgroundResource(R.drawable.edit_background_unfocussed);
				// The saved bottom padding is put back on all four sides, so this relies on equal
				// padding, for example 12px bottom giving 12px all round.
				v.setPadding(padding, padding, padding, padding);
			}

		};

		this.name.setOnFocusChangeListener(focusListener);
		this.phone.setOnFocusChangeListener(focusListener);

		Button cancel = (Button) view.findViewById(R.id.fragment_awful_add_manual_cancel);
		cancel.setTypeface(Font.regular());
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				Register.register("Awful Add Manual -> Cancel", Register.Type.CLICK);
				FragmentStack.pop();
			}

		});

		Button done = (Button) view.findViewById(R.id.fragment_awful_add_manual_save);
		done.setTypeface(Font.regular());
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name must be non-empty and the phone must have at least 3 characters, with
				// no trimming, so "Jo" with "123" saves and "Jo" with "12" shows "Not Saved".
				if ((name.getText().length() > 0) && (phone.getText().length() >= 3)) {
					Register.register("Awful Add Manual -> Save", Register.Type.CLICK);
					DataStore.Contacts.addContact(new Contacts.Contact(name.getText().toString(), phone.getText().toString()));
					// The pop comes only after the contact is added, so the page closes only on a
					// successful save.
					FragmentStack.pop();
					Toast.makeText(ActivityMain.instance, "Saved", Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(ActivityMain.instance, "Not Saved", Toast.LENGTH_SHORT).show();
			}

		});

		return view;
	}

}
