/*
 * Reads a URL's response line by line as UTF-8 into one string. The call blocks until the whole
 * body has arrived, so it belongs off the UI thread.
 */
package com.dallefen.pedalsprintuv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Chiamate HTTP al server di registrazione.
 */
public class HttpHandler {

    private String TAG = HttpHandler.class.getSimpleName();

    /**
     * GET dell'url: restituisce il corpo della risposta, o null se la chiamata non riesce.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back; an empty body
                // yields an empty string rather than null.
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            // An HTTP error status makes getInputStream throw an IOException, so that case also
            // ends here and returns null.
            Log.e(TAG, "Exception: " + e);
        }
        return null;
    }
}
