/*
 * The app's start under Robolectric, its host here (not a test: surefire runs it only when asked,
 * see the README). With the registration server stand-in running and the JVM's HTTPS proxy pointed
 * at it through the TLS proxy stand-in, and the pedal module stand-in in range with the phone's Bluetooth on, it launches the
 * launcher activity as Android would and prints what its screen shows.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import module.PedalModule;
import server.RegistrationServer;
import server.TlsProxy;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        RegistrationServer registrations = new RegistrationServer();
        TlsProxy proxy = new TlsProxy(registrations.start());
        proxy.start();
        new PedalModule("A494", "00:11:22:33:44:55").inRange();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(loadClass(launch), launch).setup().get();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
        proxy.stop();
        registrations.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append("\"");
            if (text.getText().length() == 0 && text.getHint() != null) {
                line.append(" (").append(text.getHint()).append(")");
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append("]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
