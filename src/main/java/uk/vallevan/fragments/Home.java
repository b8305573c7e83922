/*
 * Builds the home page: a bold title and four answer buttons. Every button logs a click through
 * Register and then pushes a new page for its answer onto FragmentStack. destroy drops the view
 * references that onCreateView fills.
 */
package uk.vallevan.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Register;
import uk.jalmevel.util.Register.Type;

public class Home extends PageFragment {

	private TextView main;
	private RoundedButton great, soso, notGood, awful;
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}

	@Override
	public int getColour() {
		// Fully opaque colour with red 62, green 93 and blue 124.
		return Color.argb(255, 62, 93, 124);
	}

	@Override
	public int getIdentifier() {
		return FRAGMENT_HOME;
	}
	
	@Override
	public void destroy() {
		// Clears each view reference set in onCreateView, so the fragment keeps no views once its
		// page is torn down; onCreateView must run again before they are used.
		main = null;
		
		great = null;
		soso = null;
		notGood = null;
		awful = null;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		main = (TextView) view.findViewById(R.id.fragment_home_main);
		main.setTypeface(Font.bold());
		
		great = (RoundedButton) view.findViewById(R.id.fragment_home_great);
		great.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each handler logs first and then pushes a fresh page instance, so every tap adds
				// a new page to the stack.
				Register.register("Home -> Great", Type.CLICK);
				
				FragmentStack.push(new Great());
			}
		});
		soso = (RoundedButton) view.findViewById(R.id.fragment_home_soso);
		soso.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Home -> So-so", Type.CLICK);
				
				FragmentStack.push(new Soso());
			}
		});
		notGood = (RoundedButton) view.findViewById(R.id.fragment_home_notgood);
		notGood.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Home -> Not Good", Type.CLICK);
				
				FragmentStack.push(new NotGood());
			}
		});
		awful = (RoundedButton) view.findViewById(R.id.fragment_home_awful);
		awful.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Home -> Awful", Type.CLICK);
				
				FragmentStack.push(new Awful());
			}
		});
		
		return view;
	}
}
