/*
 * Drives the Awful page and its sub-pages through clicks. The helpline and saved contacts open the
 * dialler only when the shadow telephony service reports a ready SIM. Contacts added by hand, or
 * picked from PhoneBook, land in DataStore.Contacts, which keeps them across restart, and the jot
 * page brings its saved text back after a restart too. Dialogue choices are clicked through
 * ActivityMain.dialogueLayout because the dialogue sits outside the page.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uk.vallevan.datastore.Contacts.Contact;
import uk.vallevan.fragments.Awful;
import uk.vallevan.fragments.AwfulAddManual;
import uk.vallevan.fragments.AwfulJot;

public class AwfulTest extends AppTest {

	/**
	 * Every test begins at Home, so the Awful entry button is on the first page.
	 */
	private void openAwful() {
		start();
		click(page(), R.id.fragment_home_awful);
		assertTrue(FragmentStack.top instanceof Awful);
	}

	private void simState(int state) {
		// The TelephonyManager shadow reports whatever state is set here; tests set it after the
		// page opens and before the click that reads it.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
	}


	@Test
	public void callHelplineOpensTheDiallerOnItsNumber() {
		openAwful();
		simState(TelephonyManager.SIM_STATE_READY);
		click(page(), R.id.fragment_awful_phone);
		// The number in the tel URI comes from the helpline string resource, not from anything
		// typed in.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + main.getString(R.string.fragmentAwfulHelplineNumber)), dial.getData());
	}

	@Test
	public void aDeviceWithoutAReadySimGetsAMessageAndNoCall() {
		openAwful();
		simState(TelephonyManager.SIM_STATE_ABSENT);
		click(page(), R.id.fragment_awful_phone);
		// No activity was asked for at all; the toast is checked only by the start of its wording.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry"));
	}

	@Test
	public void savedContactsShowSortedAndEachDialsItsOwnNumber() {
		start();
		// The contacts go straight into the store, out of alphabetical order, before the page
		// opens, so the page must build its buttons in sorted order.
		DataStore.Contacts.addContact(new Contact("Sam", "07700900002"));
		DataStore.Contacts.addContact(new Contact("Alex", "07700900001"));
		click(page(), R.id.fragment_home_awful);
		simState(TelephonyManager.SIM_STATE_READY);
		assertEquals(Arrays.asList("Call Alex", "Call Sam"), texts(page().findViewById(R.id.fragment_awful_extra)));
		((ViewGroup) page().findViewById(R.id.fragment_awful_extra)).getChildAt(1).performClick();
		// Child 1 is Sam after sorting, so Sam's number, not Alex's, must be the one dialled.
		assertEquals(Uri.parse("tel:07700900002"), shadowOf(main).getNextStartedActivity().getData());
	}

	/**
	 * Draws the button into a fresh bitmap of its laid-out size; the button must already have a
	 * non-zero width and height.
	 */
	private static Bitmap drawn(Button button) {
		Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aContactButtonKeepsItsIconSizeAndDrawsANewLabel() {
		start();
		DataStore.Contacts.addContact(new Contact("Sam", "07700900002"));
		click(page(), R.id.fragment_home_awful);
		Button button = (Button) ((ViewGroup) page().findViewById(R.id.fragment_awful_extra)).getChildAt(0);
		Bitmap first = drawn(button);
		// The left compound drawable's bounds after the first draw; two more draws follow and must
		// leave its width unchanged.
		int iconWidth = button.getCompoundDrawables()[0].getBounds().width();
		drawn(button);
		drawn(button);
		assertEquals(iconWidth, button.getCompoundDrawables()[0].getBounds().width());

		button.setText("Call Alex");
		// The same button with a new label must produce different pixels, so the drawing follows
		// setText.
		assertFalse(first.sameAs(drawn(button)));
	}

	@Test
	public void jotKeepsTheSavedTextAcrossStartsAndClearEmptiesTheField() {
		openAwful();
		click(page(), R.id.fragment_awful_jot);
		assertTrue(FragmentStack.top instanceof AwfulJot);
		EditText text = (EditText) page().findViewById(R.id.fragment_awful_jot_text);
		text.setText("A long walk helped.");
		click(page(), R.id.fragment_awful_jot_save);
		// Clear empties only the field; the text Save wrote is what the restart must bring back.
		click(page(), R.id.fragment_awful_jot_clear);
		assertEquals("", text.getText().toString());

		// restart resets the statics and starts afresh, so the text can only come back if Save
		// wrote it out.
		restart();
		click(page(), R.id.fragment_home_awful);
		click(page(), R.id.fragment_awful_jot);
		assertEquals("A long walk helped.", ((EditText) page().findViewById(R.id.fragment_awful_jot_text)).getText().toString());
	}

	@Test
	public void theContactsFileReadsBackAsWritten() {
		start();
		DataStore.Contacts.addContact(new Contact("Alex", "07700900001"));
		DataStore.Contacts.addContact(new Contact("Jo Smith", "+44 7700 900003"));
		DataStore.Contacts.addContact(new Contact("Sam", "07700900002"));
		// The middle contact is removed, so after restart exactly the other two must remain, in
		// their order, with names and numbers intact.
		DataStore.Contacts.removeContact("Jo Smith");
		restart();
		assertEquals(2, DataStore.Contacts.getContactCount());
		assertEquals("Alex", DataStore.Contacts.getContact(0).name);
		assertEquals("07700900001", DataStore.Contacts.getContact(0).phone);
		assertEquals("Sam", DataStore.Contacts.getContact(1).name);
		assertEquals("07700900002", DataStore.Contacts.getContact(1).phone);
	}

	private void addByHand(String name, String phone) {
		// Add opens a dialogue held in ActivityMain.dialogueLayout, so its manual choice is
		// clicked through that view rather than the page.
		click(page(), R.id.fragment_awful_add);
		click(ActivityMain.dialogueLayout, R.id.dialogue_contacts_manual);
		assertTrue(FragmentStack.top instanceof AwfulAddManual);
		((EditText) page().findViewById(R.id.fragment_awful_add_manual_name)).setText(name);
		((EditText) page().findViewById(R.id.fragment_awful_add_manual_phone)).setText(phone);
		// The fields are filled directly, without key events, before Save.
		click(page(), R.id.fragment_awful_add_manual_save);
	}

	@Test
	public void addByHandSavesANamedContactWithAPhoneOfThreeOrMore() {
		openAwful();
		// An empty name is refused with Not Saved and the page stays open; Cancel must then return
		// to Awful.
		addByHand("", "07700900001");
		assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());
		click(page(), R.id.fragment_awful_add_manual_cancel);
		assertTrue(FragmentStack.top instanceof Awful);
		// A phone of two digits, 12, is refused as well. The fields keep their text, so only the
		// phone is changed to 123 for the retry.
		addByHand("Alex", "12");
		assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());
		// Neither refusal stored anything.
		assertEquals(0, DataStore.Contacts.getContactCount());
		((EditText) page().findViewById(R.id.fragment_awful_add_manual_phone)).setText("123");
		click(page(), R.id.fragment_awful_add_manual_save);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// A successful save returns to Awful, which now shows a button for the new contact.
		assertTrue(FragmentStack.top instanceof Awful);
		assertEquals(Arrays.asList("Call Alex"), texts(page().findViewById(R.id.fragment_awful_extra)));
	}

	/** The phone book's row for the picked number. */
	public static class PhoneBook extends Provider {
		/**
		 * Ignores the uri, projection and selection and always answers the same single row of name
		 * and number, whatever the app asks for.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor row = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
			row.addRow(new Object[] { "Robin Lee", "07700900123" });
			return row;
		}
	}

	@Test
	public void addFromContactsStoresThePickedContactOnce() {
		// Registered under the contacts authority before the app starts, so queries on the picked
		// URI reach PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		openAwful();
		click(page(), R.id.fragment_awful_add);
		click(ActivityMain.dialogueLayout, R.id.dialogue_contacts_auto);
		// The picker asks for one phone item by MIME type through ACTION_GET_CONTENT.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, picker.getType());
		// Any data URI under the contacts authority will do, because PhoneBook answers every query
		// the same way.
		Intent picked = new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/5"));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
		// The same result delivered twice must still leave only one stored contact.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
		// A short idle lets work posted by the results run before the counts are read.
		idle(100);
		assertEquals(1, DataStore.Contacts.getContactCount());
		assertEquals("07700900123", DataStore.Contacts.getContact(0).phone);
		assertEquals(Arrays.asList("Call Robin Lee"), texts(page().findViewById(R.id.fragment_awful_extra)));
		// Picking a contact also closes the add dialogue.
		assertFalse(ActivityMain.dialogueLayout.isShown());
	}
}
