/*
 * Lets the user choose an accelerator mapping mode (eco, eco plus, comfort, sport, sport plus),
 * fine-tune it, switch a Bluetooth module on or off and toggle a block state, all by writing
 * shared static fields of ModuloBt. Each choice first updates the screen and the PowerAcc values
 * on the UI thread, then a background thread sends one or more commands by setting
 * ModuloBt.Command_type and building ModuloBt.BLE_BUFFER, with 200 ms pauses between packets. The
 * esegui flag keeps these sequences apart: the mode, plus and minus handlers ignore touches while
 * it is false, and the thread that finishes a sequence sets it back. Two self-reposting runnables
 * poll ModuloBt to refresh the on/off button, the block icon and the connection indicator. The mes
 * flag links the OK button of showSimpleDialog to threads that wait for the user, and onResume
 * fetches the reference map value from a server before redrawing the current mode.
 */
package com.dallefen.pedalsprintuv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class AdvanceCliente extends AppCompatActivity {
    /**
     * Keys of the Intent string extras read in onCreate; the values under INC_POT and TIPO_UTENTE
     * go through Integer.parseInt, so they must be decimal integers for onCreate to complete.
     */
    public static final String INC_POT = "45";
    public static final String TIPO_UTENTE = "1";
    public static final String SN_HW = "0000";
    private String TAG = AdvanceCliente.class.getSimpleName();
    /**
     * Base of the query sent by getIncP; it ends with "?" so that "sn=" and the serial number can
     * be appended directly.
     */
    private static String url2 = "https://server.example/appPedalSprintBt/seriali_vis_privato.php?";
    /**
     * Last Attivation value seen by mUpdate; starting at -1 makes the first pass treat any
     * Attivation value other than -1 as a change and set the buttons accordingly.
     */
    private int statoOld = -1;
    /**
     * Last EndElab1_int value seen by mUpdate; starting at -1 makes the first pass compute the
     * block icon and blocco unless EndElab1_int is already -1.
     */
    private int blockOld = -1;
    /**
     * Set only by mUpdate: true when EndElab1_int is 4095 and EndAccElab1_int is not; the block
     * handler reads it to choose between restoring the saved map and saving it.
     */
    private boolean blocco = false;
    /**
     * Row of eleven indicators, ordered led_m_5 to led_m_1, ledCentrale, led_p_1 to led_p_5, that
     * shows the fine-tuning level from -5 to 5.
     */
    private ImageView led_m_1;
    private ImageView led_m_2;
    private ImageView led_m_3;
    private ImageView led_m_4;
    private ImageView led_m_5;
    private ImageView ledCentrale;
    private ImageView led_p_1;
    private ImageView led_p_2;
    private ImageView led_p_3;
    private ImageView led_p_4;
    private ImageView led_p_5;
    /**
     * Buttons whose enabled state marks the active choice: the button of the current mode is
     * disabled, the others enabled, and piu and meno are disabled in the two eco modes.
     */
    private ImageButton piu;
    private ImageButton meno;
    private ImageButton sport_plus;
    private ImageButton sport;
    private ImageButton confort;
    private ImageButton eco;
    private ImageButton eco_plus;
    private ImageButton addNumero;
    private ImageButton stato;
    private ImageButton block;
    private CoordinatorLayout main_content;
    /**
     * Reference map value that the modes are built on: comfort uses it minus 10, sport uses it
     * unchanged, sport plus adds 10, and plus/minus stay inside that range; onCreate replaces it
     * with the intent extra and getIncP with the server value.
     */
    int mappaPredefinita = 45;
    int tipo = 1;
    /**
     * Accelerator increment most recently chosen or read back; eco fixes it at 10 and eco plus at
     * 20, the other modes derive it from mappaPredefinita.
     */
    int incremento = 0;
    /**
     * Level shown by the LED row, computed as (incremento - mappaPredefinita) / 2 with Java
     * integer division, which truncates toward zero.
     */
    int led = 0;
    /**
     * True when no command sequence is running; the handlers that start one set it to false and
     * the sequence sets it back to true when its last packet has been built.
     */
    boolean esegui = true;
    /**
     * Wait flag for the "release the pedal" dialog: a command thread sets it to true and loops
     * until the dialog's OK button sets it to false.
     */
    boolean mes = true;
    /**
     * Serial number from the intent; getIncP appends it to the server query.
     */
    private String SN;
    private TextView info;
    private GifImageView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.advance_client);

        Intent intent = getIntent();

        // Integer.parseInt throws NumberFormatException on a missing or non-numeric extra, so the
        // caller must always supply both values as digit strings.
        mappaPredefinita = Integer.parseInt(intent.getStringExtra(INC_POT));
        tipo = Integer.parseInt(intent.getStringExtra(TIPO_UTENTE));
        loading = findViewById(R.id.loading);

        // The serial is stored for the server query and also shown with the module firmware
        // version, which is read once here and not refreshed.
        SN = intent.getStringExtra(SN_HW);
        info = findViewById(R.id.info);
        info.setText("S/N: " + intent.getStringExtra(SN_HW) + " FW: " + ModuloBt.Fw_ver);

        main_content = findViewById(R.id.main_content);

        //Messaggio di allarme distrazione.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSimpleDialog("ATTENZIONE", "Questa applicazione potrebbe distrarti alla guida! ");
            }
        });

        led_m_1 = findViewById(R.id.led_m_1);
        led_m_2 = findViewById(R.id.led_m_2);
        led_m_3 = findViewById(R.id.led_m_3);
        led_m_4 = findViewById(R.id.led_m_4);
        led_m_5 = findViewById(R.id.led_m_5);
        ledCentrale = findViewById(R.id.led_0);
        led_p_1 = findViewById(R.id.led_p_1);
        led_p_2 = findViewById(R.id.led_p_2);
        led_p_3 = findViewById(R.id.led_p_3);
        led_p_4 = findViewById(R.id.led_p_4);
        led_p_5 = findViewById(R.id.led_p_5);

        piu = findViewById(R.id.piu);
        meno = findViewById(R.id.meno);
        sport_plus = findViewById(R.id.sport_plus);
        sport = findViewById(R.id.sport);
        confort = findViewById(R.id.confort);
        eco = findViewById(R.id.eco);
        eco_plus = findViewById(R.id.eco_plus);
        addNumero = findViewById(R.id.addNumero);
        stato = findViewById(R.id.stato);
        block = findViewById(R.id.block);

        //Aggionamento per lo stato
        stato.postDelayed(mUpdate, 0);
        // Aggionamento per lo stato della connessione
        loading.postDelayed(mUpdateConnessione, 0);

        // On finger lift opens EndSetup with type 0 and both increments set to mappaPredefinita,
        // then closes this screen.
        addNumero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP) {
                    Intent myIntent = new Intent(AdvanceCliente.this, EndSetup.class);
                    myIntent.putExtra(EndSetup.TIPO, "" + 0);
                    myIntent.putExtra(EndSetup.INC1, "" + mappaPredefinita);
                    myIntent.putExtra(EndSetup.INC2, "" + mappaPredefinita);
                    startActivity(myIntent);
                    finish();
                }
                return false;
            }
        });

        // Acts on finger lift only while no other sequence runs; the screen and PowerAcc values
        // change here on the UI thread, and the packets go out from the background thread below.
        eco.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_eco);
                    piu.setEnabled(false);
                    meno.setEnabled(false);
                    confort.setEnabled(true);
                    sport_plus.setEnabled(true);
                    sport.setEnabled(true);
                    eco.setEnabled(false);
                    eco_plus.setEnabled(true);
                    stato.setEnabled(true);
                    // Eco uses the fixed increment 10 whatever mappaPredefinita is, and all eleven
                    // LEDs are switched off.
                    incremento = 10;

                    led_p_5.setImageResource(R.drawable.led_s);
                    led_p_4.setImageResource(R.drawable.led_s);
                    led_p_3.setImageResource(R.drawable.led_s);
                    led_p_2.setImageResource(R.drawable.led_s);
                    led_p_1.setImageResource(R.drawable.led_s);
                    ledCentrale.setImageResource(R.drawable.led_centrale_s);
                    led_m_1.setImageResource(R.drawable.led_s);
                    led_m_2.setImageResource(R.drawable.led_s);
                    led_m_3.setImageResource(R.drawable.led_s);
                    led_m_4.setImageResource(R.drawable.led_s);
                    led_m_5.setImageResource(R.drawable.led_s);

                    // The channel with the larger current value gets incremento and the other gets
                    // it scaled by 1/(delta + 1), truncated; for example incremento 10 with delta
                    // 1 gives 10 and 5. When both are equal, both take incremento.
                    if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc1_int = incremento;
                        ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = incremento;
                    }

                    // Runs on a separate thread because it may loop until the dialog is confirmed
                    // and sleeps between packets, which would otherwise block the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reset before the dialog so the loop below waits for this dialog's OK
                            // rather than an earlier one.
                            mes = true;
                            // The dialog and the wait happen only when the module's eco flag is
                            // off; if eco is already on, the thread goes straight to the increment
                            // packet.
                            if (!ModuloBt.eco) {
                                //Messaggio di allarme rilasciare il pedale accellleratore prima di attivare la modalità eco.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSimpleDialog("Attenzione", "Rilasciare il pedale accelleratore!");
                                    }
                                });
                                // Spins, logging on each pass, until the OK button of the dialog
                                // sets mes to false on the UI thread.
                                while (mes) {
                                    Log.e("PedalSprintBt-LOG", "Messaggio rimappatura " + mes);
                                }
                            }

                            // Every command follows the same order: set Command_type, build the
                            // packet into BLE_BUFFER, then wait 200 ms so the packet stays in
                            // BLE_BUFFER before the next command replaces it.
                            ModuloBt.Command_type = "PARAMETER_INCR";
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // ECO ON follows the increment packet and is sent only when the
                            // module's eco flag is still off.
                            if (!ModuloBt.eco) {
                                ModuloBt.Command_type = "ECO ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Choosing a mode also switches the module on when its Attivation
                            // value is 0.
                            if (ModuloBt.Attivation == 0) {
                                ModuloBt.Command_type = "ATTIVATION ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }


                            // Only after the last packet are touches on the mode and plus/minus
                            // buttons accepted again.
                            esegui = true;

                        }
                    }).start();

                }
                return false;
            }
        });

        // Same sequence as the eco handler, with increment 20 and the eco and eco plus buttons
        // swapped in their enabled state.
        eco_plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_ecopiu);
                    piu.setEnabled(false);
                    meno.setEnabled(false);
                    confort.setEnabled(true);
                    sport_plus.setEnabled(true);
                    sport.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(false);
                    stato.setEnabled(true);
                    incremento = 20;

                    led_p_5.setImageResource(R.drawable.led_s);
                    led_p_4.setImageResource(R.drawable.led_s);
                    led_p_3.setImageResource(R.drawable.led_s);
                    led_p_2.setImageResource(R.drawable.led_s);
                    led_p_1.setImageResource(R.drawable.led_s);
                    ledCentrale.setImageResource(R.drawable.led_centrale_s);
                    led_m_1.setImageResource(R.drawable.led_s);
                    led_m_2.setImageResource(R.drawable.led_s);
                    led_m_3.setImageResource(R.drawable.led_s);
                    led_m_4.setImageResource(R.drawable.led_s);
                    led_m_5.setImageResource(R.drawable.led_s);

                    if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc1_int = incremento;
                        ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = incremento;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mes = true;
                            if (!ModuloBt.eco) {
                                //Messaggio di allarme rilasciare il pedale accellleratore prima di attivare la modalità eco.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSimpleDialog("Attenzione", "Rilasciare il pedale accelleratore!");
                                    }
                                });
                                while (mes) {
                                    Log.e("PedalSprintBt-LOG", "Messaggio rimappatura " + mes);
                                }
                            }

                            ModuloBt.Command_type = "PARAMETER_INCR";
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (!ModuloBt.eco) {
                                ModuloBt.Command_type = "ECO ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            if (ModuloBt.Attivation == 0) {
                                ModuloBt.Command_type = "ATTIVATION ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }


                            esegui = true;

                        }
                    }).start();

                }
                return false;
            }
        });

        confort.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                    piu.setEnabled(true);
                    meno.setEnabled(true);
                    confort.setEnabled(false);
                    sport_plus.setEnabled(true);
                    sport.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(true);
                    stato.setEnabled(true);
                    // Comfort is the lowest non-eco level, -5; with mappaPredefinita 45 the
                    // increment is 35, and only led_m_5 is lit.
                    incremento = mappaPredefinita - 10;

                    led_p_5.setImageResource(R.drawable.led_s);
                    led_p_4.setImageResource(R.drawable.led_s);
                    led_p_3.setImageResource(R.drawable.led_s);
                    led_p_2.setImageResource(R.drawable.led_s);
                    led_p_1.setImageResource(R.drawable.led_s);

                    ledCentrale.setImageResource(R.drawable.led_centrale_s);
                    led_m_1.setImageResource(R.drawable.led_s);
                    led_m_2.setImageResource(R.drawable.led_s);
                    led_m_3.setImageResource(R.drawable.led_s);
                    led_m_4.setImageResource(R.drawable.led_s);
                    led_m_5.setImageResource(R.drawable.led_a);

                    if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc1_int = incremento;
                        ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = incremento;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mes = true;
                            // The opposite case of the eco modes: when eco is on, the user is
                            // asked to release the pedal and ECO OFF is sent before the increment.
                            if (ModuloBt.eco) {
                                //Messaggio di allarme rilasciare il pedale accellleratore prima di disattivare la modalità eco.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSimpleDialog("Attenzione", "Rilasciare il pedale accelleratore!");
                                    }
                                });
                                while (mes) {
                                    Log.e("PedalSprintBt-LOG", "Messaggio rimappatura " + mes);
                                }

                                // ECO OFF is built only after the dialog is confirmed, so the
                                // increment packet always follows it.
                                ModuloBt.Command_type = "ECO OFF";
                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            ModuloBt.Command_type = "PARAMETER_INCR";
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (ModuloBt.Attivation == 0) {
                                ModuloBt.Command_type = "ATTIVATION ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            esegui = true;

                        }
                    }).start();

                }

                return false;
            }
        });

        sport_plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_race);
                    piu.setEnabled(true);
                    meno.setEnabled(true);
                    sport_plus.setEnabled(false);
                    confort.setEnabled(true);
                    sport.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(true);
                    stato.setEnabled(true);
                    // Sport plus is the top level, 5; with mappaPredefinita 45 the increment is
                    // 55, and all eleven LEDs are lit.
                    incremento = mappaPredefinita + 10;

                    led_p_5.setImageResource(R.drawable.led_a);
                    led_p_4.setImageResource(R.drawable.led_a);
                    led_p_3.setImageResource(R.drawable.led_a);
                    led_p_2.setImageResource(R.drawable.led_a);
                    led_p_1.setImageResource(R.drawable.led_a);

                    ledCentrale.setImageResource(R.drawable.led_centrale_a);
                    led_m_1.setImageResource(R.drawable.led_a);
                    led_m_2.setImageResource(R.drawable.led_a);
                    led_m_3.setImageResource(R.drawable.led_a);
                    led_m_4.setImageResource(R.drawable.led_a);
                    led_m_5.setImageResource(R.drawable.led_a);


                    if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc1_int = incremento;
                        ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = incremento;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mes = true;
                            // Leaves eco mode the same way as comfort: dialog, wait, ECO OFF, then
                            // the increment and activation packets.
                            if (ModuloBt.eco) {
                                //Messaggio di allarme rilasciare il pedale accellleratore prima di disattivare la modalità eco.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSimpleDialog("Attenzione", "Rilasciare il pedale accelleratore!");
                                    }
                                });
                                while (mes) {
                                    Log.e("PedalSprintBt-LOG", "Messaggio rimappatura " + mes);
                                }

                                ModuloBt.Command_type = "ECO OFF";
                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            ModuloBt.Command_type = "PARAMETER_INCR";
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (ModuloBt.Attivation == 0) {
                                ModuloBt.Command_type = "ATTIVATION ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            esegui = true;

                        }
                    }).start();

                }

                return false;
            }
        });

        sport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                    piu.setEnabled(true);
                    meno.setEnabled(true);
                    sport.setEnabled(false);
                    confort.setEnabled(true);
                    sport_plus.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(true);
                    stato.setEnabled(true);
                    // Sport is level 0: the increment equals mappaPredefinita, and the five left
                    // LEDs plus the central one are lit.
                    incremento = mappaPredefinita;

                    led_p_5.setImageResource(R.drawable.led_s);
                    led_p_4.setImageResource(R.drawable.led_s);
                    led_p_3.setImageResource(R.drawable.led_s);
                    led_p_2.setImageResource(R.drawable.led_s);
                    led_p_1.setImageResource(R.drawable.led_s);

                    ledCentrale.setImageResource(R.drawable.led_centrale_a);
                    led_m_1.setImageResource(R.drawable.led_a);
                    led_m_2.setImageResource(R.drawable.led_a);
                    led_m_3.setImageResource(R.drawable.led_a);
                    led_m_4.setImageResource(R.drawable.led_a);
                    led_m_5.setImageResource(R.drawable.led_a);

                    if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        ModuloBt.PowerAcc1_int = incremento;
                        ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
                    } else {
                        ModuloBt.PowerAcc2_int = incremento;
                        ModuloBt.PowerAcc1_int = incremento;
                    }


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mes = true;
                            // Same eco exit as in comfort and sport plus before the increment
                            // packet.
                            if (ModuloBt.eco) {
                                //Messaggio di allarme rilasciare il pedale accellleratore prima di disattivare la modalità eco.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSimpleDialog("Attenzione", "Rilasciare il pedale accelleratore!");
                                    }
                                });
                                while (mes) {
                                    Log.e("PedalSprintBt-LOG", "Messaggio rimappatura " + mes);
                                }

                                ModuloBt.Command_type = "ECO OFF";
                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            ModuloBt.Command_type = "PARAMETER_INCR";
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (ModuloBt.Attivation == 0) {
                                ModuloBt.Command_type = "ATTIVATION ON";

                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            esegui = true;

                        }
                    }).start();
                }
                return false;
            }
        });

        piu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Steps up by 2 only while incremento is below mappaPredefinita + 10, so with 45
                // the button stops working once 55 is reached.
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui && incremento < mappaPredefinita + 10) {
                    regolazione(2);
                }
                return false;
            }
        });

        meno.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Steps down by 2 only while incremento is above mappaPredefinita - 10, so with 45
                // the button stops working once 35 is reached.
                if (motionEvent.getAction() == motionEvent.ACTION_UP && esegui && incremento > mappaPredefinita - 10) {
                    regolazione(-2);
                }
                return false;
            }
        });

        stato.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts on finger down rather than lift; it builds the ATTIVATION OFF packet
                // directly on the UI thread with no pause, so esegui is true again straight away.
                if (motionEvent.getAction() == motionEvent.ACTION_DOWN && esegui) {
                    esegui = false;
                    main_content.setBackgroundResource(R.drawable.sfondo_off);
                    piu.setEnabled(true);
                    meno.setEnabled(true);
                    sport.setEnabled(true);
                    confort.setEnabled(true);
                    sport_plus.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(true);
                    // The on/off button is disabled while the module is off; mUpdate enables it
                    // again once Attivation reads 1.
                    stato.setEnabled(false);
                    ModuloBt.Command_type = "ATTIVATION OFF";

                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);

                    esegui = true;
                }
                return false;
            }
        });

        // Reacts on finger down and ignores esegui; blocco, kept up to date by mUpdate, decides
        // whether this press restores the saved map or saves it and applies the block values.
        block.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_DOWN) {

                    if (blocco) {
                        // The button stays disabled until the thread below has finished and
                        // re-enables it through the UI thread.
                        block.setImageResource(R.drawable.block_off);
                        block.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //Spengo il modulo
                                    ModuloBt.Command_type = "ATTIVATION OFF";

                                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    //Stringa contenente la mappa salvata precedentemente
                                    String[] mappa_salvata;
                                    // Reads the private file "mappa" written by the save branch;
                                    // lines are concatenated without separators, and the text is
                                    // expected to hold four integers joined by ":".
                                    FileInputStream fis = openFileInput("mappa");
                                    InputStreamReader isr = new InputStreamReader(fis);
                                    BufferedReader bufferedReader = new BufferedReader(isr);
                                    StringBuilder sb = new StringBuilder();
                                    String line;
                                    while ((line = bufferedReader.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    bufferedReader.close();
                                    //Scompongo la mappa salvata in un array
                                    mappa_salvata = sb.toString().split(":");

                                    Log.i("PedalSprintBt-LOG", "Mappa salvata: " + sb.toString());

                                    //inizializzo i parametri con la mappa salvata
                                    ModuloBt.EndElab1_int = Integer.parseInt(mappa_salvata[0]);
                                    ModuloBt.EndElab2_int = Integer.parseInt(mappa_salvata[1]);
                                    ModuloBt.EndAccElab1_int = Integer.parseInt(mappa_salvata[2]);
                                    ModuloBt.EndAccElab2_int = Integer.parseInt(mappa_salvata[3]);


                                    //Lancia il comando per il ripristino della mappa
                                    ModuloBt.Command_type = "PARAMETER_BLOCK";
                                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // The module is switched back on after the restored map,
                                    // without a trailing pause.
                                    ModuloBt.Command_type = "ATTIVATION ON";
                                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);

                                    //Individuo incremento acceleratore
                                    if (ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int) {
                                        incremento = ModuloBt.PowerAcc1_int;
                                    } else {
                                        incremento = ModuloBt.PowerAcc2_int;
                                    }

                                    // Example with mappaPredefinita 45: incremento 49 gives 2, 50
                                    // also gives 2, and 44 gives 0 because integer division
                                    // truncates toward zero; values outside -5 to 5 match no case
                                    // and leave the screen unchanged.
                                    led = ((incremento - mappaPredefinita) / 2);
                                    if (!ModuloBt.eco) {
                                        // Levels -5 to -3 use the comfort background, -2 to 2
                                        // sport and 3 to 5 race; only the exact mode levels -5, 0
                                        // and 5 disable their own button.
                                        switch (led) {
                                            case 0:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Calls from this background thread touch views only
                                                        // through runOnUiThread.
                                                        main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(false);
                                                        confort.setEnabled(true);
                                                    }
                                                });

                                                break;
                                            case -1:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case -5:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(false);
                                                    }
                                                });

                                                break;
                                            case -4:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });

                                                break;
                                            case -3:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case -2:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case 1:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case 2:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case 3:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        main_content.setBackgroundResource(R.drawable.sfondo_race);
                                                        sport_plus.setEnabled(true);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                            case 4:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        sport_plus.setEnabled(true);
                                                        main_content.setBackgroundResource(R.drawable.sfondo_race);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });

                                                break;
                                            case 5:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sport_plus.setEnabled(false);
                                                        main_content.setBackgroundResource(R.drawable.sfondo_race);
                                                        sport.setEnabled(true);
                                                        confort.setEnabled(true);
                                                    }
                                                });
                                                break;
                                        }
                                    } else {

                                        // In eco the level table does not apply: plus and minus
                                        // are disabled, and an increment of 10 or 20 selects eco
                                        // or eco plus; any other value leaves the eco buttons and
                                        // background as they are.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                piu.setEnabled(false);
                                                meno.setEnabled(false);
                                                confort.setEnabled(true);
                                                sport_plus.setEnabled(true);
                                                sport.setEnabled(true);

                                                if (incremento == 10) {
                                                    eco.setEnabled(false);
                                                    main_content.setBackgroundResource(R.drawable.sfondo_eco);
                                                    eco_plus.setEnabled(true);

                                                } else if (incremento == 20) {
                                                    main_content.setBackgroundResource(R.drawable.sfondo_ecopiu);
                                                    eco.setEnabled(true);
                                                    eco_plus.setEnabled(false);
                                                }
                                            }
                                        });

                                    }
                                } catch (FileNotFoundException e) {
                                    // No saved map: the module goes back on as it was
                                    ModuloBt.Command_type = "ATTIVATION ON";
                                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                } catch (IOException e) {
                                    // A read error is only logged; the button is still re-enabled
                                    // below.
                                    e.printStackTrace();
                                }

                                // Reached after the try block completes or after one of the two
                                // caught exceptions has been handled.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        block.setEnabled(true);
                                    }
                                });

                            }
                        }).start();


                    } else {
                        // Save branch: the icon switches to block_on at once, and the button stays
                        // disabled until the thread finishes.
                        block.setImageResource(R.drawable.block_on);
                        block.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                //Salvo la mappa su file
                                try {
                                    // Overwrites "mappa" with the current four values joined by
                                    // ":", for example 3000, 3100, 200 and 250 become
                                    // "3000:3100:200:250"; this happens before the values are
                                    // replaced below, so the restore branch can bring them back.
                                    FileOutputStream fos = openFileOutput("mappa", Context.MODE_PRIVATE);
                                    String mappa = ModuloBt.EndElab1_int + ":" + ModuloBt.EndElab2_int + ":" + ModuloBt.EndAccElab1_int + ":" + ModuloBt.EndAccElab2_int;
                                    fos.write(mappa.getBytes());

                                    fos.close();
                                } catch (FileNotFoundException e) {

                                    // A failed write is only logged, and the sequence below still
                                    // runs.
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // ATTIVATION OFF is sent only when the module is not already off,
                                // and the 200 ms pause separates it from the parameter packet.
                                if (ModuloBt.Attivation != 0) {
                                    ModuloBt.Command_type = "ATTIVATION OFF";
                                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Block values: both accelerator end values take the InitElab
                                // values and both end values are set to 4095; mUpdate sees
                                // EndElab1_int at 4095 and sets blocco, so the next press takes
                                // the restore branch.
                                ModuloBt.EndAccElab1_int = ModuloBt.InitElab1_int;
                                ModuloBt.EndAccElab2_int = ModuloBt.InitElab2_int;
                                ModuloBt.EndElab1_int = 4095;
                                ModuloBt.EndElab2_int = 4095;

                                ModuloBt.Command_type = "PARAMETER_BLOCK";
                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The module is switched on after the block values whatever its
                                // state was before, without a trailing pause.
                                ModuloBt.Command_type = "ATTIVATION ON";
                                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        block.setEnabled(true);
                                    }
                                });

                            }
                        }).start();
                    }

                }

                return false;
            }
        });

    }

    // Regolazione fine: passo di 2 tra la mappa - 10 (livello -5) e la mappa + 10 (livello 5)
    private void regolazione(int passo) {
        // Blocks other mode and plus/minus touches until the thread below has sent the new
        // increment.
        esegui = false;
        incremento += passo;
        // Example with mappaPredefinita 45: a press of plus from 47 gives incremento 49 and level
        // 2.
        led = (incremento - mappaPredefinita) / 2;

        // Accesi i led da led_m_5 fino al livello, spenti gli altri
        ImageView[] leds = {led_m_5, led_m_4, led_m_3, led_m_2, led_m_1, ledCentrale, led_p_1, led_p_2, led_p_3, led_p_4, led_p_5};
        // Index i runs from 0 for led_m_5 to 10 for led_p_5, so i <= led + 5 lights every LED from
        // the left end up to the level; level 2 lights indices 0 to 7, through led_p_2, level -5
        // only led_m_5, and the central LED is lit from level 0 up.
        for (int i = 0; i < leds.length; i++) {
            // The central LED uses its own pair of drawables, so it is matched by identity rather
            // than by index.
            if (leds[i] == ledCentrale) {
                ledCentrale.setImageResource(i <= led + 5 ? R.drawable.led_centrale_a : R.drawable.led_centrale_s);
            } else {
                leds[i].setImageResource(i <= led + 5 ? R.drawable.led_a : R.drawable.led_s);
            }
        }

        // Same channel split as in the mode handlers: the larger channel gets incremento, the
        // other gets incremento / (delta + 1), and equal channels both take incremento.
        if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
            ModuloBt.PowerAcc2_int = incremento;
            ModuloBt.PowerAcc1_int = (int) (incremento / (ModuloBt.delta + 1.0));
        } else if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
            ModuloBt.PowerAcc1_int = incremento;
            ModuloBt.PowerAcc2_int = (int) (incremento / (ModuloBt.delta + 1.0));
        } else {
            ModuloBt.PowerAcc2_int = incremento;
            ModuloBt.PowerAcc1_int = incremento;
        }

        // Only the increment packet is needed here, since fine-tuning never changes eco or
        // activation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ModuloBt.Command_type = "PARAMETER_INCR";
                ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                esegui = true;
            }
        }).start();
    }

    /**
     * Runs on the UI thread over and over and acts only when the watched ModuloBt values change,
     * so the views are not redrawn on every pass.
     */
    private Runnable mUpdate = new Runnable() {
        public void run() {
            if (statoOld != ModuloBt.Attivation) {
                statoOld = ModuloBt.Attivation;
                // Attivation 1 enables the on/off button; 0 disables it and enables every mode
                // button; any other value changes only statoOld.
                if (ModuloBt.Attivation == 1) {

                    stato.setEnabled(true);
                } else if (ModuloBt.Attivation == 0) {

                    stato.setEnabled(false);
                    sport.setEnabled(true);
                    confort.setEnabled(true);
                    sport_plus.setEnabled(true);
                    eco.setEnabled(true);
                    eco_plus.setEnabled(true);
                }
            }

            // The block icon and blocco follow EndElab1_int only when it changes, using the same
            // condition the block handler relies on.
            if (blockOld != ModuloBt.EndElab1_int) {
                blockOld = ModuloBt.EndElab1_int;

                if (ModuloBt.EndElab1_int == 4095 && ModuloBt.EndAccElab1_int != 4095) {
                    block.setImageResource(R.drawable.block_on);
                    blocco = true;
                } else {
                    block.setImageResource(R.drawable.block_off);
                    blocco = false;
                }
            }
            // Reposting with no delay makes this run again as soon as the UI message queue reaches
            // it.
            stato.postDelayed(this, 0);
        }
    };

    private Runnable mUpdateConnessione = new Runnable() {
        public void run() {
            // While not connected the loading drawable is shown; once connected the image is
            // cleared, so the indicator updates continuously while the activity exists.
            if (ModuloBt.mConnectionState != Costanti.STATE_CONNECTED) {

                loading.setImageResource(R.drawable.loading_step);
            } else {
                loading.setImageDrawable(null);
            }
            loading.postDelayed(this, 0);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A new task is created each time because an AsyncTask instance can be executed only once;
        // this refreshes mappaPredefinita and the mode display every time the screen comes back.
        new getIncP().execute();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both polling runnables, which would otherwise keep reposting after the activity is
        // destroyed.
        stato.removeCallbacks(mUpdate);
        loading.removeCallbacks(mUpdateConnessione);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

    }

    /**
     * Shows a dialog that can only be closed with its OK button, so a waiting command thread
     * continues only after that button clears mes; it must be called on the UI thread, which
     * background threads reach through runOnUiThread.
     */
    public void showSimpleDialog(String titolo, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(titolo);
        builder.setMessage(msg);

        builder.setPositiveButton("OK!!!", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rimappatura avviata.
                mes = false;
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the reference map value for this serial in the background, then recomputes the level
     * and redraws the mode, showing the loading indicator from onPreExecute to onPostExecute.
     */
    private class getIncP extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request starts.
            loading.setImageResource(R.drawable.loading_step);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            Log.i("PedalSprintBt-LOG", url2 + "sn=" + SN);
            // A null response means no data; otherwise a JSON array is expected whose first object
            // holds inc_pot_1 and inc_pot_2 as numeric strings.
            String jsonStr = sh.makeServiceCall(url2 + "sn=" + SN);

            if (jsonStr != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    // An empty array or a missing key throws JSONException, which is caught below
                    // and leaves mappaPredefinita at its previous value.
                    JSONObject jsonObjiectItem = jsonArray.getJSONObject(0);

                    String inc1 = jsonObjiectItem.getString("inc_pot_1");
                    String inc2 = jsonObjiectItem.getString("inc_pot_2");

                    // The larger of the two values becomes the reference, for example "40" and
                    // "48" give 48; equal values take the else branch and use inc_pot_2.
                    if (Integer.parseInt(inc1) > Integer.parseInt(inc2)) {
                        Log.i("PedalSprintBt-LOG", "ICP1: " + inc1 + "ICP2: " + inc2);
                        mappaPredefinita = Integer.parseInt(inc1);
                    } else {
                        Log.i("PedalSprintBt-LOG", "ICP2: " + inc2 + "ICP1: " + inc1);
                        mappaPredefinita = Integer.parseInt(inc2);
                    }


                } catch (final JSONException e) {
                    Log.e("PedalSprintBt-LOG", "Json parsing error: " + e.getMessage());

                }
            } else {
                Log.e("PedalSprintBt-LOG", "Couldn't get json from server.");

            }

            // Runs whatever the fetch outcome, so the level is computed against the server value
            // or, on failure, the value already held.
            if (ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int) {
                incremento = ModuloBt.PowerAcc1_int;

            } else {
                incremento = ModuloBt.PowerAcc2_int;

            }

            // Same level formula as regolazione; for example incremento 55 with reference 45 gives
            // level 5, which selects sport plus below.
            led = (incremento - mappaPredefinita) / 2;

            // The screen is redrawn only when the module reads as switched on; otherwise the view
            // states set elsewhere stay as they are.
            if (ModuloBt.Attivation == 1) {

                if (!ModuloBt.eco) {
                    // Same level table as in the block restore branch: the background follows the
                    // level band, and only levels -5, 0 and 5 disable their own button.
                    switch (led) {
                        case 0:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(false);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case -1:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case -5:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(false);
                                }
                            });
                            break;
                        case -4:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case -3:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case -2:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case 1:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case 2:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case 3:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main_content.setBackgroundResource(R.drawable.sfondo_race);
                                    sport_plus.setEnabled(true);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case 4:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sport_plus.setEnabled(true);
                                    main_content.setBackgroundResource(R.drawable.sfondo_race);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;
                        case 5:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sport_plus.setEnabled(false);
                                    main_content.setBackgroundResource(R.drawable.sfondo_race);
                                    sport.setEnabled(true);
                                    confort.setEnabled(true);
                                }
                            });
                            break;


                    }
                } else {

                    // Eco branch as in the block restore: plus and minus off, and increment 10 or
                    // 20 selects eco or eco plus.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            piu.setEnabled(false);
                            meno.setEnabled(false);
                            confort.setEnabled(true);
                            sport_plus.setEnabled(true);
                            sport.setEnabled(true);

                            if (incremento == 10) {
                                eco.setEnabled(false);
                                main_content.setBackgroundResource(R.drawable.sfondo_eco);
                                eco_plus.setEnabled(true);

                            } else if (incremento == 20) {
                                main_content.setBackgroundResource(R.drawable.sfondo_ecopiu);
                                eco.setEnabled(true);
                                eco_plus.setEnabled(false);
                            }
                        }
                    });

                }

            }


            // Returns no result; all UI work has already been posted to the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clears the loading image once the task ends; mUpdateConnessione shows it again on
            // its next pass while the module is not connected.
            loading.setImageDrawable(null);

        }
    }
}
