/*
 * Main screen of the password store: it lists stored accounts with their icons from DatabaseStuff,
 * filters them as the search field changes, and opens AccountManager, Add and the other screens. A
 * side drawer offers import, export, a password generator, settings, a store rating link and
 * version info. Import and export first pass a runtime storage permission check, then open a file
 * or folder picker. onActivityResult then reads or writes a numbered plain-text format, restarts
 * this screen, and leaves outcome codes in static fields that checkForDialogs turns into a message
 * in the new instance's onCreate. onPause and onResume together send the user to a lock screen
 * after the screen turns off while the stored lock option is on.
 */
package com.vellarel.panos.passwords;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class MainMenu extends AppCompatActivity {

    /**
     * The drawer and its toggle are created in onCreate and used later by onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected, so those callbacks rely on onCreate having
     * already run.
     */
    DrawerLayout navDrawer;
    ActionBarDrawerToggle navToggle;
    String navActivityTitle;
    ArrayAdapter<String> navAdapter;
    Button add, actions;

    /**
     * locked_gone is set by onPause when the screen goes off with the lock option on, and makes
     * onResume open the lock screen. special_gone is set before leaving for the rating page so
     * that the next onResume skips the lock check once; it is tested before locked_gone.
     */
    boolean locked_gone, special_gone;

    /**
     * Spinner shown while onActivityResult does its file work; every branch of that method cancels
     * it.
     */
    ACProgressFlower progDialog;

    /**
     * Rows for CustomAdapter, one map per account with the keys txt (the account name) and img (an
     * image URI). The rows are built in the same order as the name list, so a clicked position
     * indexes both.
     */
    ArrayList<HashMap<String, String>> data = new ArrayList<>();

    /**
     * Account names in list order, replaced wholesale by each search.
     */
    ArrayList<String> acc = new ArrayList<String>();
    int acc_pos;

    /**
     * navOptions and navIcons are parallel arrays. The loop in onCreate reads exactly six entries
     * from each, and the drawer click handler maps positions 0 to 5 to this order, so reordering
     * or resizing either array means changing both of those places.
     */
    String[] navOptions = {"Import", "Export", "Password Generator", "Settings", "Rate", "About"};
    List<HashMap<String,String>> bList = new ArrayList<HashMap<String,String>>();
    int[] navIcons = {R.drawable.importb, R.drawable.export, R.drawable.generate, R.drawable.settings, R.drawable.rate, R.drawable.about};
    /**
     * Outcome of the last import, read and reset to -1 by checkForDialogs: 0 imported, 1 the
     * picked file does not end in .txt, 2 reading failed. It is static so it survives the restart
     * that onActivityResult starts before doing the work.
     */
    static int cameFromPickerWithWrongFile = -1;
    /**
     * Outcome of the last full export for checkForDialogs: 1 passwords.txt was written, 0 writing
     * failed, -1 nothing to report.
     */
    static int passwordsSaved = -1;

    /**
     * Either "file" (import) or "folder" (export), set just before a picker is launched.
     * onActivityResult branches on it to know which job the returned URI belongs to.
     */
    static String choose;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; the
     * two values only need to differ.
     */
    private static final int READ_PERMISSION = 1215;
    private static final int WRITE_PERMISSION = 1216;

    /**
     * Request code for both pickers. onActivityResult branches on choose rather than on this code.
     */
    private static final int ChosenCode = 1234;

    /**
     * Set from the grant result and read by importAccounts and exportAccounts to choose between
     * the picker and the "permission needed" dialog.
     */
    boolean hasReadPermission, hasWritePermission; //used for import/export features

    /**
     * Scroll position carried across screens: saveItemPosition stores it before an account is
     * opened, and the next onCreate restores it and sets it back to 0. Because 0 is also the
     * default top position, 0 means nothing to restore.
     */
    public static int firstVisibleItemPos;


    /**
     * Builds the account list, the navigation drawer, the drawer toggle and the search listener.
     * checkForDialogs runs right after setContentView so that messages left by the previous
     * instance's onActivityResult appear on this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // Both lock-related flags start false for every new instance, so a restart never inherits
        // a pending lock.
        special_gone = false;
        locked_gone = false;

        checkForDialogs();

        // The database is opened only around each query and closed again; the same object is
        // reopened below for the icon pass.
        DatabaseStuff db = new DatabaseStuff(this);
        db.open();
        final ArrayList<String> accounts = db.getAllAccounts();
        db.close();

        acc = accounts;

        // Shows the count of all stored accounts, e.g. three accounts give "Your entries (3)";
        // searching does not change this title.
        setTitle("Your entries (" + accounts.size() + ")");

        // With an empty database no adapter or click listener is set, so the list stays empty
        // until a search rebuilds it.
        if (accounts.size() > 0) {
            HashMap<String,String> item;
            db.open();
            for (int i = 0; i < accounts.size(); i++) { //load icons
                if (db.hasIcon(accounts.get(i))) {
                    item = new HashMap<>();
                    item.put("txt", accounts.get(i));
                    String imgPath = db.loadIcon(accounts.get(i));
                    if (imgPath.contains("resIcon_"))
                        item.put("img", "file:///" + Uri.decode(imgPath));
                    else
                        item.put("img", "drawable://" + imgPath);
                    data.add(item);
                } else {
                    item = new HashMap<>();
                    item.put("txt", accounts.get(i));
                    // Accounts without a stored icon show default_icon.
                    item.put("img", "drawable://" + R.drawable.default_icon);
                    data.add(item);
                }
            }
            db.close();
            final CustomAdapter adapter = new CustomAdapter(this, data);

            final ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setAdapter(adapter);

            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.mine_dark_gray)));
            listView.setDividerHeight(1);

            // Returning from an account screen reopens the list at the row that was on top when
            // the user left.
            if (firstVisibleItemPos != 0) {
                listView.setSelection(firstVisibleItemPos);
                firstVisibleItemPos = 0;
            }

            // Position indexes accounts directly, because data was filled in the same order.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    final String name = accounts.get(position);
                    try {
                        Intent intent = new Intent(MainMenu.this, AccountManager.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        // Setting the static name after startActivity still reaches
                        // AccountManager, since the new activity is created only after this
                        // handler returns on the main thread.
                        AccountManager.name = name;
                        saveItemPosition(listView.getFirstVisiblePosition()); //save position for back navigation
                    } catch (Exception e) {
                    }
                }
            });
        }

        // The add button opens the Add screen with the same slide animation as the other forward
        // navigations.
        add = (Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainMenu.this, Add.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        navDrawer = (DrawerLayout) findViewById(R.id.drawerL);
        final ListView navList = (ListView) findViewById(R.id.navList);

        HashMap<String,String> hm;

        // Builds one map per drawer entry for SimpleAdapter.
        for (int i = 0; i < 6; i++) {
            hm = new HashMap<>();
            hm.put("optionName", navOptions[i]);
            // The resource id is stored as a string because the adapter's maps hold strings;
            // SimpleAdapter parses a numeric string back into an image resource when it binds an
            // ImageView.
            hm.put("optionIcon", Integer.toString(navIcons[i]));
            bList.add(hm);
        }

        String[] from = {"optionIcon","optionName"};
        int[] to = {R.id.optionIcon, R.id.optionName};

        // from and to pair up in order: optionIcon goes to the icon view and optionName to the
        // label.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), bList, R.layout.navigator_list_item, from, to);
        navList.setAdapter(simpleAdapter);

        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Import goes through the permission check, which ends in importAccounts either
                // directly or from onRequestPermissionsResult.
                if (position == 0) { //import
                    checkReadPermission();
                } else if (position == 1) { //export
                    // Export asks for confirmation first. Touching outside does not close this
                    // dialog; Continue closes it and starts the write-permission check.
                    final Dialog d = new Dialog(MainMenu.this);
                    d.setCanceledOnTouchOutside(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    LinearLayout ll = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                    ll.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) d.findViewById(R.id.msg);
                    tv.setText("Export data");
                    Button continueDialog = (Button) d.findViewById(R.id.yes);
                    continueDialog.setText(" Continue ");
                    continueDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                            checkWritePermission();
                        }
                    });
                    Button cancelDialog = (Button) d.findViewById(R.id.no);
                    cancelDialog.setText(" Cancel ");
                    cancelDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                        }
                    });
                    d.show();
                } else if (position == 2) { //password generator
                    Intent intent = new Intent(MainMenu.this, PasswordGenerator.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else if (position == 3) { //settings
                    Intent intent = new Intent(MainMenu.this, Settings.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else if (position == 4) { //rate
                    // Opens the app's store page with ACTION_VIEW. special_gone makes the onResume
                    // on return skip the lock check once.
                    Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.vellarel.panos.passwords"));
                    startActivity(intent2);
                    special_gone = true;
                } else if (position == 5) { //about
                    // The About dialog shows the versionName of this app's own package; touching
                    // outside closes it.
                    final Dialog d = new Dialog(MainMenu.this);
                    d.setCanceledOnTouchOutside(true);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    PackageManager manager = getPackageManager();
                    PackageInfo info = null;

                    try {
                        info = manager.getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String version = info.versionName;

                    TextView tv = (TextView) d.findViewById(R.id.msg);
                    tv.setText("version " + version);
                    d.show();
                }
            }
        });

        final ActionBar actionBar = getSupportActionBar();

        // While the drawer is open the action bar reads "Options"; on close it goes back to the
        // activity title, which includes the entry count.
        navToggle = new ActionBarDrawerToggle(this, navDrawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                actionBar.setTitle(getTitle());
            }
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                actionBar.setTitle("Options");
                // Raising the drawer list and relayouting keeps it drawn above the main content
                // while open.
                navList.bringToFront();
                navDrawer.requestLayout();
            }
        };
        navDrawer.addDrawerListener(navToggle);

        // Shows the home affordance that the toggle draws as the drawer indicator and handles in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        final EditText searchField = (EditText) findViewById(R.id.searchField);
        // Each text change rebuilds the whole list from a fresh database search; the other two
        // callbacks do nothing.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                final ListView listView;

                // The old rows and names are cleared before refilling, and acc is then pointed at
                // the new result list.
                data.clear();
                acc.clear();
                acc_pos = 0;

                DatabaseStuff db = new DatabaseStuff(MainMenu.this);
                db.open();
                // The search text is upper-cased before the query, e.g. typing "gm" passes "GM".
                final ArrayList<String> list = db.search(text.toString().toUpperCase());
                db.close();

                acc = list;

                HashMap<String,String> item;
                db.open();
                for (int j = 0; j < list.size(); j++) { //load icons
                    if (db.hasIcon(list.get(j))) {
                        item = new HashMap<>();
                        item.put("txt", list.get(j));
                        String imgPath = db.loadIcon(list.get(j));
                        if (imgPath.contains("resIcon_"))
                            item.put("img", "file:///" + Uri.decode(imgPath));
                        else
                            item.put("img", "drawable://" + imgPath);
                        data.add(item);
                    } else {
                        item = new HashMap<>();
                        item.put("txt", list.get(j));
                        item.put("img", "drawable://" + R.drawable.default_icon);
                        data.add(item);
                    }
                }
                db.close();
                // A new adapter is created on each keystroke rather than the old one being
                // updated.
                final CustomAdapter adapter = new CustomAdapter(MainMenu.this, data);

                listView = (ListView) findViewById(android.R.id.list);
                listView.setAdapter(adapter);

                // Search results use the gray divider, while the unfiltered list from onCreate
                // uses mine_dark_gray.
                listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
                listView.setDividerHeight(1);

                // Clicks here index list, the search result, so positions follow the filtered
                // order rather than the full account list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        final String name = list.get(position);

                        try {
                            Intent intent = new Intent(MainMenu.this, AccountManager.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                            AccountManager.name = name;
                            saveItemPosition(listView.getFirstVisiblePosition()); //save position for back navigation
                        } catch (Exception e) {
                        }
                    }
                });

                // The long-press menu is attached only in this listener, so it exists only once
                // the search text has changed at least once. Returning true consumes the long
                // press, so no click follows it.
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        // Context dialog titled with the account name, offering view/edit, export
                        // of this one account, and delete.
                        final Dialog d;
                        d = new Dialog(MainMenu.this);
                        d.setCanceledOnTouchOutside(true);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.custom_context_menu);
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                        final String name = list.get(position);
                        TextView title = (TextView) d.findViewById(R.id.title);
                        title.setText("" + name);

                        Button viewEdit = (Button) d.findViewById(R.id.view_edit);
                        viewEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainMenu.this, AccountManager.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                AccountManager.name = name;
                                saveItemPosition(listView.getFirstVisiblePosition()); //save position for back navigation
                            }
                        });

                        Button export = (Button) d.findViewById(R.id.export);
                        export.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog d2 = new Dialog(MainMenu.this);
                                d2.setCanceledOnTouchOutside(false);
                                d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                d2.setContentView(R.layout.custom_dialog);
                                d2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                LinearLayout ll = (LinearLayout) d2.findViewById(R.id.twoButtonsL);
                                ll.setVisibility(View.VISIBLE);
                                TextView tv = (TextView) d2.findViewById(R.id.msg);
                                tv.setText("Export this account in your device");
                                Button continueDialog = (Button) d2.findViewById(R.id.yes);
                                continueDialog.setText(" Continue ");
                                continueDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        d2.cancel();
                                        try {
                                            // getAllData fills the namesL, passwordsL and infoL
                                            // lists and the size field on this object. They are
                                            // read after close, and index j of each list describes
                                            // the same account.
                                            DatabaseStuff db = new DatabaseStuff(MainMenu.this);
                                            db.open();
                                            db.getAllData();
                                            db.close();

                                            ArrayList<String> namesL = db.namesL;
                                            ArrayList<String> passwordsL = db.passwordsL;
                                            ArrayList<String> infoL = db.infoL;
                                            int size = db.size;

                                            // Writes to the external storage root as the account
                                            // name plus .txt, replacing any older file (append is
                                            // false); e.g. account "Mail" gives Mail.txt.
                                            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                            File file = new File(folderPath, name + ".txt");
                                            boolean append = false;
                                            FileWriter filewriter = new FileWriter(file, append);
                                            BufferedWriter bw = new BufferedWriter(filewriter);
                                            // Only the first row whose name equals the chosen name
                                            // exactly is written, as three labelled lines. If no
                                            // name matches, the file is left empty. None of these
                                            // fixed lines has the numbered shape that the import
                                            // parser looks for.
                                            for (int j = 0; j < size; j++) {
                                                if (namesL.get(j).toString().equals(name)) {
                                                    bw.write("account name: " + namesL.get(j) + "\npassword: " + passwordsL.get(j) + "\ninfo: " + infoL.get(j));
                                                    break;
                                                }
                                            }
                                            bw.close();

                                            // The success dialog shows only a Close button.
                                            final Dialog d3 = new Dialog(MainMenu.this);
                                            d3.setCanceledOnTouchOutside(false);
                                            d3.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            d3.setContentView(R.layout.custom_dialog);
                                            d3.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            LinearLayout ll = (LinearLayout) d3.findViewById(R.id.twoButtonsL);
                                            ll.setVisibility(View.VISIBLE);
                                            Button continueDialog = (Button) d3.findViewById(R.id.yes);
                                            continueDialog.setVisibility(View.GONE);
                                            TextView tv = (TextView) d3.findViewById(R.id.msg);
                                            tv.setText("A text file ('" + name + ".txt') created in your device storage!");
                                            Button cancelDialog = (Button) d3.findViewById(R.id.no);
                                            cancelDialog.setText(" Close ");
                                            cancelDialog.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    d3.cancel();
                                                }
                                            });
                                            d3.show();
                                            // The lists and size filled by getAllData are emptied
                                            // again after use.
                                            db.namesL.clear();
                                            db.passwordsL.clear();
                                            db.infoL.clear();
                                            db.size = 0;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(MainMenu.this, "File failed to create", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                Button cancelDialog = (Button) d2.findViewById(R.id.no);
                                cancelDialog.setText(" Cancel ");
                                cancelDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        d2.cancel();
                                    }
                                });
                                d2.show();
                            }
                        });

                        Button delete = (Button) d.findViewById(R.id.delete);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // comingFromMainMenu is set before open. The list is not rebuilt
                                // here and the context dialog is left open.
                                DatabaseStuff db = new DatabaseStuff(MainMenu.this);
                                db.comingFromMainMenu = true;
                                db.open();
                                db.deleteAccount(name);
                                db.close();
                            }
                        });

                        d.show();

                        return true;
                    }
                });
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Runs for any picker result, including cancel. It first starts a fresh MainMenu and finishes
     * this one, then does the import or export synchronously on the main thread under the spinner.
     * The flags it sets are shown by the new instance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ImageLoader.getInstance().isInited()) // set up only once the list has shown an account
            ImageLoader.getInstance().destroy();
        // The replacement activity is created only after this method returns, so the static flags
        // set below are already in place when its onCreate calls checkForDialogs.
        startActivity(new Intent(this, MainMenu.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish(); //the new main screen takes this one's place

        progDialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .fadeColor(getResources().getColor(R.color.mine_blue)).build();
        progDialog.show();
        // A cancelled picker only dismisses the spinner; no flag is set, so the new screen shows
        // no message.
        if (resultCode == Activity.RESULT_OK) {
            if (choose.equals("file")) {
                String filePath2;
                // Utils.getFileForUri turns the picker's URI into a File.
                File fileFile = Utils.getFileForUri(data.getData());
                filePath2 = fileFile.getAbsolutePath();
                if (filePath2 != null) {
                    File file2 = new File(filePath2);
                    // Only names ending in .txt are read; anything else sets flag 1. A .txt path
                    // that does not exist sets no flag.
                    if (file2.getName().endsWith(".txt")) {
                        if (file2.exists()) {
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(file2));
                                String line = "";
                                line = br.readLine(); //read first line
                                entries:
                                while (line != null) {
                                    if (line.matches("[0-9]+\\.")) { //find the start of an entry: a line that is only its number and a dot ('1.', '12.', '123.')
                                        // For the block 1., mail, ------, pw1, ------, note,
                                        // -.-.-.-.-.-.-.- written by the export below: username
                                        // becomes mail and the loop stops at the first ------,
                                        // password becomes pw1, notes becomes note, and
                                        // addAccount(mail, pw1, note) runs.
                                        String username = br.readLine();
                                        String scroll = br.readLine();
                                        // Extra lines before the ------ marker are joined to the
                                        // name with single spaces, e.g. the lines my and mail give
                                        // "my mail".
                                        while (!scroll.equals("------") && !scroll.equals("------")) {
                                            username += " " + scroll;
                                            scroll = br.readLine();
                                        }
                                        String password = br.readLine();
                                        scroll = br.readLine();
                                        // The password is joined the same way, so a line break
                                        // inside a password comes back as a space.
                                        while (!scroll.equals("------") && !scroll.equals("------")) {
                                            password += " " + scroll;
                                            scroll = br.readLine();
                                        }
                                        // If the notes line is empty, the separator after it is
                                        // not consumed here; the outer loop reads it next and
                                        // skips it because it is not an entry number. Non-empty
                                        // notes keep their line breaks up to the separator.
                                        String notes = br.readLine();
                                        if (notes.length() > 0) {
                                            scroll = br.readLine();
                                            while (!scroll.equals("-.-.-.-.-.-.-.-")) {
                                                if (!scroll.equals("-.-.-.-.-.-.-.-"))
                                                    if (scroll.matches("[0-9]+\\.")) {
                                                        //a new entry starts before the separator; continue with it without saving this one
                                                        line = scroll;
                                                        continue entries;
                                                    } else
                                                        notes += "\n" + scroll;
                                                scroll = br.readLine();
                                            }
                                        }
                                        // Each entry is saved with its own open and close, so
                                        // entries read before a later failure stay saved.
                                        DatabaseStuff db = new DatabaseStuff(this);
                                        db.open();
                                        db.addAccount(username, password, notes);
                                        db.close();
                                    }
                                    // Lines outside an entry, such as separators, are read and
                                    // ignored.
                                    line = br.readLine();
                                }
                                br.close();
                                // Flag 0 is set only after the whole file has been read without an
                                // exception.
                                MainMenu.cameFromPickerWithWrongFile = 0;
                            } catch (IOException | NullPointerException e) { //also a file that ends inside an entry
                                // Flag 2 is set even though the entries added before the exception
                                // remain in the database.
                                MainMenu.cameFromPickerWithWrongFile = 2;
                            }
                            progDialog.cancel();
                        } else
                            progDialog.cancel();
                    } else {
                        progDialog.cancel();
                        MainMenu.cameFromPickerWithWrongFile = 1;
                    }
                } else {
                    progDialog.cancel();
                }
            } else if (choose.equals("folder")) {
                try {
                    Uri uri = data.getData();
                    // An empty directory string stands for the external storage root.
                    String directory = "";
                    if (uri.toString().equals("file:///storage/emulated/0")) //write the file in the root of the storage
                        directory = "";
                    else {
                        File folder = Utils.getFileForUri(uri);
                        directory = folder.getAbsolutePath();
                    }
                    String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File directoryFile = directory.equals("") ? new File(folderPath) : new File(directory);
                    // The export always goes to passwords.txt in the chosen folder, replacing any
                    // older file.
                    File file = new File(directoryFile, "passwords.txt");
                    FileWriter filewriter = new FileWriter(file, false);
                    BufferedWriter bw = new BufferedWriter(filewriter);
                    DatabaseStuff db = new DatabaseStuff(this);

                    db.open();
                    db.getAllData();
                    db.close();

                    ArrayList<String> namesL = db.namesL;
                    ArrayList<String> passwordsL = db.passwordsL;
                    ArrayList<String> infoL = db.infoL;
                    int size = db.size;

                    for (int i = 0; i < size; i++) {
                        bw.write((i + 1) + ".\n" + namesL.get(i) + "\n" + "------" + "\n" + passwordsL.get(i) + "\n" + "------" + "\n" + infoL.get(i) + "\n" + "-.-.-.-.-.-.-.-");
                        bw.newLine();
                    }
                    bw.close();
                    progDialog.cancel();
                    MainMenu.passwordsSaved = 1;
                } catch (IOException e) {
                    progDialog.cancel();
                    MainMenu.passwordsSaved = 0;
                }
            }
        } else
            progDialog.cancel();
    }
    /**
     * If the permission is already granted, import starts at once; otherwise the flow continues in
     * onRequestPermissionsResult after the system prompt.
     */
    void checkReadPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, READ_PERMISSION);
        } else {
            hasReadPermission = true;
            importAccounts();
        }
    }
    /**
     * Same flow as checkReadPermission, for the write permission and the export.
     */
    void checkWritePermission() {
        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_PERMISSION);
        } else {
            hasWritePermission = true;
            exportAccounts();
        }
    }
    /**
     * An empty grantResults, as when the request is interrupted, counts as denied. Import or
     * export is called either way, so a denial shows the explanatory dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasReadPermission = true;
                } else {
                    hasReadPermission = false;
                }
                importAccounts();
                return;
            }
            case WRITE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasWritePermission = true;
                } else {
                    hasWritePermission = false;
                }
                exportAccounts();
            }
        }
    }
    /**
     * choose is set before the picker opens so that onActivityResult treats the result as an
     * import. The picker selects a single file, starts at the storage root and cannot create
     * folders.
     */
    void importAccounts() {
        if (hasReadPermission) {
            choose = "file";
            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra("dropbox", true);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
            startActivityForResult(intent, ChosenCode);
        } else {
            // Denial dialog: the yes button is hidden and OK just closes it.
            final Dialog d = new Dialog(this);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LinearLayout ll = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            ll.setVisibility(View.VISIBLE);
            Button continueDialog = (Button) d.findViewById(R.id.yes);
            continueDialog.setVisibility(View.GONE);
            TextView tv = (TextView) d.findViewById(R.id.msg);
            tv.setText("You cannot use this function until you give READ permission");
            Button cancelDialog = (Button) d.findViewById(R.id.no);
            cancelDialog.setText(" OK ");
            cancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }
    }
    /**
     * The database is counted first, and the folder picker opens only when at least one account
     * exists. The picker works in directory mode and may create new folders.
     */
    void exportAccounts() {
        if (hasWritePermission) {
            try {
                DatabaseStuff db = new DatabaseStuff(this);
                db.open();
                int size = db.getAllAccounts().size();
                db.close();
                if (size > 0) {
                    choose = "folder";
                    Intent intent = new Intent(this, FilePickerActivity.class);
                    intent.putExtra("dropbox", true);
                    intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                    intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                    intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                    startActivityForResult(intent, ChosenCode);
                } else {
                    final Dialog d2 = new Dialog(this);
                    d2.setCanceledOnTouchOutside(false);
                    d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d2.setContentView(R.layout.custom_dialog);
                    d2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    LinearLayout ll = (LinearLayout) d2.findViewById(R.id.twoButtonsL);
                    ll.setVisibility(View.VISIBLE);
                    Button continueDialog = (Button) d2.findViewById(R.id.yes);
                    continueDialog.setVisibility(View.GONE);
                    TextView tv = (TextView) d2.findViewById(R.id.msg);
                    tv.setText("You have no data to export!");
                    Button cancelDialog = (Button) d2.findViewById(R.id.no);
                    cancelDialog.setText(" Close ");
                    cancelDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d2.cancel();
                        }
                    });
                    d2.show();
                }
                // The same lists and size are cleared here as after the single-account export.
                db.namesL.clear();
                db.passwordsL.clear();
                db.infoL.clear();
                db.size = 0;
            } catch (Exception e) {
                // Any exception is only printed, and no message is shown to the user.
                System.out.println(e.getMessage());
            }
        } else {
            final Dialog d = new Dialog(MainMenu.this);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LinearLayout ll = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            ll.setVisibility(View.VISIBLE);
            Button continueDialog = (Button) d.findViewById(R.id.yes);
            continueDialog.setVisibility(View.GONE);
            TextView tv = (TextView) d.findViewById(R.id.msg);
            tv.setText("You cannot use this function until you give WRITE permission");
            Button cancelDialog = (Button) d.findViewById(R.id.no);
            cancelDialog.setText(" OK ");
            cancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.cancel();
                }
            });
            d.show();
        }
    }
    /**
     * Each flag is reset to -1 before its message is shown, so a message appears only once. The
     * import and export flags are checked independently.
     */
    public void checkForDialogs() {
        //called from onCreate

        if (cameFromPickerWithWrongFile == 1) {
            cameFromPickerWithWrongFile = -1;
            final Dialog d = new Dialog(this);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LinearLayout ll = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            ll.setVisibility(View.VISIBLE);
            Button continueDialog = (Button) d.findViewById(R.id.yes);
            continueDialog.setVisibility(View.GONE);
            TextView tv = (TextView) d.findViewById(R.id.msg);
            tv.setText("The selected file has not the right format. Only '.txt' files are supported, which exported from this app!");
            Button cancelDialog = (Button) d.findViewById(R.id.no);
            cancelDialog.setText(" Close ");
            cancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        } else if (cameFromPickerWithWrongFile == 0) {
            cameFromPickerWithWrongFile = -1;
            Toast.makeText(this, "File imported", Toast.LENGTH_SHORT).show();
        } else if (cameFromPickerWithWrongFile == 2) {
            cameFromPickerWithWrongFile = -1;
            Toast.makeText(this, "Failed to read file", Toast.LENGTH_SHORT).show();
        }

        if (passwordsSaved == 1) {
            passwordsSaved = -1;
            final Dialog d2 = new Dialog(MainMenu.this);
            d2.setCanceledOnTouchOutside(false);
            d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d2.setContentView(R.layout.custom_dialog);
            d2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LinearLayout ll = (LinearLayout) d2.findViewById(R.id.twoButtonsL);
            ll.setVisibility(View.VISIBLE);
            Button continueDialog = (Button) d2.findViewById(R.id.yes);
            continueDialog.setVisibility(View.GONE);
            TextView tv = (TextView) d2.findViewById(R.id.msg);
            tv.setText("File 'passwords.txt' created!");
            Button cancelDialog = (Button) d2.findViewById(R.id.no);
            cancelDialog.setText(" Close ");
            cancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d2.cancel();
                }
            });
            d2.show();
        } else if (passwordsSaved == 0) {
            passwordsSaved = -1;
            Toast.makeText(this, "File failed to create", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * syncState runs after the state restore so that the drawer indicator matches whether the
     * drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        navToggle.syncState();
    }
    /**
     * Stored in the static field so that the next MainMenu instance can restore the scroll
     * position.
     */
    public void saveItemPosition(int position) {
        firstVisibleItemPos = position;
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toggle is told about the configuration change so it can update its drawer indicator.
        navToggle.onConfigurationChanged(config);
    }
    /**
     * The toggle handles the home button by opening or closing the drawer; every other item falls
     * back to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (navToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every item listener returns false, so the press also continues to normal menu handling,
     * where the toggle ignores these items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_items, menu);

        MenuItem search = (MenuItem) menu.findItem(R.id.search);
        search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The search item shows or hides the search row and opens or closes the soft
                // keyboard with it.
                TableRow searchL = (TableRow) findViewById(R.id.searchBarField);
                if (searchL.getVisibility() == View.GONE) {
                    searchL.setVisibility(View.VISIBLE);
                    //open keyboard
                    LinearLayout lockL = (LinearLayout) findViewById(R.id.mainmenuL);
                    InputMethodManager immm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    immm.showSoftInput(lockL,0);
                } else if (searchL.getVisibility() == View.VISIBLE) {
                    searchL.setVisibility(View.GONE);
                    //close keyboard
                    LinearLayout lockL = (LinearLayout) findViewById(R.id.mainmenuL);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(lockL.getWindowToken(),0);
                }
                return false;
            }
        });

        MenuItem sort = (MenuItem) menu.findItem(R.id.sort);
        sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Reuses custom_dialog with the sort options shown and the two-button row hidden;
                // touching outside closes it.
                final Dialog d = new Dialog(MainMenu.this);
                d.setCanceledOnTouchOutside(true);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.custom_dialog);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                TextView tv = (TextView) d.findViewById(R.id.msg);
                tv.setText("Sort by:");
                LinearLayout sortByL = (LinearLayout) d.findViewById(R.id.sortByL);
                sortByL.setVisibility(View.VISIBLE);
                LinearLayout twoL = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                twoL.setVisibility(View.GONE);
                RadioGroup sortby = (RadioGroup) d.findViewById(R.id.sortbyRG);
                final RadioButton name = (RadioButton) d.findViewById(R.id.name);
                final RadioButton date = (RadioButton) d.findViewById(R.id.date);
                final RadioButton used = (RadioButton) d.findViewById(R.id.used);
                final DatabaseStuff db = new DatabaseStuff(MainMenu.this);
                db.open();
                // The stored choice "dateF" preselects date and "used" preselects used; any other
                // value leaves the group as the layout sets it.
                String answer = db.loadSorting();
                if (answer.equals("dateF"))
                    date.setChecked(true);
                else if (answer.equals("used"))
                    used.setChecked(true);
                // The database was closed right after setup, so the listener reopens it. Each
                // choice stores its key ("name", "dateF" or "used") and starts a new MainMenu,
                // which reloads the accounts.
                sortby.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        db.open();
                        if (name.isChecked()) {
                            db.setSorting("name");
                            Intent intent = new Intent(MainMenu.this, MainMenu.class);
                            startActivity(intent);
                        } else if (date.isChecked()) {
                            db.setSorting("dateF");
                            Intent intent = new Intent(MainMenu.this, MainMenu.class);
                            startActivity(intent);
                        } else if (used.isChecked()) {
                            db.setSorting("used");
                            Intent intent = new Intent(MainMenu.this, MainMenu.class);
                            startActivity(intent);
                        }
                        db.close();
                        d.cancel();
                    }
                });
                db.close();
                d.show();
                return false;
            }
        });

        MenuItem options = (MenuItem) menu.findItem(R.id.options);
        options.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The options item opens the drawer from the left edge, or closes it when it is
                // already open.
                DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawerL);

                if (dl.isDrawerOpen(Gravity.LEFT))
                    dl.closeDrawer(Gravity.LEFT);
                else
                    dl.openDrawer(Gravity.LEFT);

                return false;
            }
        });

        return true;
    }
    /**
     * Back asks whether to log out instead of leaving. Yes opens the lock screen that matches the
     * current orientation and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        final Dialog d = new Dialog(this);
        d.setCanceledOnTouchOutside(false);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.custom_dialog);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LinearLayout ll = (LinearLayout) d.findViewById(R.id.twoButtonsL);
        ll.setVisibility(View.VISIBLE);
        TextView tv = (TextView) d.findViewById(R.id.msg);
        tv.setText("Do you want to log out?");
        Button continueDialog = (Button) d.findViewById(R.id.yes);
        continueDialog.setText(" Yes ");
        continueDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();

                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Intent intent = new Intent(MainMenu.this, LockScreen.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } else {
                    Intent intent = new Intent(MainMenu.this, LockScreenLandscape.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
                finish();
            }
        });
        Button cancelDialog = (Button) d.findViewById(R.id.no);
        cancelDialog.setText(" No ");
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });
        d.show();
    }
    /**
     * isScreenOn being false means the pause came from the screen turning off. Only then is the
     * lock option read, and only the exact string "true" arms the lock.
     */
    @Override
    public void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) { //lock only if the screen was turned off
            DatabaseStuff db = new DatabaseStuff(this);
            db.open();
            String lockAppOption = db.loadLockOption();
            if (lockAppOption.equals("true"))
                locked_gone = true;
            db.close();
        }
    }
    /**
     * special_gone is tested first and cleared. If both flags are set, as when the screen turns
     * off during a rating visit, the first resume only clears special_gone, and the next resume
     * opens the lock screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (special_gone)
            special_gone = false;
        else if (locked_gone) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Intent intent = new Intent(this, LockScreen.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            } else {
                Intent intent = new Intent(this, LockScreenLandscape.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
            finish(); //close this activity after opening the lock screen
        } else
            locked_gone = false;
    }
}
