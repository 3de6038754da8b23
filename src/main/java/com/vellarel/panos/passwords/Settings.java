/*
 * Runs the settings screen where the user switches between a password lock and a pattern lock,
 * turns a lock option on or off, and saves a recovery email address. onCreate reads the stored
 * lock type, lock option and email through DatabaseStuff and then attaches listeners; each
 * database access is wrapped in its own open and close pair. Pattern creation and checking run in
 * LockPatternActivity under two request codes, and onActivityResult either stores the new pattern
 * or restarts this screen. onPause and onResume share two flags: if the screen turns off while the
 * lock option is "true", the next resume opens a lock screen chosen by orientation and finishes
 * this activity.
 */
package com.vellarel.panos.passwords;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import haibison.android.lockpattern.LockPatternActivity;

public class Settings extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell a result from creating a pattern apart from
	 * a result from checking the current pattern.
	 */
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * When special_gone is true, the next onResume skips the lock check once and clears the flag.
	 * locked_gone is set in onPause when the screen went off with the lock option on, and onResume
	 * acts on it.
	 */
	boolean special_gone, locked_gone;

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitle("Settings");
		
        //locking flags
		special_gone = false;
		locked_gone = false;
		
        //variables for gui objects in the view
		final Button edit = (Button) findViewById(R.id.edit);
		final Button saveButton = (Button) findViewById(R.id.saveEmail);
		final EditText emailText = (EditText) findViewById(R.id.email);
		final DatabaseStuff database = new DatabaseStuff(this);
		final RadioGroup group = (RadioGroup) findViewById(R.id.locks);
		RadioButton patternButton = (RadioButton) findViewById(R.id.pattern);
		
		// Both values are read under one open and close. The email is lowercased here, so a stored
		// address in capitals is shown in lower case.
		database.open();
		String lockType = database.loadLock();
		String email = database.getEmail().toLowerCase();
        database.close();
		
		// Only the pattern case changes the screen: it checks the pattern radio button and moves
		// the edit button to bottom gravity. For any other stored value the layout's own defaults
		// stay.
		if (lockType.equals("pattern")) {
			patternButton.setChecked(true);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
    		layoutParams.gravity = Gravity.BOTTOM;
    		edit.setLayoutParams(layoutParams);
		}
		

		// The listener ignores checkedId. It calls changeLock and then reads the lock back from
		// the database, so the edit button's gravity (top for "password", bottom for "pattern")
		// follows the stored value, not the clicked button.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				database.open();
				database.changeLock();
				String lock = database.loadLock();
				if (lock.equals("password")) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
		    		layoutParams.gravity = Gravity.TOP;
		    		edit.setLayoutParams(layoutParams);
				}
				else if (lock.equals("pattern")) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
		    		layoutParams.gravity = Gravity.BOTTOM;
		    		edit.setLayoutParams(layoutParams);
				}
				
				// This runs on every radio change, whatever the new lock is: while the stored
				// pattern is "noPattern", pattern creation starts. The database is closed at once
				// because startActivityForResult returns before the pattern is drawn. The result
				// comes back under REQ_CREATE_PATTERN, and a cancel there undoes the lock change.
				if (database.loadPattern().equals("noPattern"))
				{
					final Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, Settings.this,
	                        LockPatternActivity.class);
	        		startActivityForResult(intent, REQ_CREATE_PATTERN);
				}
				database.close();
	    		
			}
		});

		// Only the exact string "true" checks the box; any other stored value leaves it unchecked.
		final CheckBox box = (CheckBox) findViewById(R.id.lockOption);
		database.open();
		if (database.loadLockOption().equals("true")) {
			box.setChecked(true);
		}
		else {
			box.setChecked(false);
		}
		database.close();

		// The listener is attached after setChecked, so loading the stored state does not fire it.
		// It calls changeLockOption without isChecked, so the stored option and the box stay in
		// step only if each click flips the stored value once.
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				database.open();
				database.changeLockOption(); 
				database.close();
			}
		});
		
		// An empty stored email shows the sample address as a hint in the blank field.
		if (!email.equals("")) emailText.setText("" + email);
    	else emailText.setHint("example@yourdomain.com");
		
		// The lock type is read again on each click, so a switch made with the radio buttons on
		// this screen takes effect at once. "password" opens ChangeMainPassword. "pattern" first
		// asks the user to confirm the current pattern; any other value does nothing.
		edit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				database.open();
				String lock = database.loadLock();
				database.close();
				if (lock.equals("password")) {
					final Intent intent = new Intent(Settings.this, ChangeMainPassword.class);
					startActivity(intent); 
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
				else if (lock.equals("pattern"))
				{
					final Dialog dialog = new Dialog(Settings.this);
		    		dialog.setCanceledOnTouchOutside(false);
		    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    		dialog.setContentView(R.layout.custom_dialog);
		    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    		LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
		        	twoButtons.setVisibility(View.VISIBLE);
		    		TextView text = (TextView) dialog.findViewById(R.id.msg);
		    		text.setText("Give your current pattern");
		    		
		        	Button yes = (Button) dialog.findViewById(R.id.yes);
		    		yes.setText(" Continue ");
		    		yes.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				dialog.cancel();
		    				database.open();
							// The stored pattern string goes to LockPatternActivity as a char
							// array under EXTRA_PATTERN so it can compare it with the pattern the
							// user draws. The outcome comes back under REQ_ENTER_PATTERN.
							char[] pattern = database.loadPattern().toCharArray();
							database.close();
							final Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, 
									null, Settings.this,LockPatternActivity.class);
			                intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
		                        
			                startActivityForResult(intent, REQ_ENTER_PATTERN);
		        		}
		    		});
		    		
		    		Button no = (Button) dialog.findViewById(R.id.no);
		    		no.setText(" Close ");
		    		no.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
			        	}
					});
		    		
		    		dialog.show();  
					
				}
				
				
				
			}
		});
		
		// Saving has four outcomes. An empty field shows a notice. If no email is stored yet, the
		// address is stored and a sign-up mail is sent. A different address is updated and a
		// change mail is sent. The same address, ignoring case, only shows a notice.
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {		
				if (!emailText.getText().toString().equals("")) {
					DatabaseStuff stuff = new DatabaseStuff(Settings.this);
					stuff.open();
					if (stuff.getEmail().equals(""))
					{
						// The address is stored before the mail is sent. If m.send throws, the
						// email stays saved, but the user sees no dialog because the exception is
						// only printed.
						stuff.setEmail(emailText.getText().toString());
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				        StrictMode.setThreadPolicy(policy);
				        final Mail m = new Mail("support@mailer.example", "PASSWORD_PLACEHOLDER"); 
				                
				        String[] toArr = {"support@mailer.example"}; // This is an array, you can add more emails, just separate them with a coma  
				        m.setTo(toArr); // load array to setTo function
				        m.setFrom("support@mailer.example"); // who is sending the email 
				        m.setSubject("Sign up");  
				        m.setBody(emailText.getText().toString()+" just signed up!");
				                
				        new Thread(new Runnable() { public void run() { //the mail goes off the screen's thread
				        try { 
				                m.send(); 
				                // The success dialog is built inside runOnUiThread because this
				                // code runs on the background thread, and the dialog has to be
				                // created on the UI thread.
				                runOnUiThread(new Runnable() { public void run() {
				                final Dialog dialog = new Dialog(Settings.this);
								dialog.setCanceledOnTouchOutside(false);
				    	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	    	dialog.setContentView(R.layout.custom_dialog);
				    	    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				    	    	LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
				    	    	twoButtons.setVisibility(View.VISIBLE);
				    	    	Button yes = (Button) dialog.findViewById(R.id.yes);
				    	    	yes.setVisibility(View.GONE);
				    	    	TextView text = (TextView) dialog.findViewById(R.id.msg);
				    	    	text.setText("Your email address saved successfully! Now you can recover your password if you forgot it!");
				    	    	Button no = (Button) dialog.findViewById(R.id.no);
				    	    	no.setText(" Close ");
				    	    	no.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
						        	}
								});
				    	    	dialog.show();
				                }});
				        } catch (Exception e) { 
				                e.printStackTrace(); 
				        } 
				        }}).start();
					}
					else {
						// The stored address may be in capitals, so the comparison ignores case. An
						// identical address only shows a notice.
						String oldEmail = stuff.getEmail();
						if (!oldEmail.equalsIgnoreCase(emailText.getText().toString()))
						{	
							// The new address is written before the mail thread starts, so the
							// update holds even when sending fails.
							stuff.updateEmail(emailText.getText().toString());
							final Mail m = new Mail("support@mailer.example", "PASSWORD_PLACEHOLDER"); 
				                
				            String[] toArr = {"support@mailer.example"}; // This is an array, you can add more emails, just separate them with a coma  
				            m.setTo(toArr); // load array to setTo function
				            m.setFrom("support@mailer.example"); // who is sending the email 
				            m.setSubject("Sign up");  
				            // The body holds both addresses, the old one as read from the database
				            // and the new one as typed.
				            m.setBody(oldEmail+" changed his email to "+emailText.getText().toString());
				                
				            new Thread(new Runnable() { public void run() { //the mail goes off the screen's thread
				            try { 
				                m.send(); 
				                runOnUiThread(new Runnable() { public void run() {
				                final Dialog dialog = new Dialog(Settings.this);
				    	    	dialog.setCanceledOnTouchOutside(false);
				    	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	    	dialog.setContentView(R.layout.custom_dialog);
				    	    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				    	    	LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
				    	    	twoButtons.setVisibility(View.VISIBLE);
				    	    	Button yes = (Button) dialog.findViewById(R.id.yes);
				    	    	yes.setVisibility(View.GONE);
				    	    	TextView text = (TextView) dialog.findViewById(R.id.msg);
				    	    	text.setText("Your email saved successfully!");
				    	    	Button no = (Button) dialog.findViewById(R.id.no);
				    	    	no.setText(" Close ");
				    	    	no.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
						        	}
								});
				    	    	dialog.show();
				                }});
				            } catch (Exception e) { 
				                e.printStackTrace(); 
				            } 
				            }}).start();
						}
						else
						{
							final Dialog dialog = new Dialog(Settings.this);
			    	    	dialog.setCanceledOnTouchOutside(false);
			    	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    	    	dialog.setContentView(R.layout.custom_dialog);
			    	    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			    	    	LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
			    	    	twoButtons.setVisibility(View.VISIBLE);
			    	    	Button yes = (Button) dialog.findViewById(R.id.yes);
			    	    	yes.setVisibility(View.GONE);
			    	    	TextView text = (TextView) dialog.findViewById(R.id.msg);
			    	    	text.setText("You have already give this email address");
			    	    	Button no = (Button) dialog.findViewById(R.id.no);
			    	    	no.setText(" Close ");
			    	    	no.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.cancel();
					        	}
							});
			    	    	dialog.show();
						}
					}
					// Closing here is fine for the mail threads, because they use only the Mail
					// object m and never stuff. Closing does not wait for those threads to finish.
					stuff.close(); 
				}
				else
				{
					// Reached only when the field is empty. Nothing is stored or sent.
					final Dialog dialog = new Dialog(Settings.this);
	    	    	dialog.setCanceledOnTouchOutside(false);
	    	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	    	dialog.setContentView(R.layout.custom_dialog);
	    	    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    	    	LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
	    	    	twoButtons.setVisibility(View.VISIBLE);
	    	    	Button yes = (Button) dialog.findViewById(R.id.yes);
	    	    	yes.setVisibility(View.GONE);
	    	    	TextView text = (TextView) dialog.findViewById(R.id.msg);
	    	    	text.setText("You have to give your email address first!");
	    	    	Button no = (Button) dialog.findViewById(R.id.no);
	    	    	no.setText(" Close ");
	    	    	no.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
			        	}
					});
	    	    	dialog.show();
				}
			}
		}); 
	
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Each case reads data only on the branches it handles. The compare and create flows hand
		// off to each other: a correct current pattern leads to a new REQ_CREATE_PATTERN request.
		switch (requestCode) {

            case REQ_CREATE_PATTERN:
            	if (resultCode == Activity.RESULT_OK) {
            		// The drawn pattern is stored as a String made from the char array. Checking
            		// it later turns it back into chars with loadPattern().toCharArray().
            		char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
            		DatabaseStuff stuff = new DatabaseStuff(this);
            		stuff.open();
            		stuff.createPattern(new String(pattern));
            		stuff.close();
            		
            		final Dialog dialog = new Dialog(this);
    	    		dialog.setCanceledOnTouchOutside(false);
    	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    		dialog.setContentView(R.layout.custom_dialog);
    	    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    	    		LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
    	        	twoButtons.setVisibility(View.VISIBLE);
    	    		TextView text = (TextView) dialog.findViewById(R.id.msg);
    	    		text.setText("Pattern updated!");
    	        	Button yes = (Button) dialog.findViewById(R.id.yes);
    	        	yes.setVisibility(View.GONE);
    	    		
    	    		Button no = (Button) dialog.findViewById(R.id.no);
    	    		no.setText(" Close ");
    	    		no.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						dialog.cancel();
    		        	}
    				});
    	    		dialog.show();
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                	// If creating a first pattern is cancelled (none stored yet), changeLock is called
                	// once more, undoing the radio listener's change; a cancelled change of a stored
                	// pattern keeps the pattern lock. The activity is then restarted so the
                	// radio buttons are rebuilt from the stored value.
                	DatabaseStuff stuff = new DatabaseStuff(this);
                	stuff.open();
                	if (stuff.loadPattern().equals("noPattern"))
                		stuff.changeLock();
                	stuff.close();
                	// Restarting this activity rebuilds the whole screen from the database, so the
                	// radio buttons match the stored lock again.
                	Intent goback = new Intent(Settings.this, Settings.class);
                	startActivity(goback);
                	overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right); 
                	finish();
                }
                break;
            case REQ_ENTER_PATTERN:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    	// The current pattern matched. Continue opens pattern creation, and that
                    	// result is stored by the REQ_CREATE_PATTERN branch above. Close leaves
                    	// the old pattern in place.
                    	final Dialog dialog = new Dialog(this);
        	    		dialog.setCanceledOnTouchOutside(false);
        	    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	    		dialog.setContentView(R.layout.custom_dialog);
        	    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        	    		LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtonsL);
        	        	twoButtons.setVisibility(View.VISIBLE);
        	    		TextView text = (TextView) dialog.findViewById(R.id.msg);
        	    		text.setText("Give a new pattern");
        	    		
        	        	Button yes = (Button) dialog.findViewById(R.id.yes);
        	    		yes.setText(" Continue ");
        	    		yes.setOnClickListener(new OnClickListener() {
        	    			@Override
        	    			public void onClick(View v) {
        	    				dialog.cancel();
        	    				final Intent intent = new Intent(
        	    		                        LockPatternActivity.ACTION_CREATE_PATTERN, null, Settings.this,
        	    		                        LockPatternActivity.class);
        	    		        		startActivityForResult(intent, REQ_CREATE_PATTERN);
        	        		}
        	    		});
        	    		
        	    		Button no = (Button) dialog.findViewById(R.id.no);
        	    		no.setText(" Close ");
        	    		no.setOnClickListener(new OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						dialog.cancel();
        		        	}
        				});
        	    		
        	    		dialog.show();  
                        break;
                    case Activity.RESULT_CANCELED:
                    	// The user backed out of the check, so the screen is reloaded and the
                    	// stored state is shown again. The pattern is not changed.
                    	Intent goToSettings = new Intent(Settings.this, Settings.class);
    	            	startActivity(goToSettings);
    			    	overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    			    	finish();
                        break;
                    // A failed pattern check locks the app: the user is sent to the lock screen
                    // that matches the current orientation, and this activity finishes.
                    case LockPatternActivity.RESULT_FAILED:
                    	Configuration config = Settings.this.getResources().getConfiguration();
                    	if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
                    		final Intent intent = new Intent(Settings.this, LockScreen.class);
                    		startActivity(intent);
                    		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    	}
                    	else{
                    		final Intent intent = new Intent(Settings.this, LockScreenLandscape.class);
                    		startActivity(intent);
                    		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    	}
                    	finish();
                    	break;
                }

                final int retryCount = data.getIntExtra(
                        LockPatternActivity.EXTRA_RETRY_COUNT, 0);
                break;
		}
	}
	
	/**
	 * Back always goes to MainMenu with an explicit intent and finishes this screen, instead of
	 * returning to whatever activity was below it.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(Settings.this, MainMenu.class);
		startActivity(intent);
    	overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    	finish();
    }
	
	@Override
	public void onPause ()
    {
		super.onPause();
		// isScreenOn lets onPause tell a screen turning off apart from moving to another activity.
		// Only a screen-off pause, with the stored option "true", sets locked_gone.
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();
	    if(isScreenOn==false)
	    {
	        	//Code for Screen OFF
	    	DatabaseStuff stuff = new DatabaseStuff(this);
	    	stuff.open();
	    	String s  = stuff.loadLockOption();
	    	if (s.equals("true")) locked_gone = true;
	    	stuff.close();
		}
	}
	
	@Override
	public void onResume() {
	  super.onResume();

	  // onResume also runs when LockPatternActivity returns, so if the screen went off during
	  // pattern entry, the lock screen can still open here.
	  if (!special_gone) {
	  	if (locked_gone) 
	  	{
	  		// The orientation picks the lock screen the same way as the RESULT_FAILED branch:
	  		// portrait opens LockScreen, anything else opens LockScreenLandscape.
	  		Configuration config = Settings.this.getResources().getConfiguration();
	    	if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
	    		final Intent intent = new Intent(Settings.this, LockScreen.class);
	    		startActivity(intent);
	    		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	    	}
	    	else{
	    		final Intent intent = new Intent(Settings.this, LockScreenLandscape.class);
	    		startActivity(intent);
	    		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	    	}
	    	// Finishing means unlocking does not return to this activity underneath the lock
	    	// screen.
	    	finish();
	  	}
	  	else locked_gone = false;
	  }
	  else special_gone = false;
	}
	
}
