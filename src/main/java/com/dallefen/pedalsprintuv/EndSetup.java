/*
 * Runs the final setup screen, reading a type and two increment values from the launching intent.
 * The user types a phone number, or presses Enter to pick one from contacts. A background task
 * then sends that number to a web service, together with the Bluetooth module's address and name
 * and the intent values. On a non-null reply, the number field is hidden, a confirmation image is
 * shown and the confirm button is rewired to open MainActivity. On a null reply, the screen stays
 * as it was so the user can send again.
 */
package com.dallefen.pedalsprintuv;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import pl.droidsonroids.gif.GifImageView;

public class EndSetup extends AppCompatActivity {

    /**
     * These are intent extra names, not values: the caller must put the type and both increments
     * under these keys.
     */
    public final static String TIPO = "1";
    public final static String INC1 = "45";
    public final static String INC2 = "46";

    private String TAG = EndSetup.class.getSimpleName();
    private static String url = "https://service.example/appPedalSprintBt/addSeriale.php?phone=";

    /**
     * These fields are static, so they hold whatever the latest intent carried; addSeriale reads
     * them when it builds the query.
     */
    private static String tipo;
    private static String inc1;
    private static String inc2;
    private GifImageView loading;
    private ImageButton conferma;
    private ImageView messaggio;
    private EditText cellNumber;
    private String phoneAdd;
    private String aggiunto;
    private static Cursor cursor;
    private static final int CONTACT_PICKER_RESULT = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_setup);

        Intent intent = getIntent();
        tipo = intent.getStringExtra(TIPO);
        inc1 = intent.getStringExtra(INC1);
        inc2 = intent.getStringExtra(INC2);

        loading = findViewById(R.id.loading);
        messaggio = findViewById(R.id.messaggio);
        conferma = findViewById(R.id.conferma);

        cellNumber = findViewById(R.id.cell_number);
        // Releasing Enter opens the contact picker, and onActivityResult fills in the chosen
        // number. Returning true consumes the key.
        cellNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                    return true;
                }
                return false;
            }
        });

        // Only ACTION_UP sends, so each tap fires one request. Returning false leaves the touch to
        // the button's default handling.
        conferma.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The text is read here on the UI thread, before the background task starts.
                    phoneAdd = cellNumber.getText().toString();
                    new addSeriale().execute();
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == CONTACT_PICKER_RESULT) {
            try {
                // The picked contact's URI ends in its id, which selects that contact's phone
                // rows.
                String id = data.getData().getLastPathSegment();
                cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);

                int contactNumberColNo = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (cursor.moveToFirst()) {
                    // Only the first phone row is used; for example, "+39 333 123 4567" becomes
                    // "3331234567".
                    String number = cursor.getString(contactNumberColNo).replaceAll(" ", "").replaceAll("\\+39", "");
                    cellNumber.setText(number);
                }
                cursor.close();
            } catch (Exception e) {
                Log.e(TAG, "Recupero dati: " + e);
            }
        }
    }

    /**
     * Any value is turned into text with String.valueOf, so a null becomes "null". UTF-8 is always
     * available, which is why the checked exception is rethrown unchecked.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * onPreExecute shows the loading image, doInBackground makes the HTTP call off the UI thread,
     * and onPostExecute updates the views back on the UI thread.
     */
    private class addSeriale extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setImageResource(R.drawable.loading_step);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Spaces are stripped once more before encoding. The query carries phone, mac,
            // seriale, inc_pot_1, inc_pot_2 and tipo, in that order.
            if(phoneAdd != null)
            aggiunto = sh.makeServiceCall(url + encodeParam(phoneAdd.replace(" ", "")) + "&mac=" + encodeParam(ModuloBt.mDeviceAddress) +
                    "&seriale=" + encodeParam(ModuloBt.mDeviceName) + "&inc_pot_1=" + encodeParam(inc1) + "&inc_pot_2=" + encodeParam(inc2) + "&tipo=" + encodeParam(tipo));
            Log.e(TAG, "Response from url: " + aggiunto);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading image is cleared whatever the outcome.
            loading.setImageDrawable(null);
            // No answer from the server: the number stays, to be sent again
            if (aggiunto == null) {
                return;
            }
            cellNumber.setVisibility(View.INVISIBLE);
            messaggio.setImageResource(R.drawable.messaggio8);
            // The send listener is replaced, so further taps go to MainActivity and close this
            // screen instead of sending again.
            conferma.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(EndSetup.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    return false;
                }
            });
        }
    }

}
