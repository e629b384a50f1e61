/*
 * Loads the cyclist's registered pedalsprint modules and connects to one of them. GetSerial reads
 * a phone value from the private file "config", asks the server for the module list and caches the
 * JSON reply in "moduli.json", reading that cache back when no reply arrives. The parsed entries
 * go into psList. When there is exactly one entry it is connected at once; otherwise the entries
 * are shown in the ListView and a tap connects the chosen one. Connecting waits 8 s, starts the
 * ModuloBt service, then polls ModuloBt.Fw_ver for up to 5 s: a non-zero value opens
 * AdvanceCliente, while zero shows a dialog that closes this screen.
 */
package com.dallefen.pedalsprintuv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/*
 * Activity principale per il ciclista. Lista i pedalsPrint registrati per il ciclista
 * presenti nel database tramite interfaccia con il php; se ce n'è uno solo, o una volta scelto
 * il pedalsprint dalla lista, si connette al modulo e apre l'analisi del cliente.
 */
public class Privato extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private Preferences mPrefer = new Preferences(this);

    private Button ricerca;
    private ListView lv;

    // URL to get the registered serials JSON
    private static String url = "https://pedals.example/appPedalSprintBt/seriali_vis_privato.php?phone=";

    /**
     * One map per module, with keys seriale, mac, inc_pot_1, inc_pot_2 and tipo. It is filled on
     * the GetSerial worker thread and read in onPostExecute and onItemClick, so a list position
     * maps straight to an entry.
     */
    ArrayList<HashMap<String, String>> psList;
    private ProgressDialog pDialog;

    /**
     * Shows the loading animation while a fetch or connection is running; clearing its drawable
     * hides it.
     */
    private GifImageView loading;

    private String TAG = Privato.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_pedal);

        ricerca = findViewById(R.id.scan_button);
        // The scan button is hidden because GetSerial fills this list.
        ricerca.setVisibility(View.INVISIBLE);

        //setup loading
        loading = findViewById(R.id.loading);



        lv = findViewById(R.id.device_list);
        lv.setOnItemClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new list on every resume, so fetching again does not append duplicates of the previous
        // results.
        psList = new ArrayList<HashMap<String, String>>();

        new GetSerial().execute();



    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the module link on leaving, so it does not outlive this screen.
        ModuloBt.disconnect();
        this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Both outcomes of the connection finish this activity, so the item listener cleared below
        // is never set again.
        loading.setImageResource(R.drawable.loading_step);
        // One connection at a time: further taps wait for this one's outcome
        lv.setOnItemClickListener(null);

        String serial = psList.get(position).get("seriale");
        // Stores the chosen serial under HW_CODE before connecting.
        mPrefer.set("HW_CODE",serial);

        final Intent serviceIntent = new Intent(this, ModuloBt.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra("DEVICE_NAME", psList.get(position).get("seriale"));
        // The service gets the serial as the device name and the MAC as the address to connect to.
        serviceIntent.putExtra("DEVICE_ADDRESS", psList.get(position).get("mac"));

        final Intent analisiCliente = new Intent(this,AdvanceCliente.class);
        analisiCliente.putExtra(AdvanceCliente.SN_HW, psList.get(position).get("seriale"));

        //Usiamo il pot con maggiore inclinazione
        if(Integer.parseInt(psList.get(position).get("inc_pot_1")) > Integer.parseInt(psList.get(position).get("inc_pot_2"))){
            // inc_pot_1 is used only when it is strictly greater. For example "30" against "45"
            // sends "45", and equal values send inc_pot_2. A non-numeric value makes parseInt
            // throw NumberFormatException.
            analisiCliente.putExtra(AdvanceCliente.INC_POT, psList.get(position).get("inc_pot_1"));
        }else{
            analisiCliente.putExtra(AdvanceCliente.INC_POT, psList.get(position).get("inc_pot_2"));
        }

        analisiCliente.putExtra(AdvanceCliente.TIPO_UTENTE,psList.get(position).get("tipo"));



        // The waits run off the UI thread so the screen stays responsive. The total time before
        // giving up is 8 s plus up to 5 s of polling, about 13 s.
        new Thread(new Runnable() {
            public void run() {

                int i = 0;
                // A fixed 8-second pause before the service is started.
                while (i < 8){
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // startForegroundService exists only from API 26 (O), so older devices use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }else {
                    startService(serviceIntent);
                }


                i = 0;
                // Polls once per second for a firmware version from the module. It gives up after
                // 5 tries, or earlier if the activity is destroyed, for example by the back
                // button.
                while (ModuloBt.Fw_ver == 0 && i < 5 && !isDestroyed()){
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }



                // A non-zero Fw_ver means the module answered. The analysis screen is started
                // before the service is stopped and this activity finishes.
                if (ModuloBt.Fw_ver != 0) {
                    startActivity(analisiCliente);
                    stopService(serviceIntent);
                    finish();
                }else {
                    stopService(serviceIntent);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is shown only if the activity still exists, because it
                            // needs a live window.
                            if(!isDestroyed()) {
                                showSimpleDialog(getResources().getString(R.string.ps_non_trovato),getResources().getString(R.string.ps_non_trovato_desc));
                            }
                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Shows a modal alert whose only exit is the OK button. Pressing it hides the loading
     * animation and closes this activity.
     */
    public void showSimpleDialog(String title , String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With cancelable set to false, back and outside taps cannot dismiss it, so OK is the only
        // way to leave.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK!!!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loading.setImageDrawable(null);
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Async task class to get json by making HTTP call
     * */
    private class GetSerial extends AsyncTask<Void, Void, Void> {



        /**
         * Starts the loading animation, which stays until a connection outcome or the list is
         * shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading.setImageResource(R.drawable.loading_step);

        }

        /**
         * Fills psList from the server reply or, when no reply arrives, from the cached
         * "moduli.json". A missing "config" file leaves jsonStr null and so also falls back to the
         * cache. If the cache is missing too, psList stays empty.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // Making a request to url and getting response
            HttpHandler sh = new HttpHandler();
            String jsonStr=null;
            try {
                // readLine drops line breaks, so a multi-line config file is joined into a single
                // string.
                FileInputStream fileIn=openFileInput("config");
                InputStreamReader InputRead= new InputStreamReader(fileIn);

                BufferedReader bufferedReader = new BufferedReader(InputRead);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();


                // Making a request to url and getting response
                    jsonStr = sh.makeServiceCall(url + sb.toString().replace("+", "%2B"));

                    // Each '+' in the config text is sent as %2B because a bare '+' in a query
                    // string is decoded as a space. For example "+12" becomes "%2B12".
                    Log.i("PedalSprintBt-LOG", url + sb.toString().replace("+", "%2B"));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // A non-null reply replaces the cache even if it later fails to parse.
            if (jsonStr != null) {

                try {

                    // Cache the response for offline use
                    FileOutputStream fOut;
                        try {
                            // MODE_PRIVATE keeps the cache readable only by this app, and each
                            // write overwrites the previous file.
                            fOut = openFileOutput("moduli.json", MODE_PRIVATE);
                            fOut.write(jsonStr.getBytes());
                            fOut.close();

                        }catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }catch (IOException e) {
                            e.printStackTrace();
                    }


                    // The reply must be a JSON array of objects. If any object lacks one of the
                    // five keys, getString throws, the loop stops and only the entries read before
                    // it remain in psList.
                    JSONArray ps = new JSONArray(jsonStr);

                    // looping through All PedalsPrint
                    for (int i = 0; i < ps.length(); i++) {
                        JSONObject c = ps.getJSONObject(i);
                        String id = c.getString("seriale");
                        String mac = c.getString("mac");
                        String inc_pot_1 = c.getString("inc_pot_1");
                        String inc_pot_2 = c.getString("inc_pot_2");
                        String tipo = c.getString("tipo");


                        // buffer variable
                        HashMap<String, String> pedal = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        pedal.put("seriale", id);
                        pedal.put("mac", mac);
                        pedal.put("inc_pot_1", inc_pot_1);
                        pedal.put("inc_pot_2", inc_pot_2);
                        pedal.put("tipo", tipo);

                        // adding pedal to pedalsPrint list
                        psList.add(pedal);

                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Nessun pedalsprint registrato ",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                // Offline path: the last cached reply is parsed with the same rules as a live one.
                try {
                    // No response: read the cached list
                    FileInputStream fileIn=openFileInput("moduli.json");
                    InputStreamReader InputRead= new InputStreamReader(fileIn);

                    BufferedReader bufferedReader = new BufferedReader(InputRead);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufferedReader.close();

                    if(sb.toString() != null) {

                        try {


                            JSONArray ps = new JSONArray(sb.toString());

                            // looping through All PedalsPrint
                            for (int i = 0; i < ps.length(); i++) {
                                JSONObject c = ps.getJSONObject(i);
                                String id = c.getString("seriale");
                                String mac = c.getString("mac");
                                String inc_pot_1 = c.getString("inc_pot_1");
                                String inc_pot_2 = c.getString("inc_pot_2");
                                String tipo = c.getString("tipo");


                                // buffer variable
                                HashMap<String, String> pedal = new HashMap<String, String>();

                                // adding each child node to HashMap key => value
                                pedal.put("seriale", id);
                                pedal.put("mac", mac);
                                pedal.put("inc_pot_1", inc_pot_1);
                                pedal.put("inc_pot_2", inc_pot_2);
                                pedal.put("tipo", tipo);

                                // adding pedal to pedalsPrint list
                                psList.add(pedal);

                            }
                        }catch (final JSONException e) {
                            Log.e(TAG, "Json parsing error: " + e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            "Nessun pedalsprint registrato ",
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });

                        }

                    }


                }catch (FileNotFoundException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // The result travels through psList, not through the return value.
            return null;
        }



        /**
         * Runs on the UI thread after doInBackground. Exactly one module connects directly; zero
         * or several entries are shown as a list, so an empty result shows an empty list.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Same connect sequence as onItemClick, using entry 0: store HW_CODE, wait 8 s, start
            // ModuloBt, poll Fw_ver for up to 5 s, then open AdvanceCliente or show the not-found
            // dialog.
            if(psList.size() == 1){
                mPrefer.set("HW_CODE",psList.get(0).get("seriale"));

                final Intent serviceIntent = new Intent(Privato.this, ModuloBt.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.putExtra("DEVICE_NAME", psList.get(0).get("seriale"));
                serviceIntent.putExtra("DEVICE_ADDRESS", psList.get(0).get("mac"));

                final Intent analisiCliente = new Intent(Privato.this,AdvanceCliente.class);
                analisiCliente.putExtra(AdvanceCliente.SN_HW, psList.get(0).get("seriale"));

                //Usiamo il pot con maggiore inclinazione
                if(Integer.parseInt(psList.get(0).get("inc_pot_1")) > Integer.parseInt(psList.get(0).get("inc_pot_2"))){
                    analisiCliente.putExtra(AdvanceCliente.INC_POT, psList.get(0).get("inc_pot_1"));
                }else{
                    analisiCliente.putExtra(AdvanceCliente.INC_POT, psList.get(0).get("inc_pot_2"));
                }

                analisiCliente.putExtra(AdvanceCliente.TIPO_UTENTE,psList.get(0).get("tipo"));


                new Thread(new Runnable() {
                    public void run() {

                        int i = 0;
                        while (i < 8){
                            i++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        }else {
                            startService(serviceIntent);
                        }


                        i = 0;
                        while (ModuloBt.Fw_ver == 0 && i < 5 && !isDestroyed()){
                            i++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }



                        if (ModuloBt.Fw_ver != 0) {
                            startActivity(analisiCliente);
                            stopService(serviceIntent);
                            finish();
                        }else {
                            stopService(serviceIntent);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isDestroyed()) {
                                        showSimpleDialog(getResources().getString(R.string.ps_non_trovato), getResources().getString(R.string.ps_non_trovato_desc));
                                    }
                                }
                            });

                        }
                    }
                }).start();


            }else{
                // Only the list case stops the animation here. In the single-module case it keeps
                // running until the connection outcome.
                loading.setImageDrawable(null);

                /**
                 * Updating parsed JSON data into ListView
                 * */

                SimpleAdapter adapter = new SimpleAdapter(Privato.this, psList,
                        R.layout.listitem_device, new String[]{"seriale", "mac"},
                        new int[]{R.id.device_name, R.id.device_address});

                // Binds seriale to the name field and mac to the address field of each row.
                lv.setAdapter(adapter);
            }

        }

    }
}
