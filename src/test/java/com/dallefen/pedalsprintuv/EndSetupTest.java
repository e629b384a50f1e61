/*
 * Robolectric tests of EndSetup, the last setup step, which registers the module under a phone
 * number on the server played by Support.Registrations. They check that a confirmed number is sent
 * with the module's serial, MAC, increments and type, and that a server that is down leaves the
 * number on screen to be sent again. They also check that the enter key opens the contact picker
 * and fills in the chosen number without spaces or the +39 prefix.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.nextStarted;
import static com.dallefen.pedalsprintuv.Support.shows;
import static com.dallefen.pedalsprintuv.Support.touch;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
public class EndSetupTest {

    @Rule
    public Support.Registrations registrations = new Support.Registrations();

    private EndSetup open() {
        // TIPO "1" and increments "40" and "45" are the values expected back in the registration.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndSetup.class)
                .putExtra(EndSetup.TIPO, "1").putExtra(EndSetup.INC1, "40").putExtra(EndSetup.INC2, "45");
        return Robolectric.buildActivity(EndSetup.class, intent).setup().get();
    }

    @Test
    public void registersTheModuleForTheTypedNumber() throws Exception {
        Support.connect(new PedalModule("A494", "00:11:22:33:44:55"));
        EndSetup activity = open();
        ((EditText) activity.findViewById(R.id.cell_number)).setText("333 123 4567");
        touch(activity.findViewById(R.id.conferma), MotionEvent.ACTION_UP);

        waitFor(() -> shows((ImageView) activity.findViewById(R.id.messaggio), R.drawable.messaggio8));
        // trim ignores whitespace around the stored answer.
        assertEquals("[{\"seriale\":\"A494\",\"mac\":\"00:11:22:33:44:55\",\"inc_pot_1\":\"40\",\"inc_pot_2\":\"45\",\"tipo\":\"1\"}]",
                registrations.ofPhone("3331234567").trim());

        // A second confirm, after the success message, returns to MainActivity.
        touch(activity.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void withoutTheServersAnswerTheNumberStaysToBeSentAgain() throws Exception {
        // Stopping the server makes the registration request fail.
        registrations.server.stop();
        EndSetup activity = open();
        EditText field = activity.findViewById(R.id.cell_number);
        field.setText("3331234567");
        touch(activity.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        // The loading image being cleared marks the end of the failed attempt.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.loading)).getDrawable() == null);

        assertFalse(shows((ImageView) activity.findViewById(R.id.messaggio), R.drawable.messaggio8));
        assertEquals(View.VISIBLE, field.getVisibility());
        // After a failure, confirming again opens no other screen.
        touch(activity.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The phone's contacts provider, played by the test. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Only the phone lookup for contact id 7 returns a row; any other query gets an empty
            // cursor.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "7".equals(args[0])) {
                // Written with a country code and spaces so the test shows the screen strips both.
                cursor.addRow(new Object[]{"+39 333 765 4321"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void enterPicksAContactsNumber() {
        // Creating the provider under ContactsContract.AUTHORITY routes the screen's contact
        // queries to the class above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        EndSetup activity = open();
        EditText field = activity.findViewById(R.id.cell_number);
        // Enter on the number field is expected to open the picker.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Hands back contact 7 as the picked contact, as the picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The +39 prefix and the spaces are gone from the number that is filled in.
        assertEquals("3337654321", field.getText().toString());
    }
}
