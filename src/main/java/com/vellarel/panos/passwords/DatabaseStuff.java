/*
 * Keeps a password manager's data in one SQLite database and drives the confirmation and result
 * dialogs around each change. Callers construct it with a Context, call open() before any other
 * method so mydb exists, and call close() when done. Accounts live in two tables kept in step by
 * upper-cased name: pws holds the password and info, and pws2 holds a timestamp and a use count
 * that getAllAccounts sorts by. The other tables each hold a single setting row: lock type, main
 * password, pattern, email, sort order and lock option. Methods that ask for confirmation do their
 * writes later in click callbacks, which reopen and close the database themselves.
 */
package com.vellarel.panos.passwords;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.ArrayList;

public class DatabaseStuff {

    private static final String dbName = "Passwords";
    private static final String dbTable = "pws";
    private static final String dbTableMore = "pws2";
    private static final String dbTableForLock = "lock";
    private static final String dbTableForMainPassword = "mainpw";
    private static final String dbTableForPattern = "pattern";
    private static final String dbTableForEmail = "email";
    private static final String dbTableForSorting = "sortby";
    private static final String dbTableForLockOption = "lockoption";
    private static final String dbTableForIcons = "icons";
    private static final int dbVersion = 1;
    /**
     * Filled by getAllData and read through static access; passwordsL and infoL are index-aligned
     * with namesL, so element i of each belongs to the same account.
     */
    public static ArrayList<String> namesL = new ArrayList<>();
    public static ArrayList<String> passwordsL = new ArrayList<>();
    public static ArrayList<String> infoL = new ArrayList<>();
    /**
     * Count of accounts loaded by the last getAllData call, equal to namesL.size() at that moment.
     */
    public static int size;
    /**
     * Decides where deleteAccount navigates; it is unboxed there, so it must hold a value before
     * deleteAccount reaches a branch that reads it, and deleteAccount resets it to false once
     * used.
     */
    public static Boolean comingFromMainMenu;
    private final Context myContext;
    /**
     * Replaced by each open() call; close() closes only the helper from the most recent open().
     */
    private DbHelper myHelper;
    private SQLiteDatabase mydb;
    /**
     * Scratch column set shared by every write method; each method builds a fresh instance before
     * filling it, so no values carry over between writes.
     */
    private ContentValues cv;

    public DatabaseStuff(Context c) {
        myContext = c;
    }

    /**
     * Creating the helper and asking for a writable database runs DbHelper.onCreate the first time
     * the file is created; until this runs mydb is null and every query method fails.
     */
    public DatabaseStuff open() throws SQLException {
        myHelper = new DbHelper(myContext);
        mydb = myHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        myHelper.close();
    }

    /**
     * Names are stored upper-cased, so "bank" and "BANK" are the same account; the SELECT checks
     * for that before anything is written.
     */
    public void addAccount(String name, String pw, String info) {
        final Cursor c = mydb.rawQuery("SELECT name FROM pws WHERE name=?", new String[]{name.toUpperCase()});
        // Zero rows means the name is free; any other count goes to the "already exists" dialog
        // and nothing is written.
        if (c.getCount() == 0) {
            String temp = "";
            //progress animation
            ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
            // The progress spinner stays up behind the result dialog and is only dismissed when
            // the user presses Close.
            dialog.show();
            //check if the info is empty
            if (info.equals("")) {
                // The flag is "1" for an empty info and "0" otherwise, so info "" stores hasInfo
                // "1" and info "pin 1234" stores "0".
                temp = "1";
            } else {
                temp = "0";
            }
            cv = new ContentValues();
            cv.put("name", name.toUpperCase());
            cv.put("pw", pw);
            cv.put("info", info);
            cv.put("hasInfo", temp);
            // The pws row and the pws2 row must both exist for the account to be listed and read
            // back, since getAllAccounts takes names from pws2 while getAccount reads pws.
            mydb.insert(dbTable, null, cv);

            // The new account starts with SQLite's current datetime() as its date and a use count
            // of 0, so it sorts last when sorting by "used".
            mydb.execSQL("INSERT INTO " + dbTableMore + " VALUES (?, datetime(), 0)", new Object[]{name.toUpperCase()});

            final Dialog d = new Dialog(myContext);
            // With both cancel paths off, the Close button is the only way out of this dialog,
            // which guarantees the MainMenu navigation below happens.
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            Button yes = (Button) d.findViewById(R.id.yes);
            //hide left button
            yes.setVisibility(View.GONE);
            TextView text = (TextView) d.findViewById(R.id.msg);
            text.setText("Account " + name.toUpperCase() + " added successfully!");
            //change the name of right button
            no.setText(" Close ");
            // Closing the result dialog also opens MainMenu and dismisses the spinner shown before
            // the insert.
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                    //open the main menu
                    Intent mainMenu = new Intent(myContext, MainMenu.class);
                    myContext.startActivity(mainMenu);
                    dialog.cancel();
                }
            });
            d.show();

        } else {
            //show a dialog about account with this name already exists
            final Dialog d = new Dialog(myContext);
            // This dialog stays cancelable with the back key, unlike the success dialog, since
            // there is nothing to navigate to.
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            Button yes = (Button) d.findViewById(R.id.yes);
            //hide left button
            yes.setVisibility(View.GONE);
            TextView text = (TextView) d.findViewById(R.id.msg);
            text.setText("Account " + name.toUpperCase() + " already exists!");
            //change the name of right button
            no.setText(" Close ");
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }
        c.close();
    }

    /**
     * Writes nothing until the user confirms: it shows a Continue/Cancel dialog and does the
     * update inside the Continue callback, which runs after this method has returned. f_icon ""
     * means no new icon was picked.
     */
    public void updateAccount(String oldname, String f_pw, String f_info, final String f_name, final String f_icon) {
        // The comparison is exact, so it separates a rename (different strings) from an edit of
        // password and info under the same name.
        if (!oldname.equals(f_name)) { //name don't fit
            //check if account with the new name already exists
            final Cursor c = mydb.rawQuery("SELECT name FROM pws WHERE name=?", new String[]{f_name.toUpperCase()});
            // A rename is only offered when no account already holds the new upper-cased name;
            // otherwise the "already exists" dialog is shown.
            if (c.getCount() == 0) {
                //get password and info
                final Cursor c1 = mydb.rawQuery("SELECT pw,info FROM pws WHERE name=?", new String[]{oldname.toUpperCase()});
                String pw1 = "";
                String info1 = "";
                if (c1.moveToFirst()) {
                    pw1 = c1.getString(0);
                    info1 = c1.getString(1);
                }
                c1.close();
                final String finalPw = f_pw;
                final String finalInfo = f_info;
                final String name = oldname;
                final Dialog d = new Dialog(myContext);
                d.setCanceledOnTouchOutside(false);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.custom_dialog);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                linearLayout.setVisibility(View.VISIBLE);
                Button no = (Button) d.findViewById(R.id.no);
                final Button yes = (Button) d.findViewById(R.id.yes);
                TextView text = (TextView) d.findViewById(R.id.msg);
                text.setText("Are you sure you want to update " + name + " to " + f_name + "?");
                yes.setText(" Continue ");
                // Everything below runs on the click, later than the code around it, so it uses
                // the final copies of the inputs captured above.
                yes.setOnClickListener(new View.OnClickListener() { //left button
                    @Override
                    public void onClick(View v) {
                        ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                                .themeColor(Color.WHITE)
                                .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
                        dialog.show();
                        // The confirmation dialog is dismissed first so only the spinner is
                        // visible while the tables are written.
                        d.cancel();
                        //check if the info is empty
                        String temp = "";
                        if (finalInfo.equals("")) {
                            temp = "1";
                        } else {
                            temp = "0";
                        }
                        cv = new ContentValues();
                        //edit current info to apply the password and info input
                        cv.put("name", f_name.toUpperCase());
                        cv.put("pw", finalPw);
                        cv.put("info", finalInfo);
                        cv.put("hasInfo", temp);
                        // The click comes after updateAccount returned, so the callback opens its
                        // own handle here and closes it after the writes.
                        open();
                        // pws is matched by the name as it was passed in, while the new name is
                        // written upper-cased.
                        mydb.update(dbTable, cv, "name=?", new String[]{name});
                        // pws2 is renamed too and its date refreshed, so the account keeps its use
                        // count and stays listed under its new name.
                        mydb.execSQL("UPDATE " + dbTableMore + " SET name=?, dateF=datetime() WHERE name=?", new Object[]{f_name.toUpperCase(), name});
                        // Any existing icon row follows the account to its new name before setIcon
                        // below inserts or overwrites it.
                        mydb.execSQL("UPDATE " + dbTableForIcons + " SET name=? WHERE name=?", new Object[]{f_name.toUpperCase(), name});
                        if (!f_icon.equals("")) //a picked icon is written only now, under the new name
                            setIcon(f_name, f_icon);
                        // Closing here means the handle opened at the start of the callback is not
                        // left open after the writes.
                        close();
                        dialog.cancel();
                        //a dialog to inform the user
                        final Dialog d = new Dialog(myContext);
                        d.setCanceledOnTouchOutside(false);
                        // Not cancelable, so the user has to press Close, which reopens the
                        // account screen under the new name.
                        d.setCancelable(false);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.custom_dialog);
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(
                                android.graphics.Color.TRANSPARENT));
                        LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                        linearLayout.setVisibility(View.VISIBLE);
                        Button no = (Button) d.findViewById(R.id.no);
                        Button yes = (Button) d.findViewById(R.id.yes);
                        yes.setVisibility(View.GONE);
                        TextView text = (TextView) d.findViewById(R.id.msg);
                        text.setText("Account updated successfully!");
                        no.setText(" Close ");
                        // AccountManager.name is set before the activity is started so the
                        // reopened screen loads the renamed account.
                        no.setOnClickListener(new View.OnClickListener() { //right button
                            @Override
                            public void onClick(View v) {
                                //set the changed name to the public variable
                                AccountManager.name = f_name.toUpperCase();
                                //and open it again
                                Intent account = new Intent(myContext, AccountManager.class);
                                myContext.startActivity(account);
                            }
                        });
                        d.show();
                    }
                });
                no.setText(" Cancel ");
                // Cancel only dismisses the dialog; no table has been touched at this point.
                no.setOnClickListener(new View.OnClickListener() { //right button
                    @Override
                    public void onClick(View v) {
                        d.cancel();
                    }
                });
                d.show();
            } else {
                //an account with the new name already exists
                final Dialog d = new Dialog(myContext);
                // The existing row is left untouched and the user must choose another name.
                d.setCanceledOnTouchOutside(false);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.custom_dialog);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                linearLayout.setVisibility(View.VISIBLE);
                Button no = (Button) d.findViewById(R.id.no);
                Button yes = (Button) d.findViewById(R.id.yes);
                //hide left button
                yes.setVisibility(View.GONE);
                TextView text = (TextView) d.findViewById(R.id.msg);
                text.setText("Account " + f_name.toUpperCase() + " already exists!");
                no.setText(" Close ");
                no.setOnClickListener(new View.OnClickListener() { //right button
                    @Override
                    public void onClick(View v) {
                        d.cancel();
                    }
                });
                d.show();
            }
            c.close();
        } else {
            //name is the same so we change password and info
            //get password and info
            final Cursor c1 = mydb.rawQuery("SELECT pw,info FROM pws WHERE name=?", new String[]{oldname.toUpperCase()});
            // Same-name branch: the confirmation and write flow mirror the rename branch, but the
            // icons table needs no rename.
            String pw1 = "";
            String info1 = "";
            if (c1.moveToFirst()) {
                pw1 = c1.getString(0);
                info1 = c1.getString(1);
            }
            c1.close();
            final String finalPw = f_pw;
            final String finalInfo = f_info;
            final String name = oldname;
            final Dialog d = new Dialog(myContext);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            final Button yes = (Button) d.findViewById(R.id.yes);
            TextView text = (TextView) d.findViewById(R.id.msg);
            text.setText("Are you sure you want to update " + name + "?");
            yes.setText(" Continue ");
            // As in the rename branch, the write happens only on Continue, with its own open() and
            // close().
            yes.setOnClickListener(new View.OnClickListener() { //left button
                @Override
                public void onClick(View v) {
                    ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                            .themeColor(Color.WHITE)
                            .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
                    dialog.show();
                    d.cancel();
                    //check if the info is empty
                    String temp = "";
                    if (finalInfo.equals("")) {
                        temp = "1";
                    } else {
                        temp = "0";
                    }
                    cv = new ContentValues();
                    //edit current info to apply the password and info input
                    cv.put("name", f_name.toUpperCase());
                    cv.put("pw", finalPw);
                    cv.put("info", finalInfo);
                    cv.put("hasInfo", temp);
                    // Reopened here for the same reason as in the rename branch: the click comes
                    // after updateAccount has returned.
                    open();
                    // f_name equals oldname in this branch, so the name column is rewritten with
                    // the upper-cased same name.
                    mydb.update(dbTable, cv, "name=?", new String[]{name});
                    mydb.execSQL("UPDATE " + dbTableMore + " SET name=?, dateF=datetime() WHERE name=?", new Object[]{f_name.toUpperCase(), name});
                    if (!f_icon.equals("")) //a picked icon is written only now
                        setIcon(name, f_icon);
                    close();
                    dialog.cancel();
                    //a dialog to inform the user
                    final Dialog d = new Dialog(myContext);
                    d.setCanceledOnTouchOutside(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(
                            android.graphics.Color.TRANSPARENT));
                    LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                    linearLayout.setVisibility(View.VISIBLE);
                    Button no = (Button) d.findViewById(R.id.no);
                    Button yes = (Button) d.findViewById(R.id.yes);
                    yes.setVisibility(View.GONE);
                    TextView text = (TextView) d.findViewById(R.id.msg);
                    text.setText("Account updated successfully!");
                    no.setText(" Close ");
                    no.setOnClickListener(new View.OnClickListener() { //right button
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                        }
                    });
                    d.show();
                }
            });
            no.setText(" Cancel ");
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }
    }

    /**
     * Looks the account up by upper-cased name, asks for confirmation showing its password and
     * info, and on Continue removes it from pws, pws2 and, if present, icons.
     */
    public void deleteAccount(final String name) {
        //check if the account with this name exists
        String pw1 = "";
        String info1 = "";
        // The row count decides which of the three dialogs appears: confirmation, "just deleted"
        // or "doesn't exist".
        final Cursor c = mydb.rawQuery("SELECT name FROM pws WHERE name=?", new String[]{name.toUpperCase()});
        // Only this branch reads the password and info, so they appear in the confirmation text.
        if (c.getCount() != 0) {
            //get password and info to the dialog
            final Cursor c1 = mydb.rawQuery("SELECT pw,info FROM pws WHERE name=?", new String[]{name.toUpperCase()});
            if (c1.moveToFirst()) {
                pw1 = c1.getString(0);
                info1 = c1.getString(1);
            }
            c1.close();
            final String f_name = name.toUpperCase();
            final String finalPw = pw1;
            final String finalInfo = info1;
            //show dialog asking for delete confirmation
            final Dialog d = new Dialog(myContext);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            final Button yes = (Button) d.findViewById(R.id.yes);
            TextView text = (TextView) d.findViewById(R.id.msg);
            // The message uses the name as passed in, while the delete below uses the upper-cased
            // f_name.
            text.setText("Are you sure you want to delete " + name + "?\n" + "password: " + finalPw + "\n" + "info: " + finalInfo + "\n");
            yes.setText(" Continue ");
            yes.setOnClickListener(new View.OnClickListener() { //left button
                @Override
                public void onClick(View v) {
                    ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                            .themeColor(Color.WHITE)
                            .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
                    dialog.show();
                    d.cancel();
                    // The confirmation runs later than deleteAccount, so it opens its own handle
                    // and closes it after the three deletes.
                    open();
                    mydb.delete(dbTable, "name = ?", new String[]{f_name});
                    mydb.delete(dbTableMore, "name = ?", new String[]{f_name});
                    // hasIcon checks first so the icons table is only touched when an icon row
                    // exists for the name.
                    if (hasIcon(f_name)) {
                        mydb.delete(dbTableForIcons, "name = ?", new String[]{f_name});
                    }
                    close();
                    // When the delete started from the main menu, the flag is cleared and MainMenu
                    // opens at once with no countdown.
                    if (comingFromMainMenu) {
                        comingFromMainMenu = false;
                        Intent mainMenu = new Intent(myContext, MainMenu.class);
                        myContext.startActivity(mainMenu);
                    } else {
                        // Runs for 4000 ms with a tick about every 1000 ms; each tick shows the
                        // seconds left, so 3400 ms remaining shows 3, and onFinish opens MainMenu.
                        new CountDownTimer(4000, 1000) {
                            Dialog shown; //the message of the last tick, replaced at each tick

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The first tick dismisses the progress spinner; later ticks call
                                // cancel on an already dismissed dialog.
                                dialog.cancel();
                                if (shown != null) shown.cancel();
                                //a dialog to inform the user
                                final Dialog d = new Dialog(myContext);
                                shown = d;
                                d.setCanceledOnTouchOutside(false);
                                d.setCancelable(false);
                                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                d.setContentView(R.layout.custom_dialog);
                                d.getWindow().setBackgroundDrawable(new ColorDrawable(
                                        Color.TRANSPARENT));
                                LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                                linearLayout.setVisibility(View.VISIBLE);
                                Button no = (Button) d.findViewById(R.id.no);
                                Button yes = (Button) d.findViewById(R.id.yes);
                                yes.setVisibility(View.GONE);
                                no.setVisibility(View.GONE);
                                TextView text = (TextView) d.findViewById(R.id.msg);
                                // millisUntilFinished / 1000 is integer division, so the shown
                                // count rounds down, for example 2900 ms shows 2.
                                text.setText("Account " + f_name.toUpperCase() + " deleted successfully! You will directed " +
                                        "automatically to the menu in " + millisUntilFinished / 1000);
                                d.show();
                            }

                            @Override
                            public void onFinish() {
                                // The last tick's message is dismissed before leaving, so no
                                // dialog is left over the next screen.
                                shown.cancel();
                                Intent mainMenu = new Intent(myContext, MainMenu.class);
                                myContext.startActivity(mainMenu);
                            }
                        }.start();
                    }
                }
            });
            no.setText(" Cancel ");
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        } else if (comingFromMainMenu) {
            // The name is not in pws and the flag is set: the account has already been removed, so
            // this dialog only reports that and clears the flag.
            comingFromMainMenu = false;
            final Dialog d = new Dialog(myContext);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            Button yes = (Button) d.findViewById(R.id.yes);
            //hide left button
            yes.setVisibility(View.GONE);
            TextView text = (TextView) d.findViewById(R.id.msg);
            text.setText("Account " + name.toUpperCase() + " just deleted!");
            //change the name of right button
            no.setText(" Close ");
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        } else {
            //show a dialog saying account with this name does not exists
            final Dialog d = new Dialog(myContext);
            // Neither the account nor the flag is present, so the user is told the name does not
            // exist.
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.custom_dialog);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
            linearLayout.setVisibility(View.VISIBLE);
            Button no = (Button) d.findViewById(R.id.no);
            Button yes = (Button) d.findViewById(R.id.yes);
            //hide left button
            yes.setVisibility(View.GONE);
            TextView text = (TextView) d.findViewById(R.id.msg);
            text.setText("Account " + name.toUpperCase() + " doesn't exist!");
            //change the name of right button
            no.setText(" Close ");
            no.setOnClickListener(new View.OnClickListener() { //right button
                @Override
                public void onClick(View v) {
                    d.cancel();
                }
            });
            d.show();
        }
        c.close();
    }

    /**
     * Returns the names from pws2, ordered by the column stored in the sort table; reading the
     * sort setting may first rebuild pws2 through loadSorting.
     */
    public ArrayList<String> getAllAccounts() {
        ArrayList<String> temp = new ArrayList<>();
        String sortby = loadSorting();
        Cursor c;
        // "used" sorts by use count, highest first; any other stored value, such as the default
        // "name", sorts ascending by that column.
        if (sortby.equals("used")) {
            // The stored sort value goes straight into ORDER BY, so it must name a pws2 column:
            // name, dateF or used.
            c = mydb.query(dbTableMore, new String[]{"name"}, null, null, null, null, sortby + " DESC");
            c.moveToFirst();
            while (!(c.isAfterLast())) {
                String name = c.getString(0);
                temp.add(name);
                c.moveToNext();
            }
        } else {
            // moveToFirst on an empty table leaves the cursor after the last row, so the loop adds
            // nothing and an empty list is returned.
            c = mydb.query(dbTableMore, new String[]{"name"}, null, null, null, null, sortby + " ASC");
            c.moveToFirst();
            while (!(c.isAfterLast())) {
                String name = c.getString(0);
                temp.add(name);
                c.moveToNext();
            }
        }
        c.close();
        return temp;
    }

    /**
     * Returns [password, info] for the upper-cased name, or an empty list when pws has no such
     * row.
     */
    public ArrayList<String> getAccount(String name) {
        ArrayList<String> temp = new ArrayList<>();
        final Cursor c1 = mydb.rawQuery("SELECT pw,info FROM pws WHERE name=?", new String[]{name.toUpperCase()});
        // Only the first row is read; name is the pws primary key, so there is at most one.
        if (c1.moveToFirst()) {
            String pw1 = c1.getString(0);
            String info1 = c1.getString(1);
            temp.add(pw1);
            temp.add(info1);
        }
        c1.close();
        return temp;
    }

    /**
     * Fills the shared static lists so index i in namesL, passwordsL and infoL describes one
     * account, in the current sort order.
     */
    public void getAllData() {
        namesL = getAllAccounts();
        passwordsL.clear(); //what a failed export left is not paired with these names
        infoL.clear();
        //get the password and info of each name, in the order of the names, and store them to the arraylists
        for (String name : namesL) {
            // account.get(0) and get(1) expect getAccount to find a pws row for each name listed
            // in pws2; add, update and delete write both tables together to keep that true.
            ArrayList<String> account = getAccount(name);
            passwordsL.add(account.get(0));
            infoL.add(account.get(1));
        }
        // size is only refreshed here, so it matches the lists as of this call.
        size = namesL.size();
    }

    /**
     * Prefix search on pws names, sorted by name; "ba" becomes the pattern "ba%" and would match
     * "BANK" and "BASE".
     */
    public ArrayList<String> search(String name) {
        String[] searchC = new String[]{"name"};
        ArrayList<String> temp = new ArrayList<>();
        // SQLite's LIKE ignores ASCII letter case by default, so a lower-case prefix still finds
        // the upper-cased stored names.
        Cursor c = mydb.query(dbTable, searchC, "name LIKE ?", new String[]{name + "%"}, null, null, "name");
        c.moveToFirst();
        while (!(c.isAfterLast())) {
            String s = c.getString(0);
            temp.add(s);
            c.moveToNext();
        }
        c.close();
        return temp;
    }

    /**
     * Updates every row of the sort table, which holds a single row once loadSorting has seeded
     * it.
     */
    public void setSorting(String toSort) {
        cv = new ContentValues();
        cv.put("sortby", toSort);
        // With no row yet nothing is updated, so loadSorting has to run first for the choice to be
        // kept.
        mydb.update(dbTableForSorting, cv, null, null);
    }

    /**
     * Returns the stored sort column, or "name" when the sort table is empty, after repairing pws2
     * in that case.
     */
    public String loadSorting() {
        String sortby = "name";
        Cursor c = mydb.rawQuery("SELECT * FROM " + dbTableForSorting, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                sortby = c.getString(0);
            }
        } else {
            // An empty sort table triggers a rebuild of pws2 from pws and seeds the table with
            // "name", so the next call finds a row.
            FixMoreTable();
        }
        c.close();
        return sortby;
    }

    /**
     * Regenerates pws2 from the names in pws: every account gets the current time and a use count
     * of 0, so earlier counts and dates are lost.
     */
    private void FixMoreTable() {
        ArrayList<String> temp = new ArrayList<>();
        Cursor p = mydb.query(dbTable, new String[]{"name"}, null, null, null, null, null);
        p.moveToFirst();
        while (!(p.isAfterLast())) {
            String s = p.getString(0);
            temp.add(s);
            p.moveToNext();
        }
        p.close();
        // pws2 is emptied before the reinsert so each name has exactly one row and the primary key
        // does not reject it.
        mydb.execSQL("DELETE FROM " + dbTableMore);
        for (int i = 0; i < temp.size(); i++) {
            mydb.execSQL("INSERT INTO " + dbTableMore + " VALUES (?, datetime(), 0)", new Object[]{temp.get(i)});
        }
        // Seeding "name" here means loadSorting takes the repair branch only once, until the sort
        // table is emptied again.
        mydb.execSQL("INSERT INTO " + dbTableForSorting + " VALUES ('name')");
    }

    /**
     * Adds one to the account's use count in pws2; the name is matched exactly as given, so it
     * must already be upper-cased.
     */
    public void setUsage(String name) {
        int used = 0;
        //get the account to change the used value
        final Cursor c1 = mydb.rawQuery("SELECT used FROM " + dbTableMore + " WHERE name=?", new String[]{name});
        // With no matching row, used stays 0 and the update below changes nothing; with a stored 4
        // it writes 5.
        if (c1.moveToFirst()) {
            //get current value and add one
            used = c1.getInt(0) + 1;
        }
        c1.close();
        cv = new ContentValues();
        cv.put("used", used);
        mydb.update(dbTableMore, cv, "name=?", new String[]{name});
    }

    /**
     * Returns the stored lock type, or "" when the lock table has no row yet.
     */
    public String loadLock() {
        String s = "";
        // Every CREATE in onCreate uses IF NOT EXISTS, so calling it here only makes sure all
        // tables exist before the read.
        myHelper.onCreate(mydb);
        //load the lock type user selected
        Cursor c = mydb.rawQuery("SELECT locktype FROM " + dbTableForLock, null);
        // isFirstTime inserts the first lock type, so before that runs this returns "".
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                s = c.getString(0);
            }
        }
        c.close();
        return s;
    }

    /**
     * Toggles the single lock type between "password" and "pattern"; with no row nothing changes.
     */
    public void changeLock() {
        //change lock type
        Cursor c = mydb.rawQuery("SELECT locktype FROM " + dbTableForLock, null);
        if (c.moveToFirst()) {
            String s = c.getString(0);
            //check if type is password to change it to pattern else to change from pattern to password
            if (s.equals("password")) {
                cv = new ContentValues();
                cv.put("locktype", "pattern");
                // The WHERE clause only matches the current value, so exactly the stored row is
                // rewritten.
                mydb.update(dbTableForLock, cv, "locktype='password'", null);
            } else {
                cv = new ContentValues();
                cv.put("locktype", "password");
                // A stored value other than "password" or "pattern" matches no row here and stays
                // as it was.
                mydb.update(dbTableForLock, cv, "locktype='pattern'", null);
            }
        }
        c.close();
    }

    /**
     * Stores the main password: inserts it when the table is empty, otherwise replaces the current
     * value, then shows a five-second message and opens LockScreen.
     */
    public void createMainPassword(String pw) {
        Cursor c = mydb.rawQuery("SELECT mainPassword FROM " + dbTableForMainPassword, null);
        //check if this is table is empty
        if (c.getCount() == 0) {
            //if it is then open the dialog and set password
            ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
            dialog.show();
            cv = new ContentValues();
            cv.put("mainPassword", pw);
            // This insert is the first main password row, so isFirstTime returns false from now
            // on.
            mydb.insert(dbTableForMainPassword, null, cv);
            // Runs for 5000 ms with ticks about every 1000 ms; each tick swaps in a new message
            // showing the whole seconds left.
            new CountDownTimer(5000, 1000) {
                Dialog shown; //the message of the last tick, replaced at each tick

                @Override
                public void onTick(long millisUntilFinished) {
                    // The spinner shown before the write is dismissed on the first tick, once the
                    // message is ready to take its place.
                    dialog.cancel();
                    if (shown != null) shown.cancel();
                    //a dialog to inform the user
                    final Dialog d = new Dialog(myContext);
                    shown = d;
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                    linearLayout.setVisibility(View.VISIBLE);
                    Button no = (Button) d.findViewById(R.id.no);
                    Button yes = (Button) d.findViewById(R.id.yes);
                    yes.setVisibility(View.GONE);
                    no.setVisibility(View.GONE);
                    TextView text = (TextView) d.findViewById(R.id.msg);
                    // Integer division of the remaining time, so 3700 ms left shows 3.
                    text.setText("Your Main Password created successfully! This message will close in " + millisUntilFinished / 1000);
                    d.show();
                }

                @Override
                public void onFinish() {
                    // Dismissing the last tick's message before starting LockScreen leaves no
                    // dialog over the lock screen.
                    shown.cancel();
                    Intent lockScreen = new Intent(myContext, LockScreen.class);
                    myContext.startActivity(lockScreen);
                }
            }.start();
        } else if (c.moveToFirst()) { //at this case, user changes his password
            // Change path: the table already has a row, and the cursor's first row gives the
            // current password that the update below matches on.
            ACProgressFlower dialog = new ACProgressFlower.Builder(myContext)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .fadeColor(myContext.getResources().getColor(R.color.mine_blue)).build();
            dialog.show();
            cv = new ContentValues();
            cv.put("mainPassword", pw);
            // Matching on the old value rewrites exactly the existing row, since mainPassword is
            // the table's primary key.
            mydb.update(dbTableForMainPassword, cv, "mainPassword=?", new String[]{c.getString(0)});
            new CountDownTimer(5000, 1000) {
                Dialog shown; //the message of the last tick, replaced at each tick

                @Override
                public void onTick(long millisUntilFinished) {
                    dialog.cancel();
                    if (shown != null) shown.cancel();
                    //a dialog to inform the user
                    final Dialog d = new Dialog(myContext);
                    shown = d;
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.custom_dialog);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(
                            android.graphics.Color.TRANSPARENT));
                    LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                    linearLayout.setVisibility(View.VISIBLE);
                    Button no = (Button) d.findViewById(R.id.no);
                    Button yes = (Button) d.findViewById(R.id.yes);
                    yes.setVisibility(View.GONE);
                    no.setVisibility(View.GONE);
                    TextView text = (TextView) d.findViewById(R.id.msg);
                    text.setText("Your Main Password created successfully! This message will close in " + millisUntilFinished / 1000);
                    d.show();
                }

                @Override
                public void onFinish() {
                    shown.cancel();
                    Intent lockScreen = new Intent(myContext, LockScreen.class);
                    myContext.startActivity(lockScreen);
                }
            }.start();
        }
        c.close();
    }

    /**
     * Replaces the main password only when oldpw equals the stored one; with no stored password
     * nothing happens and no dialog appears.
     */
    public void changeMainPassword(String oldpw, String pw) {
        final Cursor c = mydb.rawQuery("SELECT mainPassword FROM " + dbTableForMainPassword, null);
        if (c.moveToFirst()) {
            //check if old password the user just gave is the correct one
            if (oldpw.equals(c.getString(0))) {
                // oldpw has just been compared with the stored value, so matching on it in the
                // update rewrites the current row.
                cv = new ContentValues();
                cv.put("mainPassword", pw);
                // The success dialog then shows the new password in its message text.
                mydb.update(dbTableForMainPassword, cv, "mainPassword=?", new String[]{oldpw});

                //a dialog to inform the user
                final Dialog d = new Dialog(myContext);
                d.setCanceledOnTouchOutside(false);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.custom_dialog);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                linearLayout.setVisibility(View.VISIBLE);
                Button no = (Button) d.findViewById(R.id.no);
                Button yes = (Button) d.findViewById(R.id.yes);
                yes.setVisibility(View.GONE);
                TextView text = (TextView) d.findViewById(R.id.msg);
                text.setText("Your Main Password updated successfully! ( " + pw + " )");
                no.setText(" Close ");
                no.setOnClickListener(new View.OnClickListener() { //right button
                    @Override
                    public void onClick(final View v) {
                        d.cancel();
                    }
                });
                d.show();
            } else {
                //a dialog to inform the user
                final Dialog d = new Dialog(myContext);
                // Nothing is changed when the old password does not match; the dialog only lets
                // the user try again.
                d.setCanceledOnTouchOutside(false);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.custom_dialog);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                LinearLayout linearLayout = (LinearLayout) d.findViewById(R.id.twoButtonsL);
                linearLayout.setVisibility(View.VISIBLE);
                Button no = (Button) d.findViewById(R.id.no);
                Button yes = (Button) d.findViewById(R.id.yes);
                yes.setVisibility(View.GONE);
                TextView text = (TextView) d.findViewById(R.id.msg);
                text.setText("You gave wrong your current Main Password!");
                no.setText(" Try Again ");
                no.setOnClickListener(new View.OnClickListener() { //right button
                    @Override
                    public void onClick(final View v) {
                        d.cancel();
                    }
                });
                d.show();
            }
        }
        c.close();
    }

    /**
     * Returns the stored main password, or "" when none has been created.
     */
    public String loadMainPassword() {
        String pw = "";
        final Cursor c = mydb.rawQuery("SELECT mainPassword FROM " + dbTableForMainPassword, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                pw = c.getString(0);
            }
        }
        c.close();
        return pw;
    }

    /**
     * Replaces the stored pattern by matching the row whose value equals loadPattern(), which also
     * inserts "noPattern" first if the table is empty.
     */
    public void createPattern(String pt) {
        cv = new ContentValues();
        cv.put("patternString", pt);
        // loadPattern's return value is spliced into the WHERE clause as a quoted literal, so it
        // is used as text rather than a bound argument.
        mydb.update(dbTableForPattern, cv, "patternString='" + loadPattern() + "'", null);
    }

    /**
     * Returns the stored pattern string, seeding the table with "noPattern" when it is empty, so
     * the result is never null once the insert succeeds.
     */
    public String loadPattern() {
        String pt = null;
        // Makes sure all tables exist first, in the same way as loadLock.
        myHelper.onCreate(mydb);
        Cursor c = mydb.rawQuery("SELECT patternString FROM " + dbTableForPattern, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                pt = c.getString(0);
            }
        } else {
            //if there is no pattern inserted, add one
            cv = new ContentValues();
            // "noPattern" is the placeholder meaning no pattern has been set; createPattern later
            // overwrites this same row.
            cv.put("patternString", "noPattern");
            mydb.insert(dbTableForPattern, null, cv);
            c.close();
            c = mydb.rawQuery("SELECT patternString FROM " + dbTableForPattern, null);
            if (c.moveToFirst()) {
                pt = c.getString(0);
            }
        }
        c.close();
        return pt;
    }

    /**
     * Returns the stored lock option as the text "true" or "false", seeding "false" when the table
     * is empty.
     */
    public String loadLockOption() {
        String lockoption = null;
        myHelper.onCreate(mydb);
        Cursor c = mydb.rawQuery("SELECT lockoption FROM " + dbTableForLockOption, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                lockoption = c.getString(0);
            }
        } else {
            //if there is no lockoption, add one
            cv = new ContentValues();
            // Seeding "false" means a first call returns "false" and changeLockOption then has a
            // row to toggle.
            cv.put("lockoption", "false");
            mydb.insert(dbTableForLockOption, null, cv);
            c.close();
            c = mydb.rawQuery("SELECT lockoption FROM " + dbTableForLockOption, null);
            if (c.moveToFirst()) {
                lockoption = c.getString(0);
            }
        }
        c.close();
        return lockoption;
    }

    /**
     * Flips the stored option between "true" and "false"; each update matches only the current
     * value, and an empty table leaves nothing to flip.
     */
    public void changeLockOption() {
        final Cursor c = mydb.rawQuery("SELECT lockoption FROM " + dbTableForLockOption, null);
        if (c.moveToFirst()) {
            String lockoption = c.getString(0);
            if (lockoption.equals("true")) {
                //change to "false"
                cv = new ContentValues();
                cv.put("lockoption", "false");
                // A stored value other than "true" goes to the else branch, whose update matches
                // only "false".
                mydb.update(dbTableForLockOption, cv, "lockoption='true'", null);
            } else {
                //change to "true"
                cv = new ContentValues();
                cv.put("lockoption", "true");
                mydb.update(dbTableForLockOption, cv, "lockoption='false'", null);
            }
        }
        c.close();
    }

    /**
     * Returns true while no main password exists, and in that case also stores "password" as the
     * lock type.
     */
    public Boolean isFirstTime() {
        Boolean yes = false;
        Cursor c = mydb.rawQuery("SELECT mainPassword FROM " + dbTableForMainPassword, null);
        //check if this is table is empty
        if (c.getCount() == 0) {
            yes = true;
            //insert the type
            cv = new ContentValues();
            cv.put("locktype", "password");
            // locktype is the primary key, so a second call before a password exists tries the
            // same insert again, and SQLiteDatabase.insert returns -1 for the rejected row instead
            // of throwing.
            mydb.insert(dbTableForLock, null, cv);
        }
        c.close();
        return yes;
    }

    /**
     * Insert-or-update of the icon row keyed by the upper-cased account name, so an account has at
     * most one icon.
     */
    public void setIcon(String name, String icon) {
        final Cursor c = mydb.rawQuery("SELECT name FROM " + dbTableForIcons + " WHERE name=?", new String[]{name.toUpperCase()});
        // No existing row means insert; otherwise only the icon column is rewritten and the name
        // key stays the same.
        if (c.getCount() == 0) { //if there is no icon, insert
            cv = new ContentValues();
            cv.put("name", name.toUpperCase());
            cv.put("icon", icon);
            mydb.insert(dbTableForIcons, null, cv);
        } else { //if there is already an icon, update
            cv = new ContentValues();
            cv.put("icon", icon);
            mydb.update(dbTableForIcons, cv, "name=?", new String[]{name.toUpperCase()});
        }
        c.close();
    }

    /**
     * Returns the icon string for the upper-cased name, or "" when the account has none.
     */
    public String loadIcon(String name) {
        String temp = "";
        final Cursor c = mydb.rawQuery("SELECT icon FROM " + dbTableForIcons + " WHERE name=?", new String[]{name.toUpperCase()});
        if (c.moveToFirst()) {
            temp = c.getString(0);
        }
        c.close();
        return temp;
    }

    /**
     * Returns the icons in the table's own order, with no account names, so the list cannot be
     * paired with namesL by index.
     */
    public ArrayList<String> getAllIcons() {
        ArrayList<String> temp = new ArrayList<>();
        Cursor c = mydb.rawQuery("SELECT icon FROM " + dbTableForIcons, null); //get the icons
        c.moveToFirst();
        while (!(c.isAfterLast())) {
            String s = c.getString(0);
            temp.add(s);
            c.moveToNext();
        }
        c.close();
        return temp;
    }

    /**
     * True when an icon row exists for the upper-cased name; deleteAccount uses it before deleting
     * from the icons table.
     */
    public Boolean hasIcon(String name) {
        Boolean has = false;
        final Cursor c = mydb.rawQuery("SELECT name FROM " + dbTableForIcons + " WHERE name=?", new String[]{name.toUpperCase()});
        if (c.moveToFirst()) {
            has = true;
        }
        c.close();
        return has;
    }

    /**
     * Inserts the address upper-cased; address is the table's primary key, so inserting the same
     * address again is rejected.
     */
    public void setEmail(String address) {
        cv = new ContentValues();
        cv.put("address", address.toUpperCase());
        mydb.insert(dbTableForEmail, null, cv);
    }

    /**
     * Stores newEmail as given, without the upper-casing setEmail applies.
     */
    public void updateEmail(String newEmail) {
        cv = new ContentValues();
        cv.put("address", newEmail);
        // The row is found by its current value from getEmail(), so only the first stored address
        // is replaced.
        mydb.update(dbTableForEmail, cv, "address=?", new String[]{getEmail()});
    }

    /**
     * Returns the first stored address, or "" when the email table is empty.
     */
    public String getEmail() {
        String email = "";
        Cursor c = mydb.rawQuery("SELECT address FROM " + dbTableForEmail, null);
        if (c.moveToFirst()) {
            email = c.getString(0);
        }
        c.close();
        return email;
    }

    /**
     * Runs only when pws has rows, rewriting each account's info through a character substitution
     * and saving it back under the same name.
     */
    public void fixDbChars() {
        Cursor c = mydb.rawQuery("SELECT name FROM " + dbTable, null);
        if (c.getCount() != 0) {
            Cursor temp = mydb.query(dbTable, new String[]{"name", "info"}, null, null, null, null, null);
            temp.moveToFirst();
            while (!temp.isAfterLast()) {
                String s = temp.getString(1);
                // The substituted text is written back through bound ContentValues, so it is
                // stored as given.
                s = s.replaceAll("'","'");
                cv = new ContentValues();
                cv.put("info", s);
                mydb.update(dbTable, cv, "name=?", new String[]{temp.getString(0)});
                temp.moveToNext();
            }
            temp.close();
        }
        c.close();
    }

    /**
     * Opens the "Passwords" database at version 1 and defines its nine tables.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // SQLiteOpenHelper compares dbVersion with the version stored in the file and calls
            // onCreate for a new file or onUpgrade when dbVersion is higher.
            super(context, dbName, null, dbVersion);
        }

        /**
         * Each statement uses IF NOT EXISTS, so this is safe to run on an existing database;
         * loadLock, loadPattern and loadLockOption call it directly for that reason.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //all tables we use to store data
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTable + " (name TEXT" + " PRIMARY KEY" +
                    " NOT NULL, pw TEXT NOT NULL, info TEXT, hasInfo TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableMore + " (name TEXT" + " PRIMARY KEY" +
                    " NOT NULL, dateF DATETIME NOT NULL, used INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForIcons + " (name TEXT" + " PRIMARY KEY" +
                    " NOT NULL, icon TEXT NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForSorting + " (sortby TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForLock + " (locktype TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForMainPassword + " (mainPassword TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForPattern + " (patternString TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForEmail + " (address TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableForLockOption + " (lockoption TEXT" + " PRIMARY KEY" +
                    " NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table is dropped and onCreate runs after it, recreating that one table empty
            // while the tables not yet dropped are left as they are; by the end every table is
            // empty and all stored data is gone.
            db.execSQL("DROP TABLE IF EXISTS " + dbTable);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForLock);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForMainPassword);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForPattern);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForEmail);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableMore);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForSorting);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForLockOption);
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + dbTableForIcons);
            onCreate(db);
        }
    }
}
