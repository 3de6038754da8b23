/*
 * Builds random passwords from user-chosen character pools and can write the latest one into a
 * saved account. A seek bar sets the length, and toggles pick digits, letters (with lowercase and
 * uppercase boxes) and special characters. Generate copies the chosen fixed lists into one pool,
 * draws pwSize entries from it with SecureRandom and keeps the result in _password. Send works
 * only after a first generation: it lists the stored accounts and, after confirmation, writes
 * _password into the picked one. onPause and onResume together reopen the lock screen for the
 * current orientation when the screen was turned off and the lock option is on.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class PasswordGenerator extends Activity{
	/**
	 * The four character lists are filled once in onCreate and copied into a fresh pool on each
	 * Generate click.
	 */
	ArrayList<String>	numbers = new ArrayList<String>();
	ArrayList<String> lowercase = new ArrayList<String>();
	ArrayList<String> uppercase = new ArrayList<String>();
	ArrayList<String> special_chars = new ArrayList<String>();
	/**
	 * Last generated password, read by the Send dialogs; null until Generate has run.
	 */
	String _password;
	/**
	 * Length in characters, 4 to 20; starts at 4 to match the seek bar at progress 0.
	 */
	int pwSize = 4;
	/**
	 * Set true by the first Generate click; until then Send does nothing.
	 */
	boolean canSend = false;
	/**
	 * locked_gone records a pause with the screen off while locking is enabled; special_gone, when
	 * set, makes the next onResume skip the relock check once and then clears it.
	 */
	boolean special_gone, locked_gone;
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.password_generator);		
		setTitle("Password Generator");
		
		special_gone=false;
		locked_gone=false;
		
		final TextView sizeLabel = (TextView)findViewById(R.id.sizeView);
		final SeekBar size = (SeekBar)findViewById(R.id.size);
		// Progress runs from 0 to 16 and the listener adds 4, giving lengths 4 to 20; for example,
		// progress 8 gives a 12-character password.
		size.setMax(20-4);
		size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sizeLabel.setText(""+(progress+4));
				pwSize = progress+4;
			}
		});				
		
		lowercase.add("a");
		lowercase.add("b");
		lowercase.add("c");
		lowercase.add("d");
		lowercase.add("e");
		lowercase.add("f");
		lowercase.add("g");
		lowercase.add("h");
		lowercase.add("i");
		lowercase.add("j");
		lowercase.add("k");
		lowercase.add("l");
		lowercase.add("m");
		lowercase.add("n");
		lowercase.add("o");
		lowercase.add("p");
		lowercase.add("q");
		lowercase.add("r");
		lowercase.add("s");
		lowercase.add("t");
		lowercase.add("u");
		lowercase.add("v");
		lowercase.add("w");
		lowercase.add("x");
		lowercase.add("y");
		lowercase.add("z");
		
		uppercase.add("A");
		uppercase.add("B");
		uppercase.add("C");
		uppercase.add("D");
		uppercase.add("E");
		uppercase.add("F");
		uppercase.add("G");
		uppercase.add("H");
		uppercase.add("I");
		uppercase.add("J");
		uppercase.add("K");
		uppercase.add("L");
		uppercase.add("M");
		uppercase.add("N");
		uppercase.add("O");
		uppercase.add("P");
		uppercase.add("Q");
		uppercase.add("R");
		uppercase.add("S");
		uppercase.add("T");
		uppercase.add("U");
		uppercase.add("V");
		uppercase.add("W");
		uppercase.add("X");
		uppercase.add("Y");
		uppercase.add("Z");
		
		// Each digit is added twice, so digits carry double weight: with digits and letters of one
		// case on, the pool has 20 + 26 = 46 entries and each digit is drawn with chance 2/46.
		numbers.add("0");
		numbers.add("1");
		numbers.add("2");
		numbers.add("3");
		numbers.add("4");
		numbers.add("5");
		numbers.add("6");
		numbers.add("7");
		numbers.add("8");
		numbers.add("9");
		numbers.add("0");
		numbers.add("1");
		numbers.add("2");
		numbers.add("3");
		numbers.add("4");
		numbers.add("5");
		numbers.add("6");
		numbers.add("7");
		numbers.add("8");
		numbers.add("9");		
		
		special_chars.add("!");
		special_chars.add(".");
		special_chars.add("_");
		special_chars.add("#");
		special_chars.add("@");
		special_chars.add("-");				
		special_chars.add("?");
		special_chars.add("+");
		
		// Pool shared by Generate clicks; it is cleared at the end of each click so entries from
		// earlier clicks do not pile up.
		final ArrayList<String> values =  new ArrayList<String>();
		
		final ToggleButton numb = (ToggleButton)findViewById(R.id.numbers);
		final ToggleButton chars = (ToggleButton)findViewById(R.id.chars);
		final ToggleButton spchars = (ToggleButton)findViewById(R.id.spchars);
		final CheckBox low = (CheckBox)findViewById(R.id.lowercase);
		final CheckBox up = (CheckBox)findViewById(R.id.uppercase);
		final TextView pw = (TextView)findViewById(R.id.password);
		
		Button generate = (Button)findViewById(R.id.generate);
		final Button send = (Button)findViewById(R.id.send);
		generate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				send.setBackgroundResource(R.drawable.curve_button);
				canSend = true;
				
				// With no category selected, digits are switched on and used. Together with the
				// lowercase fallback below, every path leaves the pool non-empty for nextInt.
				if (!numb.isChecked() && !chars.isChecked() && !spchars.isChecked()){
					numb.setChecked(true);
					values.addAll(numbers);
				}else{
					if (numb.isChecked()){
						values.addAll(numbers);
					}
					if (chars.isChecked()){
						if (low.isChecked()){
							if (up.isChecked()){
								values.addAll(lowercase);
								values.addAll(uppercase);
							}else{
								values.addAll(lowercase);
							}
						}else{
							if (up.isChecked()){
								values.addAll(uppercase);
							}
							else{								
								// Letters with neither case ticked fall back to lowercase and tick
								// that box.
								low.setChecked(true);
								values.addAll(lowercase);
							}
						}
					}
					
					if (spchars.isChecked()){						
						values.addAll(special_chars);										
					}	
				}
				
				// Each character is drawn independently from the whole pool, so repeats are
				// possible; for example, length 4 with digits and special characters draws four
				// times from 28 entries.
				Random r = new SecureRandom();
				String password = "";
				for (int i=1; i<=pwSize; i++)
					password += values.get(r.nextInt(values.size()));
				
				pw.setText(""+password);
				_password = password;
				
				values.clear();
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored until the first Generate click has set canSend.
				if (canSend){
					final Dialog d = new Dialog(PasswordGenerator.this);
					d.setCanceledOnTouchOutside(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background
					
					((LinearLayout)d.findViewById(R.id.chooseAccountL)).setVisibility(View.VISIBLE);
					
					((TextView)d.findViewById(R.id.msg)).setText("Choose account");
					
					Button close = (Button)d.findViewById(R.id.close);
					close.setText(" Close ");
					close.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							d.cancel();							
						}
					});
					
					DatabaseStuff db = new DatabaseStuff(PasswordGenerator.this);
					db.open();
					// Account names fill the list; tapping one opens a confirmation dialog before
					// that account is updated.
					ArrayList<String> arrays = db.getAllAccounts();
					db.close();
					
					final ListView listView = (ListView)d.findViewById(android.R.id.list);
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(PasswordGenerator.this, R.layout.generator_list_item, arrays);
					listView.setAdapter(adapter);					
					listView.setDivider(new ColorDrawable(PasswordGenerator.this.getResources().getColor(R.color.mine_dark_gray)));
					listView.setDividerHeight(1);
					listView.setOnItemClickListener(new OnItemClickListener() {

	        			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

	        				final String n = listView.getItemAtPosition(position).toString();

	        				try{	        					
	        					final Dialog d1 = new Dialog(PasswordGenerator.this);
	        					d1.setCanceledOnTouchOutside(false);
	        					d1.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        					d1.setContentView(R.layout.custom_dialog);
	        					d1.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent background

	        					((LinearLayout)d1.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);

	        					((TextView)d1.findViewById(R.id.msg)).setText("Update "+n+"'s password to "+_password+"?");

	        					Button btn = (Button)d1.findViewById(R.id.yes);
	        					btn.setText(" Continue ");
	        					btn.setOnClickListener(new View.OnClickListener() {

	        						@Override
	        						public void onClick(View view) {
	        							// Both dialogs close before the database is read and
	        							// written.
	        							d.cancel();
	        							d1.cancel();
	        							
	        							DatabaseStuff db = new DatabaseStuff(PasswordGenerator.this);        							
										db.open();
										// The account's record is read so that its element 1 can
										// be passed back to updateAccount along with the new
										// password, with the name given as both the first and the
										// fourth argument.
										ArrayList<String> arrays = db.getAccount(n);
										db.close();
										
										String p = _password;
										String s = arrays.get(1).toString();																		
										db.open();
										db.updateAccount(n, p, s, n, "");
										db.close();
	        							
	        							 				        							
	        							d.cancel();
	        						}
	        					});

	        					Button btn1 = (Button)d1.findViewById(R.id.no);
	        					btn1.setText(" Cancel ");
	        					btn1.setOnClickListener(new View.OnClickListener() {

	        						@Override
	        						public void onClick(View v) {
	        							d1.cancel();		        								        							
	        						}
	        					});

	        					d1.show();

	        				}catch(Exception ex){

	        				}
	        			}
	        		});
					
					d.show();			
				}
			}
		});		
	}
	
	@Override
	public void onBackPressed() {
		
		// Back returns to MainMenu and finishes this screen.
		startActivity(new Intent(PasswordGenerator.this, MainMenu.class));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);	
		finish();

	}
	
	
	
	@Override
	public void onPause(){
		super.onPause();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Only a pause with the screen off counts, and only when loadLockOption reads "true".
		if (!pm.isScreenOn()){
			DatabaseStuff db = new DatabaseStuff(PasswordGenerator.this);
			db.open();
			if (db.loadLockOption().equals("true"))		
				locked_gone = true;
			db.close();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!special_gone){
			// relock after the screen was turned off
			if (locked_gone){
				final Configuration config = getResources().getConfiguration();

				// Opens the lock screen for the current orientation and finishes this one, so the
				// user has to unlock again to get back in.
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT){			
					startActivity(new Intent(PasswordGenerator.this, LockScreen.class));		
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}else{
					startActivity(new Intent(PasswordGenerator.this, LockScreenLandscape.class));
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				finish();
			}else{
				// A resume without a flagged screen-off leaves the flag false.
				locked_gone = false;
			}
				
		}	
		else
			special_gone = false;
		
		
		
	}
}
