/*
 * Robolectric test that a simulated module's eight parameters appear in AdvanceBase's fields and
 * that edited fields reach the module after the confirm tap. The end_elab_2 field is emptied to
 * check that a blank entry keeps the module's 2500.
 */
package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.connect;
import static com.dallefen.pedalsprintuv.Support.touch;
import static com.dallefen.pedalsprintuv.Support.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import module.PedalModule;

@RunWith(RobolectricTestRunner.class)
public class AdvanceBaseTest {

    @Test
    public void showsAndSendsTheModulesParameters() throws Exception {
        PedalModule module = new PedalModule("A494", "00:11:22:33:44:55");
        System.arraycopy(new int[]{1000, 2400, 2300, 1100, 2500, 2450, 40, 45}, 0, module.parameters, 0, 8);
        connect(module);
        AdvanceBase activity = Robolectric.buildActivity(AdvanceBase.class).setup().get();
        EditText init1 = activity.findViewById(R.id.init_elab_1);
        EditText power2 = activity.findViewById(R.id.power_acc_2);
        assertEquals("1000", init1.getText().toString());
        assertEquals("45", power2.getText().toString());

        init1.setText("1010");
        power2.setText("50");
        ((EditText) activity.findViewById(R.id.end_elab_2)).setText("");
        touch(activity.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        // The result is waited for rather than asserted at once, because the confirm handler sends
        // from a thread of its own. Only the two edited positions, 0 and 7, are expected to
        // change.
        waitFor(() -> Arrays.equals(new int[]{1010, 2400, 2300, 1100, 2500, 2450, 40, 50}, module.parameters));
    }
}
