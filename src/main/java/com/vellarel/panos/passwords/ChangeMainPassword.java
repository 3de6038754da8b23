/*
 * Lets the user replace the main password. The change button checks three fields in turn: the
 * current password and both new entries must be non-blank, and the two new entries must match.
 * Only then is DatabaseStuff asked to make the change. Each failed check shows one dialog with a
 * single Try Again button and stops there. Three eye buttons switch their fields between masked
 * and visible text. If the screen turns off while the lock option is on, the next onResume
 * replaces this screen with the lock screen that fits the orientation, and back returns to
 * Settings.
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
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChangeMainPassword extends Activity {
	/**
	 * Show/hide state for each of the three fields, where false means masked. Each eye button
	 * flips its own flag, then sets both the field's input type and its own icon from that flag.
	 */
	private boolean isOldPasswordShown = false;
    private boolean isNewPassword1Shown = false;
    private boolean isNewPassword2Shown = false;
	/**
	 * Set in onPause when the screen went off with the lock option on, and read in onResume.
	 * onCreate resets it to false each time the activity is built.
	 */
	boolean locked_gone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_main_password);
		
		setTitle("Change Main Password");
		
		locked_gone = false;
		
		
		// Found once and captured by the click handler, which reads their text fresh on every
		// click.
		final EditText current = (EditText) findViewById(R.id.oldpw);
		final EditText new1 = (EditText) findViewById(R.id.newpw1);
		final EditText new2 = (EditText) findViewById(R.id.newpw2);
		
		Button changeB = (Button) findViewById(R.id.change);
		changeB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // A field fails when it is empty or starts with a space. Every listed run of one
				 // to nine spaces also starts with a space, so " abc" fails here too. Checks run
				 // in order (current, first new, second new, match), and only the first failure
				 // shows a dialog.
				 if (current.getText().toString().equals("") || current.getText().toString().equals(" ") || 
						 current.getText().toString().equals("  ") || current.getText().toString().equals("   ") || 
						 current.getText().toString().equals("    ") || current.getText().toString().equals("     ") || 
						 current.getText().toString().equals("      ") || current.getText().toString().equals("       ") || 
						 current.getText().toString().equals("        ") || current.getText().toString().equals("         ") ||
						 current.getText().toString().startsWith(" ") ) { 
					 // Dialog built from custom_dialog with no title and a transparent window
					 // background, so the layout draws its own frame. A touch outside does not
					 // dismiss it.
					 final Dialog d = new Dialog(ChangeMainPassword.this);
					 d.setCanceledOnTouchOutside(false);
					 d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 d.setContentView(R.layout.custom_dialog);
					 d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					 LinearLayout lila = (LinearLayout) d.findViewById(R.id.twoButtonsL);
					 lila.setVisibility(View.VISIBLE);
					 TextView text = (TextView) d.findViewById(R.id.msg);
					 text.setText("You didn't give your current Main Password!");
					 // The two-button row is shown but yes is hidden, leaving no as the only
					 // button, relabelled Try Again, which just cancels the dialog.
					 Button yes = (Button) d.findViewById(R.id.yes);
					 Button no = (Button) d.findViewById(R.id.no);
					 yes.setVisibility(View.GONE);
					 no.setText(" Try Again ");
					 no.setOnClickListener(new View.OnClickListener() {
						 
							@Override
							public void onClick(View v) {
								d.cancel();
							}
						});
					 d.show();
				 }
				 else if (new1.getText().toString().equals("") || new1.getText().toString().equals(" ") || 
						 new1.getText().toString().equals("  ") || new1.getText().toString().equals("   ") || 
						 new1.getText().toString().equals("    ") || new1.getText().toString().equals("     ") ||
						 new1.getText().toString().equals("      ") || new1.getText().toString().equals("       ") || 
						 new1.getText().toString().equals("        ") || new1.getText().toString().equals("         ") ||
						 new1.getText().toString().startsWith(" ")) { 
					 // Same dialog as above, raised when the first new entry is blank or starts
					 // with a space.
					 final Dialog d = new Dialog(ChangeMainPassword.this);
					 d.setCanceledOnTouchOutside(false);
					 d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 d.setContentView(R.layout.custom_dialog);
					 d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					 LinearLayout lila = (LinearLayout) d.findViewById(R.id.twoButtonsL);
					 lila.setVisibility(View.VISIBLE);
					 TextView text = (TextView) d.findViewById(R.id.msg);
					 text.setText("You didn't give first new Main Password!");
					 Button yes = (Button) d.findViewById(R.id.yes);
					 Button no = (Button) d.findViewById(R.id.no);
					 yes.setVisibility(View.GONE);
					 no.setText(" Try Again ");
					 no.setOnClickListener(new View.OnClickListener() {
						 
							@Override
							public void onClick(View v) {
								d.cancel();
							}
						});
					 d.show();
				 }
				 else if (new2.getText().toString().equals("") || new2.getText().toString().equals(" ") || 
						 new2.getText().toString().equals("  ") || new2.getText().toString().equals("   ") || 
						 new2.getText().toString().equals("    ") || new2.getText().toString().equals("     ") ||
						 new2.getText().toString().equals("      ") || new2.getText().toString().equals("       ") || 
						 new2.getText().toString().equals("        ") || new2.getText().toString().equals("         ") ||
						 new2.getText().toString().startsWith(" ")) { 
					 // Same dialog again, for the second new entry.
					 final Dialog d = new Dialog(ChangeMainPassword.this);
					 d.setCanceledOnTouchOutside(false);
					 d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 d.setContentView(R.layout.custom_dialog);
					 d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					 LinearLayout lila = (LinearLayout) d.findViewById(R.id.twoButtonsL);
					 lila.setVisibility(View.VISIBLE);
					 TextView text = (TextView) d.findViewById(R.id.msg);
					 text.setText("You didn't give second new Main Password!");
					 Button yes = (Button) d.findViewById(R.id.yes);
					 Button no = (Button) d.findViewById(R.id.no);
					 yes.setVisibility(View.GONE);
					 no.setText(" Try Again ");
					 no.setOnClickListener(new View.OnClickListener() {
						 
							@Override
							public void onClick(View v) {
								d.cancel();
							}
						});
					 d.show();
				 }
				 else if (!new1.getText().toString().equals(new2.getText().toString())){
					 final Dialog d = new Dialog(ChangeMainPassword.this);
					 d.setCanceledOnTouchOutside(false);
					 d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 d.setContentView(R.layout.custom_dialog);
					 d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					 LinearLayout lila = (LinearLayout) d.findViewById(R.id.twoButtonsL);
					 lila.setVisibility(View.VISIBLE);
					 TextView text = (TextView) d.findViewById(R.id.msg);
					 text.setText("You didn't give same new Main Password's!");
					 Button yes = (Button) d.findViewById(R.id.yes);
					 Button no = (Button) d.findViewById(R.id.no);
					 yes.setVisibility(View.GONE);
					 no.setText(" Try Again ");
					 no.setOnClickListener(new View.OnClickListener() {
						 
							@Override
							public void onClick(View v) {
								d.cancel();
							}
						});
					 d.show();
				 }
				 else {
				 // All checks passed, so the current and first new text go to changeMainPassword.
				 // A new helper is opened for this one call and closed right after. The handler
				 // shows nothing afterwards and does not finish the activity.
				 DatabaseStuff db = new DatabaseStuff(ChangeMainPassword.this);
			 	db.open();
			 	db.changeMainPassword(current.getText().toString(), new1.getText().toString());
			 	db.close();
				 }				 
			}
		});	
		
		// Same ids as current, new1 and new2, so these refer to the same three views.
		final EditText oldpw = (EditText) findViewById(R.id.oldpw);
        final EditText newpw1 = (EditText) findViewById(R.id.newpw1);
        final EditText newpw2 = (EditText) findViewById(R.id.newpw2);
        Button bOldpw = (Button) findViewById(R.id.show);
        Button bnewpw1 = (Button) findViewById(R.id.show1);
        Button bnewpw2 = (Button) findViewById(R.id.show2);
        
        bOldpw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOldPasswordShown = !isOldPasswordShown; // Toggle

                // TYPE_CLASS_TEXT is kept and only the variation changes: visible-password shows
                // the characters, while password masks them.
                oldpw.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                (isOldPasswordShown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD));

                // eye1 marks the shown state and eye2 the hidden one.
                v.setBackgroundResource(isOldPasswordShown ? R.drawable.eye1 : R.drawable.eye2);
			}
		});
        
        bnewpw1.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				isNewPassword1Shown = !isNewPassword1Shown; // Toggle

                newpw1.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                (isNewPassword1Shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD));

                v.setBackgroundResource(isNewPassword1Shown ? R.drawable.eye1 : R.drawable.eye2);
			}
		});
        
        bnewpw2.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				isNewPassword2Shown = !isNewPassword2Shown; // Toggle

                newpw2.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                (isNewPassword2Shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD));

                v.setBackgroundResource(isNewPassword2Shown ? R.drawable.eye1 : R.drawable.eye2);
			}
		});
        
	}
	
	@Override 

	public void onBackPressed(){
		  
	  // Back starts Settings explicitly and finishes this screen rather than just popping it,
	  // using the same slide animation as the lock redirect.
	  Intent intent = new Intent(ChangeMainPassword.this, Settings.class);
		startActivity(intent);
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	  finish(); 
	}  
	
	@Override
	public void onPause(){
	    super.onPause();
	    // isScreenOn returning false means the pause came from the screen going off, not from
	    // moving to another screen. Only then is the lock option read.
	    if(((PowerManager)this.getSystemService(Context.POWER_SERVICE)).isScreenOn() == false){
	        //The screen has gone to sleep
	    	DatabaseStuff db = new DatabaseStuff(ChangeMainPassword.this);
			db.open();
			// The option is compared with the string "true". Any other value leaves locked_gone as
			// it was.
			if (db.loadLockOption().equals("true"))
				locked_gone = true;
			db.close();
	    }
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    // Portrait orientation picks LockScreen, and any other orientation picks
	    // LockScreenLandscape.
	    if(locked_gone == true){
	    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	Intent intent = new Intent(ChangeMainPassword.this, LockScreen.class);
	    	
			startActivity(intent);
			}
			else {
				Intent intent = new Intent(ChangeMainPassword.this, LockScreenLandscape.class);
		    	
				startActivity(intent);
			}
	    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	    // finish removes this screen, so the entries typed here are not left behind the lock
	    // screen.
	    finish();
	    }
	    else
	    	locked_gone = false;
	}
	
}
