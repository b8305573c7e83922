/*
 * Edits a single free-text note held in DataStore.Comment, showing the stored text each time the
 * view is created. Save writes the whole field back to the store, and Clear only empties the
 * field. The field's text is also carried through instance state under "awfulJotText".
 */
package uk.vallevan.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.R;
import uk.jalmevel.util.Register;

/**
 * A free text note that is kept in the data store.
 */
public class AwfulJot extends PageFragment {
	/**
	 * The click listeners read this field at click time, so it can be assigned after the buttons
	 * are wired.
	 */
	private EditText text;

	/**
	 * Nothing inbuilt but we'd like to change the colour.
	 */
	@Override
	public int getColour() { 
		return Color.argb(0xFF, 227, 104, 112);
	}

	@Override
	public int getEscapeVelocity() {
		return 500;
	}

	@Override
	public int getIdentifier() {
		return FRAGMENT_AWFUL_JOT;
	}

	@Override
	public void destroy() { 
		this.text = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_awful_jot, container, false);

		Button clear = (Button) view.findViewById(R.id.fragment_awful_jot_clear);
		clear.setTypeface(Font.regular());
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				Register.register("Awful Jot -> Clear", Register.Type.CLICK);
				// This does not touch the store, so the old note stays saved until Save is
				// pressed.
				text.setText("");
			}
		});

		Button done = (Button) view.findViewById(R.id.fragment_awful_jot_save);
		done.setTypeface(Font.regular());
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				Register.register("Awful Jot -> Save", Register.Type.CLICK);
				// The text is stored exactly as typed, and an empty field stores an empty note.
				DataStore.Comment.setComment(text.getText().toString());
				Toast.makeText(ActivityMain.instance, "Saved", Toast.LENGTH_SHORT).show();
			}
		});

		this.text = (EditText) view.findViewById(R.id.fragment_awful_jot_text);
		this.text.setTypeface(Font.regular());
		text.setText(DataStore.Comment.getComment());
		text.clearFocus();

		return view;
	}

	@Override
	public void saveInstanceState(Bundle inState) {
		super.saveInstanceState(inState);
		// This assumes onCreateView has already set text.
		inState.putString("awfulJotText", text.getText().toString());
	}

	@Override
	public void restoreInstanceState(Bundle inState) {
		super.restoreInstanceState(inState);
		// If the view does not exist yet, the saved text is skipped and onCreateView later shows
		// the stored note instead.
		if (this.text != null)
			text.setText(inState.getString("awfulJotText"));
	}
}
