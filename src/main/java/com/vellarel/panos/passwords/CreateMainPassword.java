/*
 * Sets the first main password. The user types it twice and may add an email; both entries get the
 * same blank and match checks as the change screen. On success the password is stored through
 * DatabaseStuff. A non-empty email is also saved and triggers a sign-up notice sent by Mail on a
 * new thread. Two eye buttons switch their fields between masked and visible text, and the back
 * key is swallowed.
 */
package com.vellarel.panos.passwords;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CreateMainPassword extends Activity {
	
	
	/**
	 * Show/hide flags for the two password fields, false meaning masked. Each one drives both its
	 * field's input type and its button's icon.
	 */
	private boolean isPassword1Shown = false;
    private boolean isPassword2Shown = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_main_password);
		
		setTitle("Create Main Password");
		
		final EditText pw1 = (EditText) findViewById(R.id.pw1);
		final EditText pw2 = (EditText) findViewById(R.id.pw2);
		final EditText email = (EditText) findViewById(R.id.email);
		
		
		Button b1 = (Button) findViewById(R.id.show1);
        Button b2 = (Button) findViewById(R.id.show2);
		
		Button create = (Button) findViewById(R.id.create);
		create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A field fails when empty or starting with a space, so "  pw" is rejected. Checks
				// stop at the first failure, in the order first entry, second entry, then match,
				// and each failure shows its own Try Again dialog.
				if (pw1.getText().toString().equals("") || pw1.getText().toString().equals(" ") || 
    					pw1.getText().toString().equals("  ") || 
    					pw1.getText().toString().equals("   ") || 
    					pw1.getText().toString().equals("    ") ||
    					pw1.getText().toString().equals("     ") ||  
    					pw1.getText().toString().equals("      ") || 
    					pw1.getText().toString().equals("       ") || 
    					pw1.getText().toString().equals("        ") || 
    					pw1.getText().toString().equals("         ") ||
    					pw1.getText().toString().startsWith(" ")) {
							// Untitled dialog with a transparent background that ignores outside
							// touches. Its only visible button is no, relabelled Try Again, which
							// cancels the dialog.
							final Dialog d = new Dialog(CreateMainPassword.this);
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
    			else if (pw2.getText().toString().equals("") || pw2.getText().toString().equals(" ") || 
    					pw2.getText().toString().equals("  ") || 
    					pw2.getText().toString().equals("   ") || 
    					pw2.getText().toString().equals("    ") ||
    					pw2.getText().toString().equals("     ") ||  
    					pw2.getText().toString().equals("      ") || 
    					pw2.getText().toString().equals("       ") || 
    					pw2.getText().toString().equals("        ") || 
    					pw2.getText().toString().equals("         ") ||
    					pw2.getText().toString().startsWith(" ")) {
							final Dialog d = new Dialog(CreateMainPassword.this);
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
    			else if (!pw1.getText().toString().equals(pw2.getText().toString())){
    				final Dialog d = new Dialog(CreateMainPassword.this);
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
				// The password is stored before the email is looked at, so it is saved whether or
				// not an email was given.
				DatabaseStuff db = new DatabaseStuff(CreateMainPassword.this);
				db.open(); 
				db.createMainPassword(pw1.getText().toString());
				// Only an empty field skips this branch. An email of spaces alone is saved and
				// mailed like any other text.
				if (!email.getText().toString().equals("")) {
					db.setEmail(email.getText().toString());
					// The notice is addressed to and from the same account that logs in, and its
					// body carries the email the user entered.
					final Mail m = new Mail("signup.help@mail.example", "MAIL_PASSWORD_PLACEHOLDER"); 
			         
			        String[] toArr = {"signup.help@mail.example"}; 
			        m.setTo(toArr); 
			        m.setFrom("signup.help@mail.example"); 
			        m.setSubject("Sign up");
			        m.setBody(email.getText().toString() + " just signed up!");
			  
			        // A send failure is only printed. The mail goes off the screen's thread, so the
			        // click handler carries on, and the database is still closed.
			        new Thread(new Runnable() { public void run() {
			        try { 
			          m.send(); 
			        } catch(Exception e) {        
			          e.printStackTrace();
			        }	
			        }}).start();
				}
					
				// The send thread holds only m and never db, so closing the database here does not
				// affect the mail.
				db.close();
    			}
			}
		});
		
		b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				isPassword1Shown = !isPassword1Shown; // Toggle

                // The text class stays fixed and only the password variation swaps:
                // visible-password shows the characters, while password masks them.
                pw1.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                (isPassword1Shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD));
                        

                // eye1 means shown and eye2 means hidden, matching the flag just flipped.
                v.setBackgroundResource(isPassword1Shown ? R.drawable.eye1 : R.drawable.eye2);

				
			}
		});
		
		b2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				isPassword2Shown = !isPassword2Shown; // Toggle

                pw2.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                (isPassword2Shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD));
                        
                // Same icon rule as the first button, driven by the second flag.
                v.setBackgroundResource(isPassword2Shown ? R.drawable.eye1 : R.drawable.eye2);
            
				
			}
		});
	}
    
    /**
     * Empty body, so the back key neither finishes this activity nor navigates elsewhere.
     */
    @Override
    public void onBackPressed() {
    }
	
	
	
}
