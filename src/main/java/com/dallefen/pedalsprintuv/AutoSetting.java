/*
 * Main settings screen for a connected device: it shows the serial number and firmware version,
 * and two self-reposting runnables keep the activation icon and the connection animation in step
 * with static state in ModuloBt. Touch listeners open the other screens: AdvanceCliente once a
 * firmware version is known, EndSetup with the current power values, AutoStep for calibration, and
 * AdvanceBase after a long press. The activation icon queues an on or off command by writing a
 * packet into ModuloBt.BLE_BUFFER. The two runnables are started in onCreate and removed in
 * onDestroy.
 */
package com.dallefen.pedalsprintuv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

public class AutoSetting extends AppCompatActivity {

	/**
	 * Intent extra key under which callers pass the serial number; the same key forwards it to
	 * AdvanceCliente.
	 */
	public static final String SN_HW = "0000";

	private ImageButton autoSetting;

	private ImageView stato;
	private ImageButton avanzateplus;

	private ImageButton maps;

	private ImageButton addNumero;

	private TextView info;

	private GifImageView loading;
	private GifImageView loading2;


	/**
	 * -1 matches no activation value, so the first run of mUpdate always draws the icon.
	 */
	private int statoOld = -1;
	private ToastHandler mToastHandler = new ToastHandler(this);

	/**
	 * Time in milliseconds of the last ACTION_DOWN on the advanced button, or of the last
	 * AdvanceBase launch.
	 */
	long then = 0;
	private String SN ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_setting);

		loading = findViewById(R.id.loading);
		loading2 = findViewById(R.id.loading2);
		autoSetting = findViewById(R.id.autoS_button);

		stato = findViewById(R.id.stato);
		// Both runnables re-post themselves, so this single post starts polling that lasts until
		// onDestroy removes them.
		stato.postDelayed(mUpdate, 0);
		loading.postDelayed(mUpdateConnessione, 0);

		Intent intent = getIntent();

		SN = intent.getStringExtra(SN_HW);

		info =findViewById(R.id.info);

		info.setText("S/N: "+SN+" FW: " +ModuloBt.Fw_ver);

		maps = findViewById(R.id.privato);

		maps.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					final Intent intent = new Intent(AutoSetting.this, AdvanceCliente.class);
					intent.putExtra(SN_HW, SN);
					intent.putExtra(AdvanceCliente.INC_POT, "45");
					intent.putExtra(AdvanceCliente.TIPO_UTENTE, "1");

					// Wait up to 30 seconds for the firmware version before opening the next screen
					Thread loop = new Thread(new Runnable() {
						public void run() {
							int c=0;
							// Fw_ver is polled once a second for at most 30 seconds; if it is
							// still 0.0 after that, no screen opens and the tap has no effect.
							while((ModuloBt.Fw_ver == 0.0) && (c < 30)) {
								c++;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if(!(ModuloBt.Fw_ver == 0.0)) {
								startActivity(intent);
								finish();
							}
						}
					});
					loop.start();
				}
				return false;
			}
		});

		addNumero = findViewById(R.id.addcell);

		addNumero.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					final Intent intent = new Intent(AutoSetting.this, EndSetup.class);
					intent.putExtra(EndSetup.TIPO, "0");
					// Power values travel as strings, built by concatenating each value with an
					// empty string.
					intent.putExtra(EndSetup.INC1, ""+ ModuloBt.PowerAcc1_int);
					intent.putExtra(EndSetup.INC2, ""+ ModuloBt.PowerAcc2_int);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});

		autoSetting.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					loading2.setImageResource(R.drawable.loading_step);
					final Intent intent = new Intent(AutoSetting.this, AutoStep.class);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});

		avanzateplus = findViewById(R.id.avanzateBPro);

		// Advanced settings open only after holding the button for more than 3 seconds
		avanzateplus.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						then = System.currentTimeMillis();
						return false;
					case MotionEvent.ACTION_UP:
						avanzateplus.setImageResource(R.drawable.button_nero);
						return false;
					// Any event other than DOWN and UP, such as a move, checks the hold time.
					// Resetting then after a launch means a continued hold opens AdvanceBase again
					// only after another 3 seconds.
					default:
						if((System.currentTimeMillis() - then) > 3000) {
							then = System.currentTimeMillis();
							loading2.setImageResource(R.drawable.loading_step);
							final Intent intent = new Intent(AutoSetting.this, AdvanceBase.class);
							startActivity(intent);

						}
						break;

				}

				return true;
			}
		});

		stato.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// The icon changes at once, while the command only replaces BLE_BUFFER;
					// mUpdate redraws the icon again only when ModuloBt.Attivation itself changes.
					if(ModuloBt.Attivation == 1) {
						stato.setImageResource(R.drawable.p);
						ModuloBt.Command_type =  "ATTIVATION OFF";
						ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
					} else {
						stato.setImageResource(R.drawable.t);
						ModuloBt.Command_type =  "ATTIVATION ON";
						ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
					}
				}
				return false;
			}
		});
	}


	private Runnable mUpdate = new Runnable() {
		// Updates the activation icon when the device state changes
		public void run() {

			// Only a change redraws. Values other than 0 and 1 still update statoOld but leave the
			// icon as it is.
			if(statoOld != ModuloBt.Attivation) {
				statoOld = ModuloBt.Attivation;
				if(ModuloBt.Attivation == 1) {
					stato.setImageResource(R.drawable.t);
				} else if(ModuloBt.Attivation == 0) {
					stato.setImageResource(R.drawable.p);
				}
			}
			// Schedule this check again
			stato.postDelayed(mUpdate,0);
		}
	};


	private Runnable mUpdateConnessione = new Runnable() {
		// Shows the loading animation while the device is not connected
		public void run() {

			if(ModuloBt.mConnectionState != Costanti.STATE_CONNECTED) {
				loading.setImageResource(R.drawable.loading_step);
			} else {
				loading.setImageDrawable(null);
			}
			// Schedule this check again
			loading.postDelayed(mUpdateConnessione,0);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		loading2.setImageDrawable(null);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing both self-posting runnables stops the polling loops started in onCreate.
		stato.removeCallbacks(mUpdate);
		loading.removeCallbacks(mUpdateConnessione);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
