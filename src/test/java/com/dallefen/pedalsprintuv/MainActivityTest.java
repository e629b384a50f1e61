package com.dallefen.pedalsprintuv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherWritesConfigAndOpensPrivato() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallefen.pedalsprintuv");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.cell_number)).setText("3331234567");
        activity.findViewById(R.id.privato).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        try (FileInputStream in = activity.openFileInput("config")) {
            assertEquals("3331234567", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Privato.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
