package com.dallefen.pedalsprintuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferenze dell'applicazione (es. Costanti.CODE_KEY). Il contesto si usa solo alla chiamata,
 * perché le attività creano questo oggetto prima di essere agganciate al loro contesto.
 */
public class Preferences {

    private Context mContext;

    public Preferences(Context context) {
        this.mContext = context;
    }

    private SharedPreferences preferenze() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void set(String key, String value) {
        preferenze().edit().putString(key, value).apply();
    }

    public String get(String key) {
        return preferenze().getString(key, null);
    }
}
