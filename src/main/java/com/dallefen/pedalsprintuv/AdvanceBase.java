/*
 * Lets the installer view and overwrite the eight parameters held in ModuloBt's static fields,
 * then sends them as a PARAMETER_REC packet. onCreate copies the statics into eight text fields.
 * Releasing the confirm button copies each field back to its static in the same order, then builds
 * the packet on a new thread. The field array and the value list must stay aligned by position.
 */
package com.dallefen.pedalsprintuv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Impostazione manuale dell'installatore: gli otto parametri di PARAMETER_REC, da A a H.
 */
public class AdvanceBase extends AppCompatActivity {

	/**
	 * Index i pairs with the i-th static, both when the fields are filled in onCreate and when the
	 * confirm handler reads them back.
	 */
	private EditText[] campi;
	private ImageButton conferma;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_base);

		campi = new EditText[]{findViewById(R.id.init_elab_1), findViewById(R.id.end_elab_1),
				findViewById(R.id.end_acc_elab_1), findViewById(R.id.init_elab_2),
				findViewById(R.id.end_elab_2), findViewById(R.id.end_acc_elab_2),
				findViewById(R.id.power_acc_1), findViewById(R.id.power_acc_2)};
		int[] valori = {ModuloBt.InitElab1_int, ModuloBt.EndElab1_int, ModuloBt.EndAccElab1_int,
				ModuloBt.InitElab2_int, ModuloBt.EndElab2_int, ModuloBt.EndAccElab2_int,
				ModuloBt.PowerAcc1_int, ModuloBt.PowerAcc2_int};
		for (int i = 0; i < campi.length; i++) {
			campi[i].setText("" + valori[i]);
		}

		conferma = findViewById(R.id.conferma);
		conferma.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release acts, so one tap sends once; returning false leaves the event
				// to the button's normal handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ModuloBt.InitElab1_int = valore(campi[0], ModuloBt.InitElab1_int);
					ModuloBt.EndElab1_int = valore(campi[1], ModuloBt.EndElab1_int);
					ModuloBt.EndAccElab1_int = valore(campi[2], ModuloBt.EndAccElab1_int);
					ModuloBt.InitElab2_int = valore(campi[3], ModuloBt.InitElab2_int);
					ModuloBt.EndElab2_int = valore(campi[4], ModuloBt.EndElab2_int);
					ModuloBt.EndAccElab2_int = valore(campi[5], ModuloBt.EndAccElab2_int);
					ModuloBt.PowerAcc1_int = valore(campi[6], ModuloBt.PowerAcc1_int);
					ModuloBt.PowerAcc2_int = valore(campi[7], ModuloBt.PowerAcc2_int);

					// Build_Packet dorme tra una scrittura e l'altra: si invia fuori dal thread UI
					new Thread(new Runnable() {
						public void run() {
							ModuloBt.Command_type = "PARAMETER_REC";
							ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
						}
					}).start();
				}
				return false;
			}
		});
	}

	// Un campo vuoto o non numerico lascia il valore com'era
	private static int valore(EditText campo, int vecchio) {
		try {
			// trim lets " 50 " parse as 50. A value beyond int range, such as 3000000000, also
			// throws NumberFormatException and keeps the old value.
			return Integer.parseInt(campo.getText().toString().trim());
		} catch (NumberFormatException e) {
			return vecchio;
		}
	}
}
