/*
 * Base for in-screen dialogues. The constructor inflates a layout through ActivityMain.instance
 * and passes it to onInflateView. show puts that view into the shared dialogue container and
 * toggles it, and dismiss toggles it again.
 */
package uk.vallevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class Dialogue {
	private View view;

	public Dialogue(int res) {
		// ActivityMain.instance must be set before any subclass is built.
		view = ((LayoutInflater)ActivityMain.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, null, false);

		onInflateView(view);
	}

	public abstract void onInflateView(View view);

	public void show() {
		ActivityMain.dialogueLayout.removeAllViews();
		ActivityMain.dialogueLayout.addView(view);
		ActivityMain.instance.toggleDialogue();
	}

	public void dismiss() {
		ActivityMain.instance.toggleDialogue();
	}

	public void release() {
		view = null;
	}
}
