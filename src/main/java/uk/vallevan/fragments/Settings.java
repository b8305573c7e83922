/*
 * Settings menu page. It sets the font on its version label and wires four buttons: contacts,
 * pictures, music and videos. Each button logs a click through Register and pushes a new instance
 * of the matching settings sub-page onto FragmentStack. Touches on the scroll view are also sent
 * to ActivityMain's shared gesture detector.
 */
package uk.vallevan.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.vallevan.ActivityMain;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Register;

public class Settings extends PageFragment {

	@Override
	public void destroy() {
		
	}
	
	@Override
	public int getColour() {
		return Color.argb(255, 62, 93, 124);
	}
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}
	
	@Override
	public int getIdentifier() {
		return FRAGMENT_SETTINGS;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		TextView version = (TextView)view.findViewById(R.id.fragment_settings_version);
		version.setTypeface(Font.regular());
		
		ScrollView s = (ScrollView)view.findViewById(R.id.fragment_settings_scroll);
		// Forwards each touch to ActivityMain.gesture. Returning false leaves the event to the
		// ScrollView, so scrolling still works, and an IllegalArgumentException from the detector
		// is printed instead of propagating.
		s.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				try {
					ActivityMain.gesture.onTouchEvent(event);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				
				return false;
			}
			
		});
		
		// Every button pushes a new page instance on each click, so repeated taps stack separate
		// copies.
		RoundedButton contacts = (RoundedButton)view.findViewById(R.id.fragment_settings_contacts);
		contacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register.register("Settings -> Contacts", Register.Type.CLICK);
				FragmentStack.push(new SettingsContacts());
			}
			
		});
		
		RoundedButton pictures = (RoundedButton)view.findViewById(R.id.fragment_settings_pictures);
		pictures.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register.register("Settings -> Pictures", Register.Type.CLICK);
				FragmentStack.push(new SettingsPictures());
			}
			
		});
		
		RoundedButton music = (RoundedButton)view.findViewById(R.id.fragment_settings_music);
		music.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register.register("Settings -> Music", Register.Type.CLICK);
				FragmentStack.push(new SettingsMusic());
			}
			
		});
		
		RoundedButton video = (RoundedButton)view.findViewById(R.id.fragment_settings_video);
		video.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register.register("Settings -> Videos", Register.Type.CLICK);
				FragmentStack.push(new SettingsVideos());
			}
			
		});
		
		return view;
	}
	
}
