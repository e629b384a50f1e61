package com.dallefen.pedalsprintuv;

import static com.dallefen.pedalsprintuv.Support.waitFor;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AdvanceClienteTest {

    @Rule
    public Support.Registrations registrations = new Support.Registrations();

    private AdvanceCliente activity;

    private void open(String serial, String map) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceCliente.class)
                .putExtra(AdvanceCliente.SN_HW, serial).putExtra(AdvanceCliente.INC_POT, map).putExtra(AdvanceCliente.TIPO_UTENTE, "1");
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> activity = Robolectric.buildActivity(AdvanceCliente.class, intent).setup().get());
    }

    @Test
    public void onResumeTheDefaultMapIsTheSerialsLargerIncrement() throws Exception {
        registrations.register("3331234567", "00:11:22:33:44:55", "A494", "40", "55", "1");
        open("A494", "45");
        waitFor(() -> activity.mappaPredefinita == 55);
    }
}
