/*
 * Runs the calibration for one device. Sampling threads read ModuloBt.Acc1_original and
 * Acc2_original every 5 ms, keep the largest values, and turn them into start and end thresholds.
 * From those thresholds the code picks power and end values, stores them in static fields of
 * ModuloBt, and queues PARAMETER_REC and ECO OFF packets through ModuloBt.BLE_BUFFER. UI changes
 * and the step counter are set back on the UI thread through runOnUiThread, and the back button's
 * behaviour changes with the step reached.
 */
package com.dallefen.pedalsprintuv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Two-step automatic calibration. The first OK tap samples the start position, the second samples
 * the end position and sends the parameters, and the third opens EndSetup. step holds which of
 * these the next OK tap does, and is 0 while a sampling runs.
 */
public class AutoStep extends AppCompatActivity {

	private ImageButton ok1;

	private ImageButton indietro1;
	private ImageView mess;
	private GifImageView loading;

	/**
	 * Latest raw readings, copied from ModuloBt by the sampling loops.
	 */
	private int Acc1_original =0;
	private int Acc2_original =0;
	/**
	 * Start thresholds: the largest start-position reading plus 15.
	 */
	private int Max_Acc1_original =0;
	private int Max_Acc2_original =0;
	/**
	 * End thresholds: the loop keeps the largest end-position reading, which is then scaled toward
	 * the start threshold.
	 */
	private int Min_Acc1_original =0;
	private int Min_Acc2_original =0;

	private int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_step);
		step = 1;

		ok1 = findViewById(R.id.ok1_button);
		indietro1 = findViewById(R.id.indietro1_button);

		mess = findViewById(R.id.imageView2);
		loading = findViewById(R.id.loading);

		ok1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// The animation is set on every OK tap; a sampling thread clears it when it
					// finishes.
					loading.setImageResource(R.drawable.loading_step);

					// Samples the sensor values at the start position
					Thread inizio = new Thread(new Runnable() {
						public void run() {
							int Elaborazione= 0;
							// Both threshold pairs are reset here. The end sampling's running
							// maximum starts from Min_*, so it starts from 0 even after the user
							// went back and repeated this step.
							Max_Acc1_original =0;
							Max_Acc2_original =0;
							Min_Acc1_original =0;
							Min_Acc2_original =0;
							Log.i("PedalSprintBt-LOG", "Set Inizio cicli : "+ Elaborazione);
							Log.i("PedalSprintBt-LOG", "Set Inizio Elab 1 : "+ Max_Acc1_original);
							Log.i("PedalSprintBt-LOG", "Set Inizio Elab 2 : "+ Max_Acc2_original);
							// 1000 samples with 5 ms sleeps take at least 5 seconds, and the loop
							// keeps each channel's largest value.
							while(Elaborazione < 1000) {
								Acc1_original = ModuloBt.Acc1_original;
								Acc2_original = ModuloBt.Acc2_original;
								if(Max_Acc1_original < Acc1_original) {
									Max_Acc1_original = Acc1_original;
								}
								if(Max_Acc2_original < Acc2_original) {
									Max_Acc2_original = Acc2_original;
								}
								Elaborazione++;
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// A margin of 15 is added; for example, a peak of 500 gives a start
							// threshold of 515.
							Max_Acc1_original+=15;
							Max_Acc2_original+=15;


							Log.i("PedalSprintBt-LOG", "Set Inizio cicli : "+ Elaborazione);
							Log.i("PedalSprintBt-LOG", "Set Inizio Elab 1 : "+ Max_Acc1_original);
							Log.i("PedalSprintBt-LOG", "Set Inizio Elab 2 : "+ Max_Acc2_original);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.setImageDrawable(null);
									mess.setImageResource(R.drawable.messaggio3);
									// Step is set on the UI thread, so the OK listener sees the
									// new step only after the sampling has finished.
									step = 2;

									// Back now undoes the first sampling: it returns to step 1 and
									// message 2, then puts back a listener that leaves for
									// AutoSetting. The end sampling does not replace this
									// listener, so it is still in place at step 3.
									indietro1.setOnTouchListener(new View.OnTouchListener() {
										public boolean onTouch(View v, MotionEvent event) {
											if(event.getAction() == MotionEvent.ACTION_UP) {
												loading.setImageDrawable(null);
												indietro1.setOnTouchListener(new View.OnTouchListener() {
													public boolean onTouch(final View v, MotionEvent event) {
														if(event.getAction() == MotionEvent.ACTION_UP) {
															final Intent intent = new Intent(AutoStep.this, AutoSetting.class);
															startActivity(intent);
															finish();
														}
														return false;
													}
												});
												mess.setImageResource(R.drawable.messaggio2);
												step = 1;
											}
											return false;
										}
									});

								}
							});
						}
					});

					// Samples the sensor values at the end position and sends the parameters
					Thread fine = new Thread(new Runnable() {
						public void run() {
							// The end sampling starts only at step 2, which only the start
							// sampling sets, so Min_* still hold the 0 written there and this loop
							// keeps each channel's largest end-position reading.
							int Elaborazione= 0;

							Log.i("PedalSprintBt-LOG", "Set Fine cicli : "+ Elaborazione);
							Log.i("PedalSprintBt-LOG", "Set Fine Elab 1 : "+ Min_Acc1_original);
							Log.i("PedalSprintBt-LOG", "Set Fine Elab 2 : "+ Min_Acc2_original);
							while(Elaborazione < 1000) {
								Acc1_original = ModuloBt.Acc1_original;
								Acc2_original = ModuloBt.Acc2_original;
								if(Min_Acc1_original < Acc1_original) {
									Min_Acc1_original = Acc1_original;
								}
								if(Min_Acc2_original < Acc2_original) {
									Min_Acc2_original = Acc2_original;
								}
								Elaborazione++;
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The end threshold is pulled back from the peak toward the start
							// threshold by a factor of 1.45 and truncated to int. For example, a
							// start threshold of 515 and an end peak of 2000 give (2000 - 515) /
							// 1.45 + 515 = 1539.
							Min_Acc1_original = (int)((Min_Acc1_original-Max_Acc1_original)/1.45 + Max_Acc1_original);
							Min_Acc2_original = (int)((Min_Acc2_original-Max_Acc2_original)/1.45 + Max_Acc2_original);

							Log.i("PedalSprintBt-LOG", "Set Fine cicli : "+ Elaborazione);
							Log.i("PedalSprintBt-LOG", "Set Fine Elab 1 : "+ Min_Acc1_original);
							Log.i("PedalSprintBt-LOG", "Set Fine Elab 2 : "+ Min_Acc2_original);

							// These values stay in effect unless a listed device name replaces the
							// end values with 4095 below.
							ModuloBt.InitElab1_int =Max_Acc1_original;
							ModuloBt.InitElab2_int = Max_Acc2_original;
							ModuloBt.EndElab1_int = Min_Acc1_original;
							ModuloBt.EndElab2_int = Min_Acc2_original;
							ModuloBt.EndAccElab1_int = Min_Acc1_original;
							ModuloBt.EndAccElab2_int = Min_Acc2_original;

							int Range = 0;


							// The channel with the higher end threshold decides which span is
							// divided by which. Range is the rounded ratio of the spans, so it is
							// 1 for ratios from 0.5 up to just below 1.5. If the divisor span is
							// zero, the double result is infinite or NaN, which never rounds to 1.
							if(Min_Acc1_original > Min_Acc2_original) {
								Range = (int) Math.round((double) (Min_Acc1_original - Max_Acc1_original)/(Min_Acc2_original- Max_Acc2_original));
								Log.i("PedalSprintBt-LOG", "Range: "+ Range + " 1 "+ Min_Acc1_original +" - "+ Max_Acc1_original+ " 2 "+ Min_Acc2_original +" - "+ Max_Acc2_original);
								if(Range == 1) {
									// For the listed device names, both powers are 65 and every
									// end value is 4095, whatever Range is.
									if (ModuloBt.mDeviceName.equalsIgnoreCase("A494") || ModuloBt.mDeviceName.equalsIgnoreCase("A596")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A857") || ModuloBt.mDeviceName.equalsIgnoreCase("A858")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A859") || ModuloBt.mDeviceName.equalsIgnoreCase("A861")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A862") || ModuloBt.mDeviceName.equalsIgnoreCase("A863")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A864") || ModuloBt.mDeviceName.equalsIgnoreCase("A865")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A866")) {


										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;

									} else {
										// delta is the relative gap between the end thresholds and
										// lowers only channel 1's power. With end thresholds 1539
										// and 1200, delta is 339 / 1539 ≈ 0.22, and PowerAcc1_int
										// becomes (int)(45 / 1.22) = 36.
										ModuloBt.delta = (double) (Min_Acc1_original - Min_Acc2_original) / Min_Acc1_original;
										ModuloBt.PowerAcc1_int = (int) (45.0 / (1 + ModuloBt.delta));
										ModuloBt.PowerAcc2_int = 45;

									}
								} else {

									if (ModuloBt.mDeviceName.equalsIgnoreCase("A494") || ModuloBt.mDeviceName.equalsIgnoreCase("A596")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A857") || ModuloBt.mDeviceName.equalsIgnoreCase("A858")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A859") || ModuloBt.mDeviceName.equalsIgnoreCase("A861")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A862") || ModuloBt.mDeviceName.equalsIgnoreCase("A863")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A864") || ModuloBt.mDeviceName.equalsIgnoreCase("A865")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A866")) {


										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;

									} else {
										// When the spans are not about equal, both channels get
										// the same power, 45.
										ModuloBt.PowerAcc1_int = 45;
										ModuloBt.PowerAcc2_int = 45;
									}
								}
							} else {
								// This branch mirrors the one above with the channels swapped;
								// equal end thresholds also land here.
								Range = (int) Math.round((double) (Min_Acc2_original - Max_Acc2_original)/(Min_Acc1_original- Max_Acc1_original));
								Log.i("PedalSprintBt-LOG", "Range: "+ Range + " 1 "+ Min_Acc1_original +" - "+ Max_Acc1_original+ " 2 "+ Min_Acc2_original +" - "+ Max_Acc2_original);
								if(Range == 1) {
									if (ModuloBt.mDeviceName.equalsIgnoreCase("A494") || ModuloBt.mDeviceName.equalsIgnoreCase("A596")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A857") || ModuloBt.mDeviceName.equalsIgnoreCase("A858")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A859") || ModuloBt.mDeviceName.equalsIgnoreCase("A861")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A862") || ModuloBt.mDeviceName.equalsIgnoreCase("A863")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A864") || ModuloBt.mDeviceName.equalsIgnoreCase("A865")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A866")) {


										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;

									} else {

										ModuloBt.delta = (double) (Min_Acc2_original - Min_Acc1_original) / Min_Acc2_original;

										ModuloBt.PowerAcc1_int = 45;
										// Here channel 2 gets the reduced power, computed from
										// channel 1's 45.
										ModuloBt.PowerAcc2_int = (int) (ModuloBt.PowerAcc1_int / (1 + ModuloBt.delta));

									}
								} else {
									if (ModuloBt.mDeviceName.equalsIgnoreCase("A494") || ModuloBt.mDeviceName.equalsIgnoreCase("A596")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A857") || ModuloBt.mDeviceName.equalsIgnoreCase("A858")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A859") || ModuloBt.mDeviceName.equalsIgnoreCase("A861")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A862") || ModuloBt.mDeviceName.equalsIgnoreCase("A863")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A864") || ModuloBt.mDeviceName.equalsIgnoreCase("A865")
											|| ModuloBt.mDeviceName.equalsIgnoreCase("A866")) {


										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;

									} else {
										ModuloBt.PowerAcc1_int = 45;
										ModuloBt.PowerAcc2_int = 45;
									}
								}
							}

							// Each Build_Packet result replaces BLE_BUFFER, so the 200 ms pause
							// keeps PARAMETER_REC in the buffer that long before ECO OFF
							// overwrites it.
							ModuloBt.Command_type =  "PARAMETER_REC";
							ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							ModuloBt.Command_type =  "ECO OFF";
							ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}


							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.setImageDrawable(null);
									mess.setImageResource(R.drawable.messaggio4);
									// At step 3 the next OK tap opens EndSetup with the computed
									// powers.
									step = 3;
								}
							});
						}
					});

					// step advances only when sampling ends, and is 0 meanwhile, so a tap during
					// sampling starts nothing.
					if(step == 1) {
						step = 0;
						inizio.start();
					} else if(step == 2) {
						step = 0;
						fine.start();
					} else if(step == 3) {
						// AutoSetting opens EndSetup with TIPO "0"; this path passes "1" together
						// with the computed powers.
						Intent intent = new Intent(AutoStep.this, EndSetup.class);
						intent.putExtra(EndSetup.TIPO, "1");
						intent.putExtra(EndSetup.INC1, "" + ModuloBt.PowerAcc1_int);
						intent.putExtra(EndSetup.INC2, "" + ModuloBt.PowerAcc2_int);
						startActivity(intent);
						finish();
					}
				}
				return false;
			}
		});

		// Until the start sampling ends, back leaves for AutoSetting; the start sampling's
		// completion replaces this listener.
		indietro1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					final Intent intent = new Intent(AutoStep.this, AutoSetting.class);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		finish();
	}
}
