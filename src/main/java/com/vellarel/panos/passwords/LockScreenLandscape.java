/*
 * Gates the password database on a landscape screen. On creation it sends first-time users to
 * CreateMainPassword, then either hands off to LockPatternActivity for a pattern check or waits
 * for a password typed into the form. A typed value that matches the stored main password opens
 * MainMenu. A match with the one-time recovery code kept in the "recovery" shared preferences
 * opens CreateMainPassword and deletes that code. The forgot button mails a fresh recovery code to
 * the stored email, and pattern results come back through onActivityResult under
 * REQ_ENTER_PATTERN, while turning the device to portrait hands over to LockScreen.
 */
package com.vellarel.panos.passwords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.security.SecureRandom;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import haibison.android.lockpattern.LockPatternActivity;

public class LockScreenLandscape extends Activity{

	/**
	 * Request code that ties the pattern activity's result to the branch in onActivityResult; both
	 * launches of LockPatternActivity use it.
	 */
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * Tracks whether the password field currently shows plain text; it starts false, so the field
	 * starts hidden, and each tap of the eye button flips it.
	 */
	private boolean isButtonClicked= false;
	/**
	 * Spinner shown around screen switches; the No button of the pattern-cancel dialog replaces it
	 * with a newly built one.
	 */
	ACProgressFlower progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lock_landscape);

		setTitle("Password Database");

		// The first-time check runs before the lock type is read, so a new user is sent to
		// CreateMainPassword while this screen keeps setting itself up behind it.
		DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
		db.open();
		if (db.isFirstTime()){
			Intent intent1 = new Intent(LockScreenLandscape.this, CreateMainPassword.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}		
		db.fixDbChars();
		db.close();

		progDialog = new ACProgressFlower.Builder(LockScreenLandscape.this)
		.direction(ACProgressConstant.DIRECT_CLOCKWISE)
		.themeColor(Color.WHITE)
		.fadeColor(getResources().getColor(R.color.mine_blue))
		.build();
		progDialog.show();


		// Reopened because the database was closed right after the first-time check.
		db.open();
		// A pattern lock with "noPattern" stored triggers changeLock, and loadLock is read again
		// afterwards, so the branch below acts on whatever lock type changeLock leaves.
		if (db.loadLock().equals("pattern") && db.loadPattern().equals("noPattern"))
			db.changeLock();
		if (db.loadLock().equals("pattern"))
		{
			// The stored pattern string goes to LockPatternActivity as a char array for comparison
			// with what the user draws; the answer arrives in onActivityResult.
			char[] pattern = db.loadPattern().toCharArray();
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, LockScreenLandscape.this, LockPatternActivity.class);
			intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
			startActivityForResult(intent, REQ_ENTER_PATTERN);
			progDialog.cancel();
		}
		db.close();

		// Makes sure the spinner is gone on the password path too, where the pattern branch did
		// not cancel it.
		if (progDialog.isShowing())
			progDialog.cancel();


		final Button pass = (Button)findViewById(R.id.pass);

		final EditText mainPassword = (EditText)findViewById(R.id.mainPassword);
		// Lets the keyboard's Done action submit through the same click handler as the button; any
		// other action is left unhandled.
		mainPassword.setOnEditorActionListener(new OnEditorActionListener() {		

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					pass.performClick();
					handled = true;
				}
				return handled;
			}
		});



		pass.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {

				final Dialog d;
				// Empty input is rejected before any comparison, so a missing recovery code, read
				// with "" as its default, can never match an empty field.
				if (!mainPassword.getText().toString().equals("")){
					DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
					db.open();				
					String recoveryCode = getSharedPreferences("recovery", MODE_PRIVATE).getString("code", ""); //the code last mailed to the user
					// Either the stored main password or the last mailed recovery code unlocks; if
					// both hold the same value, the recovery branch below wins.
					if (mainPassword.getText().toString().equals(db.loadMainPassword()) || mainPassword.getText().toString().equals(recoveryCode)){
						progDialog.show();
						if (mainPassword.getText().toString().equals(recoveryCode)){ //it opens once, to give a new Main Password
							// Removing the key before leaving makes the code single-use; later
							// reads get the "" default.
							getSharedPreferences("recovery", MODE_PRIVATE).edit().remove("code").apply();
							Intent intent = new Intent(LockScreenLandscape.this, CreateMainPassword.class);
							startActivity(intent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);							
						}					
						else{
							Intent intent = new Intent(LockScreenLandscape.this, MainMenu.class);
							startActivity(intent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						}
						progDialog.cancel();
					}
					else{
						// Wrong input reuses the shared custom dialog with the yes button hidden
						// and the no button relabelled to dismiss it.
						d = new Dialog(LockScreenLandscape.this);
						d.setCanceledOnTouchOutside(false);
						d.requestWindowFeature(Window.FEATURE_NO_TITLE);
						d.setContentView(R.layout.custom_dialog);
						d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

						((LinearLayout)d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

						((TextView)d.findViewById(R.id.msg)).setText("The Main Password you gave is wrong!");

						Button btn = (Button)d.findViewById(R.id.yes);
						btn.setVisibility(View.GONE);
						Button btn1 = (Button)d.findViewById(R.id.no);
						btn1.setText(" Try Again ");
						btn1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								d.cancel();							
							}
						});

						d.show();
					}
					// Closes the database opened for this check on both the success and the
					// failure path.
					db.close();
				}else{
					d = new Dialog(LockScreenLandscape.this);
					d.setCanceledOnTouchOutside(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

					((LinearLayout)d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

					((TextView)d.findViewById(R.id.msg)).setText("Give your Main Password first!");

					Button btn = (Button)d.findViewById(R.id.yes);
					btn.setVisibility(View.GONE);
					Button btn1 = (Button)d.findViewById(R.id.no);
					btn1.setText(" Try again ");
					btn1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.cancel();							
						}
					});

					d.show();
				}

			}
		});

		((Button)findViewById(R.id.show)).setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				// Each tap switches between visible-password and hidden-password input types and
				// swaps the eye icon to match.
				isButtonClicked = !isButtonClicked;
				mainPassword.setInputType(isButtonClicked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				v.setBackgroundResource(isButtonClicked ? R.drawable.eye1 : R.drawable.eye2);
			}
		});

		((Button)findViewById(R.id.forgot)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
				db.open();
				// Recovery is offered only when an email is stored; otherwise the dialog just
				// tells the user to contact the developer.
				if (!db.getEmail().equals("")){
					final Dialog d = new Dialog(LockScreenLandscape.this);
					d.setCanceledOnTouchOutside(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

					((LinearLayout)d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

					Button btn = (Button)d.findViewById(R.id.yes);
					btn.setText(" Continue ");
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Relaxes the UI thread's StrictMode policy to permit everything
							// before the mail is set up.
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy); 

							final Mail m = new Mail("recovery@mailer.example", "MAIL_PASSWORD"); 

							DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
							db.open();
							// The stored email is read again inside this handler and used as the
							// only recipient.
							String[] arr = {db.getEmail(),};
							db.close();
							m.setTo(arr); 
							m.setFrom("recovery@mailer.example"); 
							// Masking a random long to its low 48 bits and formatting with %012X
							// gives exactly twelve uppercase hex digits, zero-padded; for example,
							// a masked value of 0x1F0 becomes 0000000001F0.
							String code = String.format("%012X", new SecureRandom().nextLong() & 0xFFFFFFFFFFFFL); //a new code for each mail
							// The code is saved before sending is attempted, so the password field
							// already accepts it even if the mail never arrives.
							getSharedPreferences("recovery", MODE_PRIVATE).edit().putString("code", code).apply();
							m.setBody("You requested for a recovery password. \nThe recovery password is " + code +
									"\n\n\n" +
									"The developer, Alex K."); 
							m.setSubject("Password Database"); 
							// send runs on a new thread, and both outcomes are reported with
							// Toasts posted back through runOnUiThread.
							new Thread(new Runnable() { public void run() { //the mail goes off the screen's thread
							try {
								m.send();
								runOnUiThread(new Runnable() { public void run() {
								Toast.makeText(LockScreenLandscape.this, "Email sent. Check your inbox!", Toast.LENGTH_SHORT).show();
								}});
							}catch(Exception e){
								runOnUiThread(new Runnable() { public void run() {
								Toast.makeText(LockScreenLandscape.this, "You have not internet access", Toast.LENGTH_SHORT).show();
								}});
								e.printStackTrace();
							}
							}}).start();
							// The dialog closes at once, without waiting for the send to finish.
							d.cancel();

						}
					});

					((TextView)d.findViewById(R.id.msg)).setText("Open the internet and we will send you a recover password to your email!");

					Button btn1 = (Button)d.findViewById(R.id.no);
					btn1.setText(" Close ");
					btn1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.cancel();							
						}
					});

					d.show();
				}else{
					final Dialog d = new Dialog(LockScreenLandscape.this);
					d.setCanceledOnTouchOutside(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

					((LinearLayout)d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

					Button btn = (Button)d.findViewById(R.id.yes);
					btn.setVisibility(View.GONE);

					((TextView)d.findViewById(R.id.msg)).setText("You haven't give your email before. Contact the developer!");

					Button btn1 = (Button)d.findViewById(R.id.no);
					btn1.setText(" Close ");
					btn1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.cancel();							
						}
					});

					d.show();

				}

				// Closes the database opened at the top of this handler; the Continue handler
				// opens and closes its own instance.
				db.close();

			}
		});

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only results of the pattern request are handled here; RESULT_OK opens MainMenu.
		if (requestCode == REQ_ENTER_PATTERN) {
			if (resultCode == RESULT_OK) {
				progDialog.show();
				startActivity(new Intent(LockScreenLandscape.this, MainMenu.class));
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				progDialog.cancel();
			}
			else{
				switch (resultCode) {

				// Cancelling the pattern screen asks about password login. Yes calls changeLock
				// and leaves the user on the password form. No relaunches the pattern check with
				// the same request code, so its result comes back through this method again.
				case RESULT_CANCELED: {
					final Dialog d = new Dialog(LockScreenLandscape.this);
					d.setCanceledOnTouchOutside(false);
					d.setCancelable(true);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

					((LinearLayout)d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

					Button btn = (Button)d.findViewById(R.id.yes);
					btn.setText(" Yes ");
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.cancel();
							DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
							db.open();
							db.changeLock();
							db.close();							

						}
					});

					((TextView)d.findViewById(R.id.msg)).setText("Do you want to log in with password?");

					Button btn1 = (Button)d.findViewById(R.id.no);
					btn1.setText(" No ");
					btn1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.cancel();
							// A new spinner is built and stored in the field, replacing the one
							// made in onCreate.
							progDialog = new ACProgressFlower.Builder(LockScreenLandscape.this)
							.direction(ACProgressConstant.DIRECT_CLOCKWISE)
							.themeColor(Color.WHITE)
							.fadeColor(getResources().getColor(R.color.mine_blue))
							.build();
							progDialog.show();
							
							DatabaseStuff db = new DatabaseStuff(LockScreenLandscape.this);
							db.open();
							char[] pattern = db.loadPattern().toCharArray();
							db.close();
							Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, LockScreenLandscape.this, LockPatternActivity.class);
							intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
							startActivityForResult(intent, REQ_ENTER_PATTERN);
							
							progDialog.cancel();
						}
					});

					d.show();
					break;
				}
				// Any other non-OK result is ignored, leaving the password form on screen.
				default:
					break;
				}
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the orientation from the current resources; portrait starts LockScreen, and
		// landscape keeps this screen.
		Configuration config = getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			Intent intent1 = new Intent(LockScreenLandscape.this, LockScreen.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lock_options, menu);


		// The about item shows the package's versionName in a dialog that closes on an outside
		// touch; returning false leaves the menu's normal handling in place.
		menu.findItem(R.id.aboutO).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				final Dialog d = new Dialog(LockScreenLandscape.this);
				d.setCanceledOnTouchOutside(true);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.custom_dialog);
				d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

				PackageManager pm = LockScreenLandscape.this.getPackageManager();
				PackageInfo pInfo = null;

				try {
					pInfo = pm.getPackageInfo(LockScreenLandscape.this.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				String version = pInfo.versionName;

				((TextView)d.findViewById(R.id.msg)).setText("version " + version);

				d.show();

				return false;
			}
		});


		return true;
	}


	@Override
	public void onBackPressed() {
		// Back opens the home screen as a new task instead of finishing this activity, so the lock
		// screen stays in its task.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.exit(0);
		finish();
	}

}
