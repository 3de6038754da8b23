/*
 * Shows one stored account (the one named by the static name field) with its password, info and
 * icon. The user can copy the password, switch to edit mode, save, put back the loaded values, or
 * delete the account. onCreate loads the row through DatabaseStuff and wires every button, and the
 * icon dialog writes either a drawable id or an uploaded file path into selectedIcon, which the
 * save handler passes on. Uploads run through a permission check, an image chooser,
 * onActivityResult and the ImageProcess task, which writes a cropped JPEG under the app's icons
 * folder and hands it to the UI through shared fields. onPause and onResume work together to
 * replace this screen with a lock screen after the display turns off while the lock option is
 * "true".
 */
package com.vellarel.panos.passwords;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Most screen state lives in fields rather than locals, because onCreate's listeners, the
 * permission and activity-result callbacks and ImageProcess all read and write the same values at
 * different times.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
public class AccountManager extends Activity {

    // Static, so it does not travel in the Intent; it must already hold the account's name when
    // onCreate runs, because every lookup there uses it as the key.
    public static String name;
    // Filled only when the stored icon value contains "resIcon_" and is decoded from that file
    // path; it is only displayed.
    Bitmap currentIcon;
    // Result bitmap from ImageProcess, handed from the worker thread to onPostExecute and read
    // only while continueProcess is true.
    Bitmap _icon;
    // The icon file ImageProcess just wrote; onPostExecute turns its absolute path into
    // selectedIcon and its bare name into the label text.
    File _file;
    // Snapshot of the loaded values; currentName is also the key the save handler updates by, and
    // restore writes all three back into the fields.
    String currentName;
    String currentPw;
    String currentInfo;

    // Only touched in ImageProcess's error branches, and only when it is not null and the run did
    // not come from the camera.
    ACProgressFlower progDialog;

    // Request codes for startActivityForResult, told apart in onActivityResult.
    private static final int SELECT_PICTURE = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    // Set by the check methods or by onRequestPermissionsResult; uploadImage, takePhoto1 and
    // takePhoto2 branch on these to either proceed or show an explanation dialog.
    boolean hasReadPermission;
    boolean hasWritePermission;
    boolean hasCameraPermission;

    // Request codes matched by the switch in onRequestPermissionsResult to decide which step runs
    // next.
    private static final int READ_PERMISSION = 1215;
    private static final int WRITE_PERMISSION = 1216;
    private static final int CAMERA_PERMISSION = 1217;

    // special_gone, when true, lets onResume skip one lock check and then clears itself;
    // locked_gone is set in onPause and makes onResume leave for a lock screen.
    boolean special_gone;
    boolean locked_gone;

    // Holds the icon dialog currently open, so uploadImage and the take handler can close it from
    // outside the listener that built it; it is null until the icon is first clicked.
    Dialog dHelp;
    ImageView iconImg;
    Button iconTxt;

    // Sorted into ascending id order in onCreate; list row i uses icons[i] as its image and as the
    // value stored in selectedIcon, so its length and order must match iconsNames after both
    // sorts.
    int[] icons = {
            R.drawable._aim, R.drawable._aliexpress, R.drawable._amazon, R.drawable._arto, R.drawable._ask, R.drawable._badoo, R.drawable._bebo, R.drawable._blinklist,
            R.drawable._blogger, R.drawable._box, R.drawable._buffer, R.drawable._buzzfeed, R.drawable._classmates, R.drawable._corank, R.drawable._dailyme,
            R.drawable._default_icon, R.drawable._designmoo, R.drawable._deviantart, R.drawable._discord, R.drawable._dribbble, R.drawable._dropbox, R.drawable._ebay, R.drawable._ebuddy,
            R.drawable._email, R.drawable._evernote, R.drawable._flickr, R.drawable._facebook, R.drawable._freshbump, R.drawable._funp, R.drawable._github,
            R.drawable._gmail, R.drawable._google, R.drawable._hotmail, R.drawable._hi5, R.drawable._instagram, R.drawable._instapaper, R.drawable._joomla,
            R.drawable._kik, R.drawable._kindle, R.drawable._lastfm, R.drawable._linkedin, R.drawable._linux, R.drawable._livejournal,
            R.drawable._mastercard, R.drawable._meetup, R.drawable._musically, R.drawable._myspace, R.drawable._netlog, R.drawable._outlook, R.drawable._paypal,
            R.drawable._periscope, R.drawable._picasa, R.drawable._pinterest, R.drawable._reddit, R.drawable._skydrive, R.drawable._scoopit,
            R.drawable._simcard, R.drawable._skype, R.drawable._skyscanner, R.drawable._slack, R.drawable._slashdot, R.drawable._society6, R.drawable._soundcloud,
            R.drawable._stackoverflow, R.drawable._snapchat, R.drawable._steam, R.drawable._stumbleupon, R.drawable._tinder, R.drawable._tumblr,
            R.drawable._twitter, R.drawable._ubuntu, R.drawable._viber, R.drawable._vimeo, R.drawable._vine, R.drawable._visa, R.drawable._vk, R.drawable._wakoopa,
            R.drawable._weheartit, R.drawable._whatsapp, R.drawable._wifi, R.drawable._windows, R.drawable._wordpress, R.drawable._yahoo, R.drawable._yelp, R.drawable._youtube
    };
    // Rebuilt on each opening of the icon dialog; every map holds the keys "optionName" and
    // "optionIcon" that the SimpleAdapter binds to the row's views.
    List<HashMap<String,String>> aList = new ArrayList<>();
    // Sorted case-insensitively in onCreate, so the names "GitHub" and "Gmail" keep that order
    // regardless of capitals, and each must land at the same index as its drawable in icons.
    String[] iconsNames = {
            "Aim", "Ali Express", "Amazon", "Arto", "Ask", "Badoo", "Bebo", "Blinklist", "Blogger", "Box", "Buffer", "Buzzfeed",
            "Classmates", "Corank", "Daily me", "Default", "Designmoo", "Devian Art", "Discord", "Dribbble", "Dropbox", "Ebay", "Ebuddy", "Email", "Evernote", "Flickr", "Facebook",
            "Freshbump", "Funp", "GitHub", "Gmail", "Google", "Hotmail", "Hi5", "Instagram", "Instapaper", "Joomla", "Kik", "Kindle", "LastFM", "LinkedIn",
            "Linux", "Live Journal", "MasterCard", "MeetUp", "Musical.ly", "MySpace", "Netlog", "Outlook", "Paypal", "Periscope", "Picasa", "Pinterent",
            "Reddit", "Skydrive", "Scoopit", "Sim", "Skype", "SkyScanner", "Slack",  "Slashdot", "Society6", "Soundcloud", "StackOverflow", "Snapchat", "Steam",
            "Stumbleupon", "Tinder", "Tumblr", "Twitter", "Ubuntu", "Viber", "Vimeo", "Vine", "Visa", "VK", "Wakoopa", "Weheartit", "WhatsApp", "Wifi",
            "Windows", "Wordpress", "Yahoo", "Yelp", "Youtube"
    };
    // Empty means no new icon; otherwise a drawable id in decimal from the list or an absolute
    // file path from an upload, the latter recognised elsewhere by the text "resIcon".
    String selectedIcon="";
    // True only between pressing Edit and a successful Save; the icon click handler returns at
    // once while it is false.
    boolean iconIsEnabled=false;
    // Set true by doInBackground only when an upload was written and is under the size limit;
    // onPostExecute reads it and resets it.
    boolean continueProcess=false;
    // Records that opening the icon dialog forced a landscape screen into portrait, so closing the
    // dialog can ask for landscape before releasing rotation.
    boolean orientationChanged=false;
    // cameraInstance is true from takePhoto1 until uploadImage clears it; ImageProcess uses it to
    // delete the temporary camera file and to leave progDialog alone.
    File cameraFile = null;
    Uri cameraUri = null;
    boolean cameraInstance=false;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manager);

        setTitle("View Account");

        // A fresh instance starts with both lock flags cleared before the first onResume reads
        // them.
        special_gone = false;
        locked_gone = false;

        final DatabaseStuff info = new DatabaseStuff(this);

        final EditText nameL = findViewById(R.id.name);
        final EditText pwL = findViewById(R.id.pw);
        final EditText infoL = findViewById(R.id.info);
        iconImg = findViewById(R.id.iconImg);
        iconTxt = findViewById(R.id.iconTxt);

        // Any exception while loading, such as fewer than two entries from getAccount or a stored
        // icon that is neither a "resIcon_" path nor an integer, closes the database and opens
        // MainMenu; the listeners below are still wired either way.
        try {
            info.open();
            // Index 0 holds the password and index 1 the extra info.
            ArrayList<String> account = info.getAccount(name);
            nameL.setText(""+ name);
            pwL.setText("" + account.get(0));
            infoL.setText("" + account.get(1));
            if(info.hasIcon(name)){

                // The label shows the stored value padded by one space on each side, which for an
                // uploaded icon is its whole file path.
                iconTxt.setText(" " + info.loadIcon(name) + " ");
                // Past 19 characters (a stored value longer than 17) the button's height becomes
                // WRAP_CONTENT so the text can wrap; a 10-digit drawable id gives 12 characters
                // and keeps the layout height.
                if(iconTxt.getText().toString().length() > 19){
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)iconTxt.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    iconTxt.setLayoutParams(params);
                }

                // The stored value is either a file path containing "resIcon_" or a drawable
                // resource id written as a decimal string.
                String fileNameOrResID = info.loadIcon(name);
                if(fileNameOrResID.contains("resIcon_")){
                    currentIcon = BitmapFactory.decodeFile(Uri.decode(fileNameOrResID));
                    // Clearing the background leaves only the icon image itself drawn in the view.
                    iconImg.setBackground(null);
                    iconImg.setImageBitmap(currentIcon);
                }
                else{
                    iconImg.setBackground(null);
                    // Integer.parseInt throws for any value that is neither form, which ends up in
                    // the catch below.
                    iconImg.setImageResource(Integer.parseInt(fileNameOrResID));
                }

            }
            // Taken after the fields are filled, so the snapshot matches what the user first sees;
            // restore relies on these values.
            currentName = name;
            currentPw = pwL.getText().toString();
            currentInfo = infoL.getText().toString();
            // Runs on every successful load, before the database is closed.
            info.setUsage(currentName);
            info.close();

        } catch (Exception e) {
            // The database is closed here too, since the failure may come after open succeeded.
            info.close();
            startActivity(new Intent(this, MainMenu.class));
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }

        final Button copy = findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                // Copies whatever the password field holds now, which in edit mode may differ from
                // the stored password.
                String text = pwL.getText().toString();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The password is passed as both the clip's label and its text.
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                }
                else{
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
                Toast.makeText(AccountManager.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });

        final Button restore = findViewById(R.id.restore);
        final Button save = findViewById(R.id.save);
        final Button edit = findViewById(R.id.edit);
        // Switches to edit mode: Edit and Copy are hidden, Restore and Save shown, the three
        // fields and the icon enabled with editable backgrounds; the save handler reverses each of
        // these steps.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setTitle("Edit Account");

                edit.setVisibility(View.GONE);
                restore.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                copy.setVisibility(View.GONE);
                nameL.setEnabled(true);
                pwL.setEnabled(true);
                infoL.setEnabled(true);
                iconIsEnabled=true;
                iconTxt.setEnabled(true);
                nameL.setBackgroundResource(R.drawable.edittext);
                pwL.setBackgroundResource(R.drawable.edittext);
                infoL.setBackgroundResource(R.drawable.edittext);
                iconTxt.setBackgroundResource(R.drawable.curve_button);

            }
        });

        restore.setFocusable(true);
        // Puts back only the text fields; selectedIcon and the icon already shown on screen are
        // left unchanged.
        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                nameL.setText("" + currentName);
                pwL.setText("" + currentPw);
                infoL.setText("" + currentInfo);

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Name and password must both be non-empty; the info field may be empty. Otherwise
                // the dialog below is shown and nothing is written.
                if (!nameL.getText().toString().equals("") && !pwL.getText().toString().equals("")) {

                    DatabaseStuff data = new DatabaseStuff(AccountManager.this);
                    data.open();
                    // The row is found by the old name. In the new name, single quotes are
                    // replaced with "/'" before it is stored.
                    // A pending choice is passed on and written only when the update is confirmed.
                    // Without one, an existing icon is copied from currentName to name when the two differ.
                    data.updateAccount(currentName, pwL.getText().toString(), infoL.getText().toString(), nameL.getText().toString().replaceAll("'", "/'"), selectedIcon);
                    if(selectedIcon.equals("")){
                        if(!name.equals(currentName)){
                            if(data.hasIcon(currentName)){
                                data.setIcon(name, data.loadIcon(currentName));
                            }
                        }
                    }
                    // On success the screen returns to view mode; Restore becomes INVISIBLE,
                    // keeping its space in the layout, while Save becomes GONE.
                    data.close();
                    setTitle("View Account");
                    edit.setVisibility(View.VISIBLE);
                    restore.setVisibility(View.INVISIBLE);
                    save.setVisibility(View.GONE);
                    copy.setVisibility(View.VISIBLE);
                    nameL.setEnabled(false);
                    pwL.setEnabled(false);
                    infoL.setEnabled(false);
                    iconIsEnabled=false;
                    iconTxt.setEnabled(false);
                    nameL.setBackgroundResource(R.drawable.edittext_disabled);
                    pwL.setBackgroundResource(R.drawable.edittext_disabled);
                    infoL.setBackgroundResource(R.drawable.edittext_disabled);
                    iconTxt.setBackgroundResource(R.drawable.curve_button_disabled);

                } else {
                    //Make java dialog
                    final Dialog d = new Dialog(AccountManager.this);
                    d.setCanceledOnTouchOutside(false);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    LinearLayout l1= d.findViewById(R.id.twoButtonsL);
                    l1.setVisibility(View.VISIBLE);
                    TextView msg= d.findViewById(R.id.msg);
                    msg.setText("Fields 'Name' and 'Password' can't be empty!");
                    Button b1= d.findViewById(R.id.yes);
                    b1.setVisibility(View.GONE);
                    Button b2= d.findViewById(R.id.no);
                    b2.setText(" Try Again ");
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                        }
                    });
                    d.show();
                }
            }
        });

        // Deletes by the name field's current text, which in edit mode may differ from the name
        // the screen was opened with.
        Button delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!nameL.getText().toString().equals("")) {

                    DatabaseStuff data = new DatabaseStuff(AccountManager.this);
                    // Set on this instance before open is called.
                    data.comingFromMainMenu=false;
                    data.open();
                    data.deleteAccount(nameL.getText().toString());
                    data.close();

                } else {
                    //Make java dialog
                    final Dialog d = new Dialog(AccountManager.this);
                    d.setCanceledOnTouchOutside(false);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    LinearLayout l1= d.findViewById(R.id.twoButtonsL);
                    l1.setVisibility(View.VISIBLE);
                    TextView msg= d.findViewById(R.id.msg);
                    msg.setText("Field 'Name' is empty!");
                    Button b1= d.findViewById(R.id.yes);
                    b1.setVisibility(View.GONE);
                    Button b2= d.findViewById(R.id.no);
                    b2.setText(" Try Again ");
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                        }
                    });
                    d.show();
                }
            }
        });

        // Both arrays are sorted once per onCreate, before any icon dialog turns them into rows,
        // so each row index refers to the sorted order.
        Arrays.sort(icons);
        Arrays.sort(iconsNames, String.CASE_INSENSITIVE_ORDER);

        iconImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Outside edit mode, clicks on the icon, or forwarded from the label, do nothing.
                if(!iconIsEnabled)
                    return;

                final Dialog iconsDialog = new Dialog(AccountManager.this);
                iconsDialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be dismissed by back or by touching outside, so only OK and
                // Cancel close it, and both of them release the orientation lock.
                iconsDialog.setCancelable(false);
                iconsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Rotation is frozen while the dialog is open: landscape is forced to portrait and
                // recorded in orientationChanged, and any other orientation stops following the
                // sensor.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientationChanged = true;
                }
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                iconsDialog.setContentView(R.layout.custom_dialog);
                LinearLayout l2= iconsDialog.findViewById(R.id.iconsL);
                l2.setVisibility(View.VISIBLE);
                iconsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

                TextView msg= iconsDialog.findViewById(R.id.msg);
                msg.setTextColor(Color.WHITE);
                msg.setText("Set icon for this account:");

                // Cleared first so reopening the dialog does not append a second copy of every
                // row.
                aList.clear();
                for(int i=0; i<icons.length; i++){

                    HashMap<String,String> temp = new HashMap<>();
                    temp.put("optionName", iconsNames[i]);
                    // The id goes in as a string, which SimpleAdapter binds to the row's ImageView
                    // as a resource id.
                    temp.put("optionIcon", Integer.toString(icons[i]));
                    aList.add(temp);

                }

                String[] from = new String[]{"optionIcon", "optionName"};
                int[] to = new int[]{R.id.optionIcon, R.id.optionName};
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.icon_list_item, from, to);
                ListView iconsList= iconsDialog.findViewById(R.id.iconList);
                iconsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                iconsList.setAdapter(adapter);
                iconsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap stores the choice immediately; OK only puts it on screen, and
                        // Cancel clears it unless it holds an uploaded path.
                        selectedIcon = icons[position] + "";
                    }
                });

                Button upload = iconsDialog.findViewById(R.id.upload);
                upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a grant, uploadImage closes this dialog and opens the chooser; on a
                        // denial it shows an explanation instead.
                        checkReadPermission();
                    }
                });

                Button take = iconsDialog.findViewById(R.id.take);
                take.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Closes the icon dialog through dHelp and shows a notice in its place;
                        // this button does not start the camera chain.
                        dHelp.cancel();
                        final Dialog d = new Dialog(AccountManager.this);
                        d.setCanceledOnTouchOutside(false);
                        d.setCancelable(false);

                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.custom_dialog);
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        LinearLayout l1= d.findViewById(R.id.twoButtonsL);
                        l1.setVisibility(View.VISIBLE);
                        Button b1= d.findViewById(R.id.yes);
                        b1.setVisibility(View.GONE);
                        TextView msg= d.findViewById(R.id.msg);
                        msg.setText("Due to GDPR laws, this feature will be available when the needed legal procedures are completed!");
                        Button b2= d.findViewById(R.id.no);
                        b2.setText(" Close ");
                        b2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.cancel();

                                // Starts a new instance of this screen; the static name still
                                // holds the account, so it loads the same row.
                                Intent intent = new Intent(AccountManager.this, AccountManager.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                            }
                        });
                        d.show();
                    }
                });

                Button ok = iconsDialog.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With nothing selected from the list, OK leaves the label and the image as
                        // they were; an uploaded picture (a path with "resIcon") is already shown.
                        if(!selectedIcon.equals("") && !selectedIcon.contains("resIcon")) {
                            iconTxt.setText(" " + selectedIcon + " ");

                            if (iconTxt.getText().toString().length() > 19) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconTxt.getLayoutParams();
                                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                iconTxt.setLayoutParams(params);
                            }

                            iconImg.setBackground(null);
                            iconImg.setImageResource(Integer.parseInt(selectedIcon));
                        }

                        // Landscape is requested first when the dialog forced portrait, then
                        // SENSOR hands rotation back to the device.
                        if(orientationChanged) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            orientationChanged=false;
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        iconsDialog.cancel();
                    }
                });

                Button cancel = iconsDialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An uploaded icon is already written to disk and shown on screen, so
                        // Cancel keeps its path for the next save; a list pick is dropped.
                        if(!selectedIcon.contains("resIcon"))
                            selectedIcon = "";

                        if(orientationChanged) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            orientationChanged=false;
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        iconsDialog.cancel();
                    }
                });

                // Saved before show so uploadImage and the take handler can close this dialog
                // later.
                dHelp = iconsDialog;
                iconsDialog.show();
            }
        });

        iconTxt.setOnClickListener(//same action as clicking on icon
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs the icon's own listener, including its edit-mode check.
                    iconImg.performClick();
                }
            });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored. The gallery path reads the content URI from the
        // returned Intent, while the camera path uses cameraUri from takePhoto2, since an
        // EXTRA_OUTPUT capture writes to that URI.
        if(resultCode==RESULT_OK) {

            if (requestCode ==SELECT_PICTURE) {

                //Load image from gallery
                Uri chosenImageUri = data.getData();
                new ImageProcess().execute(chosenImageUri);
            }
            else if (requestCode == REQUEST_IMAGE_CAPTURE) {

                //taken by camera
                new ImageProcess().execute(cameraUri);

            }

        }
    }

    // When permission is already held, uploadImage runs directly; otherwise the request's result
    // arrives in onRequestPermissionsResult, which calls uploadImage whatever the answer.
    void checkReadPermission(){

        if(ContextCompat.checkSelfPermission(AccountManager.this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(AccountManager.this,
                    new String[]{READ_EXTERNAL_STORAGE}, READ_PERMISSION);
        }
        else {
            hasReadPermission=true;
            uploadImage();
        }

    }

    // Begins the camera chain: write permission leads to takePhoto1, which checks camera
    // permission and then runs takePhoto2.
    void checkWritePermission(){

        if(ContextCompat.checkSelfPermission(AccountManager.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(AccountManager.this,
                    new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION);
        }
        else {
            hasWritePermission=true;
            takePhoto1();
        }

    }

    void checkCameraPermission(){

        if(ContextCompat.checkSelfPermission(AccountManager.this, CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(AccountManager.this,
                    new String[]{CAMERA}, CAMERA_PERMISSION);
        }
        else {
            hasCameraPermission=true;
            takePhoto2();
        }

    }

    // Each case records the answer and then calls the next step anyway, so a denial reaches that
    // step's explanation dialog; an empty grantResults counts as a denial.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case READ_PERMISSION:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    hasReadPermission=true;
                }
                else {
                    hasReadPermission=false;
                }
                uploadImage();
            }break;

            case WRITE_PERMISSION:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    hasWritePermission=true;
                }
                else {
                    hasWritePermission=false;
                }
                takePhoto1();
            }break;

            case CAMERA_PERMISSION:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    hasCameraPermission=true;
                }
                else {
                    hasCameraPermission=false;
                }
                takePhoto2();
            }
        }

    }

    @SuppressLint("InflateParams")
    void uploadImage(){

        // With permission, the chooser opens; without it, a notice explains that READ permission
        // is needed and nothing else happens.
        if (hasReadPermission) {

            // The picker dialog is closed before the chooser opens, and rotation is released.
            if(orientationChanged) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationChanged=false;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            dHelp.cancel();

            // Cleared so ImageProcess does not delete the camera file when handling a gallery
            // image.
            cameraInstance=false;
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Image"), SELECT_PICTURE); //open gallery to select image
        }
        else{
            final Dialog d = new Dialog(AccountManager.this);
            d.setCanceledOnTouchOutside(false);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout l1= d.findViewById(R.id.twoButtonsL);
            l1.setVisibility(View.VISIBLE);
            Button b1= d.findViewById(R.id.yes);
            b1.setVisibility(View.GONE);
            TextView msg= d.findViewById(R.id.msg);
            msg.setText("You cannot use this function until you give READ permission");
            Button b2= d.findViewById(R.id.no);
            b2.setText(" OK ");
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }

    }

    // Prepares the capture target in the app's own files folder before checking camera permission;
    // takePhoto2 needs cameraFile set here first.
    void takePhoto1(){

        if(hasWritePermission) {
            File tempDirectory = new File(getFilesDir(), "temp");
            if (!tempDirectory.exists()) {
                tempDirectory.mkdir();
            }
            // The fixed name means each capture overwrites the previous one; ImageProcess deletes
            // it after reading.
            cameraFile = new File(tempDirectory, "picture.jpg"); //only one temp image
            cameraInstance=true;

            checkCameraPermission();
        }
        else{
            final Dialog d = new Dialog(AccountManager.this);
            d.setCanceledOnTouchOutside(false);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout l1= d.findViewById(R.id.twoButtonsL);
            l1.setVisibility(View.VISIBLE);
            Button b1= d.findViewById(R.id.yes);
            b1.setVisibility(View.GONE);
            TextView msg= d.findViewById(R.id.msg);
            msg.setText("You cannot use this function until you give WRITE permission");
            Button b2= d.findViewById(R.id.no);
            b2.setText(" OK ");
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }

    }

    void takePhoto2(){

        if(hasCameraPermission) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority string must match the FileProvider declared for the app, otherwise
            // getUriForFile throws.
            cameraUri = FileProvider.getUriForFile(this, "com.vellarel.panos.passwords.provider", cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); //temp image to save
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE); //open camera to take photo
        }
        else{
            final Dialog d = new Dialog(AccountManager.this);
            d.setCanceledOnTouchOutside(false);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout l1= d.findViewById(R.id.twoButtonsL);
            l1.setVisibility(View.VISIBLE);
            Button b1= d.findViewById(R.id.yes);
            b1.setVisibility(View.GONE);
            TextView msg= d.findViewById(R.id.msg);
            msg.setText("You cannot use this function until you give CAMERA permission");
            Button b2= d.findViewById(R.id.no);
            b2.setText(" OK ");
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }

    }

    // Back always opens MainMenu with a slide animation and finishes this screen, instead of
    // returning to whatever started it.
    @Override
    public void onBackPressed(){
        startActivity(new Intent(AccountManager.this, MainMenu.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();
        PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isScreenOn()) {
            DatabaseStuff data = new DatabaseStuff(this);
            data.open();
            String locked = data.loadLockOption();
            if (locked.equals("true")) locked_gone = true;
            data.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!special_gone) {
            if (locked_gone) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    startActivity(new Intent(AccountManager.this, LockScreen.class));
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                else {
                    startActivity(new Intent(AccountManager.this, LockScreenLandscape.class));
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                finish();
            } else {
                locked_gone = false;
            }
        }
        else {
            special_gone = false;
        }
    }

    // Reads, crops and saves an uploaded image off the UI thread; it returns nothing and passes
    // its result through _file, _icon and continueProcess, which onPostExecute reads on the UI
    // thread.
    class ImageProcess extends AsyncTask<Uri, Void, Void>{

        @Override
        protected Void doInBackground(Uri... uri) {
            try {
                // Loads the full image from the gallery or camera URI before any cropping.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri[0]);
                if(cameraInstance) {
                    // The temporary capture is removed once read, so it never stays in the temp
                    // folder.
                    cameraFile.delete();
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // The cropped bitmap, not the original, is both written to disk and shown on
                // screen.
                Bitmap temp = Rounder.getCroppedBitmap(bitmap, 200);
                // Encoded as JPEG at the top quality setting into memory first, so the file is
                // written in one go below.
                temp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // first free name: resIcon_-1, resIcon_0, resIcon_1, ...
                File tempFile = null;
                boolean existsFile = true;
                // Probing stops at the first missing name; if resIcon_-1.jpeg and resIcon_0.jpeg
                // exist, the loop ends with tempFile pointing at resIcon_1.jpeg.
                for (int i = -1; existsFile; i++) {
                    File iconsDirectory2 = new File(getFilesDir(), "icons");
                    if (!iconsDirectory2.exists()) {
                        iconsDirectory2.mkdir();
                    }
                    tempFile = new File(iconsDirectory2, "resIcon_"+ i +".jpeg");
                    existsFile = tempFile.exists();
                }
                tempFile.createNewFile();
                FileOutputStream fos=new FileOutputStream(tempFile);
                fos.write(bytes.toByteArray());
                fos.close();

                // The saved icon is marked read-only once written.
                tempFile.setReadOnly();

                // Integer division rounds down to whole mebibytes: 1,500,000 bytes gives 1 and is
                // kept, while 2,097,152 bytes gives 2 and is rejected, so anything under 2 MiB
                // passes.
                long size = tempFile.length() / 1024 / 1024; //MB
                if(size < 2) {
                    _file = tempFile;
                    _icon = temp;
                    continueProcess=true;
                }
                else{//image too big
                    // Deleting the oversized file frees its name for the next probe.
                    tempFile.delete();

                    // The notice touches views, so the whole dialog is built inside a Runnable run
                    // on the UI thread.
                    runOnUiThread(new Runnable() { @Override public void run() { //a dialog is made on the UI thread
                    final Dialog d=new Dialog(AccountManager.this);
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    final LinearLayout l1= d.findViewById(R.id.twoButtonsL);
                    // Already on the UI thread here, so each of these posts runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            l1.setVisibility(View.VISIBLE);
                        }
                    });

                    final Button b1= d.findViewById(R.id.yes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            b1.setVisibility(View.GONE);
                        }
                    });

                    final TextView msg= d.findViewById(R.id.msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msg.setText("Very large image for icon. The icons should be less than 2MB. Try again.");
                        }
                    });

                    final Button b2= d.findViewById(R.id.no);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            b2.setText(" Close ");
                            b2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.cancel();
                                    // Close starts a fresh instance of this screen, which reloads
                                    // the same account from the static name.
                                    Intent intent = new Intent(AccountManager.this, AccountManager.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                }
                            });

                        }
                    });

                    d.show();
                    }});
                }



            } catch (FileNotFoundException e) {
                // Nothing here sets continueProcess, so onPostExecute makes no change from this
                // run. progDialog is cancelled only on the gallery path, if it was made.
                e.printStackTrace();
                // The file-not-found and other I/O failure branches are handled in the same way.
                if(!cameraInstance && progDialog != null) {
                    progDialog.cancel();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                if(!cameraInstance && progDialog != null) {
                    progDialog.cancel();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after doInBackground. The stored path contains "resIcon", so
            // the OK and Cancel handlers treat it as an upload, and the label shows only the file
            // name; for example " resIcon_-1.jpeg " is 17 characters and keeps the fixed height.
            if(continueProcess) {
                continueProcess=false; //a later failed upload shows nothing
                selectedIcon = _file.getAbsolutePath();
                iconTxt.setText(" " + _file.getName() + " ");
                if (iconTxt.getText().toString().length() > 19) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconTxt.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    iconTxt.setLayoutParams(params);
                }
                iconImg.setBackground(null);
                iconImg.setImageBitmap(_icon);
            }
        }
    }

}
