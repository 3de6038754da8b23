/*
 * Screen for adding an account: the OK button checks the name and password fields, saves them
 * through DatabaseStuff and, for a name not stored before, saves the chosen icon as well. An icon
 * is either a built-in drawable, picked from a list dialog and kept in selectedIcon as its
 * resource id in decimal, or an uploaded image, kept there as an absolute file path containing
 * "resIcon". Uploading runs a permission check, opens a picker, and hands the returned URI to
 * ImageProcess, which writes a JPEG into the app's "icons" folder and passes the file and bitmap
 * back through fields read in onPostExecute. The picker dialog is held in dHelp so later steps can
 * close it, and orientationChanged records a forced switch to portrait so it can be undone.
 * onPause and onResume together send the user to a lock screen when the screen went off while the
 * lock option is on.
 */
package com.vellarel.panos.passwords;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class Add extends Activity {
	/**
	 * Parallel to iconsNames: row i of the picker shows iconsNames[i] with icons[i], and the loop
	 * that builds rows uses icons.length to index both arrays, so the two must stay the same
	 * length and in matching sorted order.
	 */
	int[] icons = {R.drawable._aim, R.drawable._aliexpress, R.drawable._amazon, R.drawable._arto, R.drawable._ask, R.drawable._badoo, R.drawable._bebo, R.drawable._blinklist, R.drawable._blogger, R.drawable._box, R.drawable._buffer, R.drawable._buzzfeed, R.drawable._classmates, R.drawable._corank, R.drawable._dailyme, R.drawable._default_icon, R.drawable._designmoo, R.drawable._deviantart, R.drawable._discord, R.drawable._dribbble, R.drawable._dropbox, R.drawable._ebay, R.drawable._ebuddy, R.drawable._email, R.drawable._evernote, R.drawable._flickr, R.drawable._facebook, R.drawable._freshbump, R.drawable._funp, R.drawable._github, R.drawable._gmail, R.drawable._google, R.drawable._hotmail, R.drawable._hi5, R.drawable._instagram, R.drawable._instapaper, R.drawable._joomla, R.drawable._kik, R.drawable._kindle, R.drawable._lastfm, R.drawable._linkedin, R.drawable._linux, R.drawable._livejournal, R.drawable._mastercard, R.drawable._meetup, R.drawable._musically, R.drawable._myspace, R.drawable._netlog, R.drawable._outlook, R.drawable._paypal, R.drawable._periscope, R.drawable._picasa, R.drawable._pinterest, R.drawable._reddit, R.drawable._skydrive, R.drawable._scoopit, R.drawable._simcard, R.drawable._skype, R.drawable._skyscanner, R.drawable._slack, R.drawable._slashdot, R.drawable._society6, R.drawable._soundcloud, R.drawable._stackoverflow, R.drawable._snapchat, R.drawable._steam, R.drawable._stumbleupon, R.drawable._tinder, R.drawable._tumblr, R.drawable._twitter, R.drawable._ubuntu, R.drawable._viber, R.drawable._vimeo, R.drawable._vine, R.drawable._visa, R.drawable._vk, R.drawable._wakoopa, R.drawable._weheartit, R.drawable._whatsapp, R.drawable._wifi, R.drawable._windows, R.drawable._wordpress, R.drawable._yahoo, R.drawable._yelp, R.drawable._youtube};
	/**
	 * Rows for the icon list, each a map with "optionName" and "optionIcon" keys; rebuilt each
	 * time the picker opens.
	 */
	List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	String[] iconsNames = {"Aim", "Ali Express", "Amazon", "Arto", "Ask", "Badoo", "Bebo", "Blinklist", "Blogger", "Box", "Buffer", "Buzzfeed", "Classmates", "Corank", "Daily me", "Default", "Designmoo", "Devian Art" , "Discord", "Dribbble", "Dropbox", "Ebay", "Ebuddy", "Email", "Evernote", "Flickr", "Facebook", "Freshbump", "Funp", "GitHub", "Gmail", "Google", "Hotmail", "Hi5", "Instagram", "Instapaper", "Joomla", "Kik", "Kindle", "LastFM", "LinkedIn", "Linux", "Live Journal", "MasterCard", "MeetUp", "Musical.ly", "MySpace", "Netlog", "Outlook", "Paypal", "Periscope", "Picasa", "Pinterent", "Reddit", "Skydrive", "Scoopit", "Sim", "Skype", "SkyScanner", "Slack", "Slashdot", "Society6", "Soundcloud", "StackOverflow", "Snapchat", "Steam", "Stumbleupon", "Tinder", "Tumblr", "Twitter", "Ubuntu", "Viber", "Vimeo", "Vine", "Visa", "VK", "Wakoopa", "Weheartit", "WhatsApp", "Wifi", "Windows", "Wordpress", "Yahoo", "Yelp", "Youtube"};
	Button ok, iconTxt;
	public EditText name, pw, info;
	Dialog dHelp;
	ImageView iconImg;
	/**
	 * SELECT_PICTURE and REQUEST_IMAGE_CAPTURE tag activity results in onActivityResult; the three
	 * others tag permission requests in onRequestPermissionsResult.
	 */
	private static final int SELECT_PICTURE = 1, REQUEST_IMAGE_CAPTURE = 2, READ_PERMISSION = 1215, WRITE_PERMISSION = 1216, CAMERA_PERMISSION = 1217;
	/**
	 * Empty means no icon chosen; otherwise a resource id in decimal from the list, or the
	 * absolute path of an uploaded file, told apart by the "resIcon" substring.
	 */
	String selectedIcon = "";
	/**
	 * continueProcess hands success from doInBackground to onPostExecute; cameraInstance tells
	 * ImageProcess whether the image came from the camera temp file; locked_gone and special_gone
	 * drive the redirect in onResume.
	 */
	boolean continueProcess = false, locked_gone, special_gone, hasReadPermission, hasWritePermission, hasCameraPermission, orientationChanged = false, cameraInstance;
	ACProgressFlower progDialog;
	/**
	 * Written by ImageProcess on its background thread and read in onPostExecute only when
	 * continueProcess is true.
	 */
	Bitmap _icon;
	/**
	 * cameraFile is the capture target set in takePhoto1, used by takePhoto2 and deleted once
	 * decoded.
	 */
	File _file, cameraFile = null;
	Uri cameraUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);
		setTitle("Add New Account");
		this.special_gone = false;
		this.locked_gone = false;

		ok = (Button) this.findViewById(R.id.ok);
		name = (EditText) this.findViewById(R.id.name);
		pw = (EditText) this.findViewById(R.id.pw);
		info = (EditText) this.findViewById(R.id.info);
		iconImg = (ImageView) findViewById(R.id.iconImg);
		iconTxt = (Button) findViewById(R.id.iconTxt);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taken together these tests need each field to be non-empty and not begin with a
				// space: "" fails the equals checks and any leading space fails startsWith, while
				// "a b" passes.
				if (!(name.getText().toString().equals("") || name.getText().toString().equals(" ") || name.getText().toString().equals("  ") || name.getText().toString().equals("   ") || name.getText().toString().equals("    ") || name.getText().toString().equals("     ") || name.getText().toString().equals("      ") || name.getText().toString().equals("       ") || name.getText().toString().equals("        ") || name.getText().toString().equals("         "))
					&& !(name.getText().toString().startsWith(" "))
					&& !(pw.getText().toString().equals("") || pw.getText().toString().equals(" ") || pw.getText().toString().equals("  ") || pw.getText().toString().equals("   ") || pw.getText().toString().equals("    ") || pw.getText().toString().equals("     ") || pw.getText().toString().equals("      ") || pw.getText().toString().equals("       ") || pw.getText().toString().equals("        ") || pw.getText().toString().equals("         "))
					&& !(pw.getText().toString().startsWith(" "))) {

					// An apostrophe in the name shows an error dialog instead of saving.
					if (!name.getText().toString().contains("'")) {
						// Allows 2 to 20 characters inclusive: "ab" is saved, while "a" or a
						// 21-character name brings up the length dialog.
						if (!(name.length() < 2 || name.length() > 20)) {
							DatabaseStuff db = new DatabaseStuff(Add.this);
							db.open();
							// Read before addAccount so it reflects whether this name existed
							// before the save; the icon is stored only for a name that was new and
							// only if one was chosen.
							boolean isNew = db.getAccount(name.getText().toString()).isEmpty();
							db.addAccount(name.getText().toString().replaceAll("'", "/'"), pw.getText().toString(), info.getText().toString());
							if (isNew && !selectedIcon.equals("")) {
								db.setIcon(name.getText().toString(), selectedIcon);
							}
							db.close();
						}
						else {
							// The error dialogs share one layout: the two-button row is shown,
							// "yes" is hidden, and "no" is relabelled so it just closes the
							// dialog.
							final Dialog d = new Dialog(Add.this);
							d.setCanceledOnTouchOutside(false);
							d.requestWindowFeature(Window.FEATURE_NO_TITLE);
							d.setContentView(R.layout.custom_dialog);
							d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
							((TextView) d.findViewById(R.id.msg)).setText("Name have to contain at least 2 characters and at most 20!");
							((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
							Button ok = (Button) d.findViewById(R.id.no);
							ok.setText(" Try Again ");
							ok.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									d.cancel();
								}
							});
							d.show();
						}
					}
					else {
						final Dialog d = new Dialog(Add.this);
						d.setCanceledOnTouchOutside(false);
						d.requestWindowFeature(Window.FEATURE_NO_TITLE);
						d.setContentView(R.layout.custom_dialog);
						d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
						((TextView) d.findViewById(R.id.msg)).setText("Field 'Name' can't contain character (')!");
						((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
						Button ok = (Button) d.findViewById(R.id.no);
						ok.setText(" Try Again ");
						ok.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								d.cancel();
							}
						});
						d.show();
					}
				}
				else {
					final Dialog d = new Dialog(Add.this);
					d.setCanceledOnTouchOutside(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
					((TextView) d.findViewById(R.id.msg)).setText("Fields 'Name' and 'Password' can't be empty or start with space!");
					((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
					Button ok = (Button) d.findViewById(R.id.no);
					ok.setText(" Try Again ");
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							d.cancel();
						}
					});
					d.show();
				}
			}
		});

		// Each array is sorted on its own, and rows pair icons[i] with iconsNames[i]: resource ids
		// follow the file names, so the names are sorted the same way, case-insensitively.
		Arrays.sort(icons);
		Arrays.sort(iconsNames, String.CASE_INSENSITIVE_ORDER);
		iconImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog d = new Dialog(Add.this);
				d.setCanceledOnTouchOutside(false);
				d.setCancelable(false);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// The picker is shown in portrait: a landscape screen is switched and
				// orientationChanged set, so the OK and cancel handlers and uploadImage can
				// request landscape again before releasing the lock.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					orientationChanged = true;
				}
				else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}

				d.setContentView(R.layout.custom_dialog);
				((LinearLayout) d.findViewById(R.id.iconsL)).setVisibility(View.VISIBLE);
				d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
				TextView msg = (TextView) d.findViewById(R.id.msg);
				msg.setTextColor(Color.WHITE);
				msg.setText("Set icon for this account:");
				// Cleared first so that opening the picker again does not add every row twice.
				aList.clear();
				int n = icons.length;
				for (int i = 0; i < n; i++) {
					HashMap<String, String> map = new HashMap<>();
					map.put("optionName", iconsNames[i]);
					// The id is stored as text; SimpleAdapter turns a numeric string bound to an
					// ImageView back into a resource id.
					map.put("optionIcon", Integer.toString(icons[i]));
					aList.add(map);
				}
				String[] from = {"optionIcon", "optionName"};
				int[] to = {R.id.optionIcon, R.id.optionName};
				// Instantiating an adapter to store each items
				SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.icon_list_item, from, to);
				ListView list = (ListView) d.findViewById(R.id.iconList);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes icons directly because the rows were added in array
						// order; the value is later parsed back with Integer.parseInt and passed
						// to setIcon.
						selectedIcon = icons[position] + "";
					}
				});

				final Button uploadBtn = (Button) d.findViewById(R.id.upload);
				uploadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Upload starts with the read permission check, which ends in uploadImage
						// whether permission is granted or not.
						checkReadPermission();
					}
				});

				final Button takeBtn = (Button) d.findViewById(R.id.take);
				takeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dHelp holds the picker dialog, assigned just before it was shown, so
						// this closes the picker before the notice appears.
						dHelp.cancel();
						final Dialog d = new Dialog(Add.this);
						d.setCanceledOnTouchOutside(false);
						d.setCancelable(false);
						d.requestWindowFeature(Window.FEATURE_NO_TITLE);
						d.setContentView(R.layout.custom_dialog);
						d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
						((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
						((TextView) d.findViewById(R.id.msg)).setText("Due to GDPR laws, this feature will be available when the needed legal procedures are completed!");
						Button ok = (Button) d.findViewById(R.id.no);
						ok.setText(" Close ");
						ok.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								d.cancel();
								// Closing the notice starts a fresh Add screen, which rebuilds the
								// form and the orientation settings from onCreate.
								Intent intent = new Intent(Add.this, Add.class);
								startActivity(intent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							}
						});
						d.show();
					}
				});

				((Button) d.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// An uploaded picture (a path with "resIcon") is already shown.
						if (!selectedIcon.equals("") && !selectedIcon.contains("resIcon")) {
							// The text is padded with a space each side; past 19 characters the
							// height is set to wrap content so the text can wrap, while a
							// ten-digit id gives 12 characters and leaves the layout as it is.
							iconTxt.setText(" " + selectedIcon + " ");
							if (iconTxt.getText().toString().length() > 19) {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconTxt.getLayoutParams();
								params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								iconTxt.setLayoutParams(params);
							}
							iconImg.setBackground(null);
							iconImg.setImageResource(Integer.parseInt(selectedIcon));
						}
						// Landscape is requested before SENSOR so a screen switched to portrait
						// for the picker goes back before the sensor takes over.
						if (orientationChanged) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							orientationChanged = false;
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						d.cancel();
					}
				});

				((Button) d.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Cancel drops a list selection but keeps an uploaded file path, so an
						// earlier upload stays chosen.
						if (!selectedIcon.contains("resIcon")) {
							selectedIcon = "";
						}
						if (orientationChanged) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							orientationChanged = false;
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						d.cancel();
					}
				});
				dHelp = d;
				d.show();
			}
		});

		iconTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the icon label opens the same picker as tapping the image.
				iconImg.performClick();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed pickers and captures are ignored, leaving selectedIcon as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri;
				// The chosen image's content URI comes in the result intent.
				selectedImageUri = data.getData();
				new ImageProcess().execute(selectedImageUri);
			}
			else if (requestCode == REQUEST_IMAGE_CAPTURE) {
				// The camera writes to the URI passed as EXTRA_OUTPUT in takePhoto2, so that
				// stored URI is decoded rather than anything in the result.
				new ImageProcess().execute(cameraUri);
			}
		}
	}

	void checkReadPermission() {
		// When permission must be asked for, the flow resumes in onRequestPermissionsResult, which
		// also calls uploadImage.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSION);
		}
		else {
			hasReadPermission = true;
			uploadImage();
		}
	}

	void checkWritePermission() {
		// Starts a chain: write permission leads to takePhoto1, which asks for camera permission
		// and then calls takePhoto2.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION);
		}
		else {
			hasWritePermission = true;
			takePhoto1();
		}
	}

	void checkCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION);
		}
		else {
			hasCameraPermission = true;
			takePhoto2();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each case records the grant and then calls the same next step, so a denial lands in that
		// step's message dialog; an empty grantResults, as on an interrupted request, counts as a
		// denial.
		switch (requestCode) {
			case READ_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasReadPermission = true;
				}
				else {
					hasReadPermission = false;
				}
				uploadImage();
				break;
			}
			case WRITE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasWritePermission = true;
				}
				else {
					hasWritePermission = false;
				}
				takePhoto1();
				break;
			}
			case CAMERA_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasCameraPermission = true;
				}
				else {
					hasCameraPermission = false;
				}
				takePhoto2();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Runs only while the picker is open, since it cancels dHelp.
	 */
	void uploadImage() {
		if (hasReadPermission) {
			// Restores orientation before leaving, because the picker's own OK and cancel handlers
			// are never called on this path.
			if (orientationChanged) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientationChanged = false;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			dHelp.cancel();
			// Cleared so ImageProcess treats the result as a picked image: it then keeps the
			// source and may cancel progDialog on failure.
			cameraInstance = false;
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Any image type is offered through a chooser; the result comes back in
			// onActivityResult under SELECT_PICTURE.
			startActivityForResult(Intent.createChooser(intent, "Select Image"), SELECT_PICTURE);
		}
		else {
			final Dialog d = new Dialog(this);
			d.setCanceledOnTouchOutside(false);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.custom_dialog);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
			((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
			((TextView) d.findViewById(R.id.msg)).setText("You cannot use this function until you give READ permission");
			Button ok = (Button) d.findViewById(R.id.no);
			ok.setText(" OK ");
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					d.cancel();
				}
			});
			d.show();
		}
	}

	void takePhoto1() {
		if (hasWritePermission) {
			// The capture file lives in the app's internal files folder under "temp"; the same
			// name picture.jpg is reused for every capture.
			File temp = new File(getFilesDir(), "temp");
			if (!temp.exists()) {
				temp.mkdir();
			}
			cameraFile = new File(temp, "picture.jpg");
			cameraInstance = true;
			checkCameraPermission();
		}
		else {
			final Dialog d = new Dialog(this);
			d.setCanceledOnTouchOutside(false);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.custom_dialog);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
			((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
			((TextView) d.findViewById(R.id.msg)).setText("You cannot use this function until you give WRITE permission");
			Button ok = (Button) d.findViewById(R.id.no);
			ok.setText(" OK ");
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					d.cancel();
				}
			});
			d.show();
		}
	}

	void takePhoto2() {
		if (hasCameraPermission) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must match a FileProvider the app declares, or getUriForFile throws;
			// the URI lets the camera app write into the private file.
			cameraUri = FileProvider.getUriForFile(this, "com.vellarel.panos.passwords.provider", cameraFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
		else {
			final Dialog d = new Dialog(this);
			d.setCanceledOnTouchOutside(false);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.custom_dialog);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			((LinearLayout) d.findViewById(R.id.twoButtonsL)).setVisibility(View.VISIBLE);
			((Button) d.findViewById(R.id.yes)).setVisibility(View.GONE);
			((TextView) d.findViewById(R.id.msg)).setText("You cannot use this function until you give CAMERA permission");
			Button ok = (Button) d.findViewById(R.id.no);
			ok.setText(" OK ");
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					d.cancel();
				}
			});
			d.show();
		}
	}

	class ImageProcess extends AsyncTask<Uri, Void, Void> {
		@Override
		protected Void doInBackground(Uri... params) {
			try {
				// Decodes the full image from the URI; a read failure lands in one of the catch
				// blocks, which leave continueProcess false so nothing changes on screen.
				Bitmap btm = MediaStore.Images.Media.getBitmap(getContentResolver(), params[0]);
				if (cameraInstance) {
					// The camera temp file is removed once decoded, since the bitmap now holds the
					// image.
					cameraFile.delete();
				}
				btm = Bitmap.createScaledBitmap(btm, btm.getWidth(), btm.getHeight(), false);
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				btm = Rounder.getCroppedBitmap(btm, 200);
				// Quality 100 is the highest JPEG setting, so the stored icon size depends mostly
				// on the pixel count.
				btm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
				boolean nameFound = true;
				// Starts at -1 with post-increment, so names are tried as resIcon_-1.jpeg,
				// resIcon_0.jpeg, resIcon_1.jpeg and so on; with the first two present the image
				// goes to resIcon_1.jpeg.
				int i = -1;
				File file = null;
				// find the first unused icon file name
				while (nameFound) {
					File dir = new File(getFilesDir(), "icons");
					if (!dir.exists()) {
						dir.mkdir();
					}
					file = new File(dir, "resIcon_" + (i++) + ".jpeg");
					nameFound = file.exists();
				}
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(byteArrayBitmapStream.toByteArray());
				fos.close();
				// Marked read-only once written.
				file.setReadOnly();
				// Integer division in MiB: 2,000,000 bytes gives 1 and is kept, while 2,097,152
				// bytes gives 2 and the file is deleted.
				if ((file.length() / 1024 / 1024) < 2) {
					// Stored in fields because doInBackground returns nothing; onPostExecute reads
					// them on the UI thread.
					_file = file;
					_icon = btm;
					continueProcess = true;

				}
				else {
					file.delete();
					runOnUiThread(new Runnable() { public void run() { //a dialog is made on the UI thread
					final Dialog d = new Dialog(Add.this);
					d.setCanceledOnTouchOutside(false);
					d.setCancelable(false);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.custom_dialog);
					d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					final LinearLayout twoButtonsL = (LinearLayout) d.findViewById(R.id.twoButtonsL);
					// Already on the UI thread here, so each of these posts runs at once.
					runOnUiThread(new Runnable() {
						public void run() {
							twoButtonsL.setVisibility(View.VISIBLE);
						}
					});
					final Button yes = (Button) d.findViewById(R.id.yes);
					runOnUiThread(new Runnable() {
						public void run() {
							yes.setVisibility(View.GONE);
						}
					});
					final TextView msg = (TextView) d.findViewById(R.id.msg);
					runOnUiThread(new Runnable() {
						public void run() {
							msg.setText("Very large image for icon. The icons should be less than 2MB. Try again.");
						}
					});
					final Button close = (Button) d.findViewById(R.id.no);
					runOnUiThread(new Runnable() {
						public void run() {
							close.setText(" Close ");
							close.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									d.cancel();
									// Closing restarts the Add screen, as the "take" notice does.
									Intent intent = new Intent(Add.this, Add.class);
									startActivity(intent);
									overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								}
							});
						}
					});
					d.show();
					}});
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				// progDialog is cancelled only for a picked image and only if it exists and is
				// showing; after a camera failure it is left alone.
				if (!cameraInstance && progDialog != null && progDialog.isShowing()) {
					progDialog.cancel();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				if (!cameraInstance && progDialog != null && progDialog.isShowing()) {
					progDialog.cancel();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (continueProcess) {
				continueProcess = false; //a later failed upload shows nothing
				// The path contains "resIcon", which the picker's OK and cancel handlers check to
				// keep an uploaded icon in place.
				selectedIcon = _file.getAbsolutePath();
				iconTxt.setText(" " + _file.getName() + " ");
				// Name plus two spaces passes 19 characters only from index 10000 on, for example
				// resIcon_10000.jpeg, which is 18 characters.
				if (iconTxt.getText().toString().length() > 19) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconTxt.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					iconTxt.setLayoutParams(params);
				}
				iconImg.setBackground(null);
				iconImg.setImageBitmap(_icon);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always opens MainMenu and finishes this screen, so anything typed but not saved is
		// dropped.
		Intent intent = new Intent(Add.this, MainMenu.class);
		startActivity(intent);
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only a pause caused by the screen turning off is checked; the lock option is stored as
		// the text "true".
		if (!pm.isScreenOn()) {
			DatabaseStuff db = new DatabaseStuff(Add.this);
			db.open();
			String lock = db.loadLockOption();
			if (lock.equals("true")) {
				locked_gone = true;
			}
			db.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// special_gone skips the lock check for one resume and is then reset.
		if (!special_gone) {
			if (locked_gone) {
				// Picks the portrait or landscape lock screen from the current orientation, then
				// finishes so this screen cannot be returned to without unlocking.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					Intent intent = new Intent(Add.this, LockScreen.class);
					startActivity(intent);
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				else {
					Intent intent = new Intent(Add.this, LockScreenLandscape.class);
					startActivity(intent);
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				}
				finish();
			}
			else {
				locked_gone = false;
			}
		}
		else {
			special_gone = false;
		}
	}
}
