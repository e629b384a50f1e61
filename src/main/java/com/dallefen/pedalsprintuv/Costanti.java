/*
 * Holds the app's shared constants: key-like string names, paired ON/OFF strings for streaming,
 * eco and activation, the log tag, connection state codes, timing values, a numeric conversion
 * factor, and the Bluetooth service and characteristic UUIDs in both object and string form.
 */
package com.dallefen.pedalsprintuv;

import java.util.UUID;

/**
 * Definizioni di Costanti dell'applicazione
 */

public class Costanti {

    public static final String CODE_KEY = "HW_CODE";
    public static final String PARAMETER_BLOCK = "PARAMETER_BLOCK";
    public static final String PARAMETER_INI = "PARAMETER_INI";
    public static final String PARAMETER_REC = "PARAMETER_REC";
    public static final String PARAMETER_REC_INCR = "PARAMETER_INCR";

    public static final String STREAMING_ON = "STREAMING ON";
    public static final String STREAMING_OFF = "STREAMING OFF";

    public static final String ECO_ON = "ECO ON";
    public static final String ECO_OFF = "ECO OFF";

    public static final String ATTIVATION_ON = "ATTIVATION ON";
    public static final String ATTIVATION_OFF = "ATTIVATION OFF";

    public static final String LOG_TAG = "PedalSprintBt-LOG";
    /**
     * The three connection states are distinct ints running from 0 (disconnected) to 2
     * (connected), so code holding a state must keep these values apart.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final double ADC_PARAMETER = 0.001220703125;

    public static final long SCAN_PERIOD = 10000;
    public static final long PAUSE_PERIOD = 2000;
    public static final int SHOW_PERIOD = 50;

    /**
     * The UUID objects here and the string constants below name the same service and
     * characteristics, so changing one requires changing its twin.
     */
    public static final UUID UUID_KEY_SERVICE = UUID.fromString("fe13cb56-078e-bcd4-478d-ef1254388dfa");
    public static final UUID UUID_WRITE_CHARACTERITIC = UUID.fromString("fe13cb56-078e-bcd4-478d-ef12543888b1");
    public static final UUID UUID_READ_CHARACTERITIC = UUID.fromString("fe13cb56-078e-bcd4-478d-ef12543888b2");
    /**
     * This is the standard Bluetooth client characteristic configuration descriptor (0x2902 in the
     * Bluetooth base UUID).
     */
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String KEY_SERVICE = "fe13cb56-078e-bcd4-478d-ef1254388dfa";
    public static final String KEY_WRITE_CHARACTERITIC = "fe13cb56-078e-bcd4-478d-ef12543888b1";
    public static final String KEY_READ_CHARACTERITIC = "fe13cb56-078e-bcd4-478d-ef12543888b2";

}
