/*
 * Drives the account screens under Robolectric and checks what the user would see: list rows,
 * dialog messages, toasts, stored rows and the activity started next. Each test seeds accounts
 * through add, which writes through Screens.addAccount on a bare seed activity and can also set an
 * icon through DatabaseStuff. The screen under test is then started with Screens.start and driven
 * by clicks, typed text and dialog presses. MainMenu, AccountManager and DatabaseStuff keep static
 * fields, so setUp resets them before each test, and tearDown destroys the shared ImageLoader.
 * Helpers such as open, sortBy and upload chain a tap to the activity it starts, checking the
 * target class before starting it.
 */
package com.vellarel.panos.passwords;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The account jobs of MainMenu, Add, AccountManager, DatabaseStuff and CustomAdapter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the rounded icon is checked by its legacy description
public class AccountsTest {

	/**
	 * A plain Activity used only as a Context for creating the user and opening DatabaseStuff, so
	 * seeding never goes through the screens being tested.
	 */
	private Activity seed;

	@Before
	public void setUp() {
		// These statics outlive a test in the same JVM, so the list position, the open account's
		// name and DatabaseStuff's cached lists and size are cleared to keep one test's state out
		// of the next.
		MainMenu.firstVisibleItemPos = 0;
		AccountManager.name = null;
		DatabaseStuff.namesL.clear();
		DatabaseStuff.passwordsL.clear();
		DatabaseStuff.infoL.clear();
		DatabaseStuff.size = 0;
		seed = Robolectric.buildActivity(Activity.class).setup().get();
		Screens.createUser(seed, "main1234");
		// The seed's own started intents are dropped so that next() in a test sees only the
		// activities the screens start.
		shadowOf(seed).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		// CustomAdapter initialises this process-wide loader when it is first needed; destroying
		// it here means each test starts with an uninitialised loader.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	@Test
	public void mainMenuListsAccountsWithIconsAndSortsByNameDateOrUse() {
		add("Zeta", "pz", "", null);
		add("Alpha", "pa", "", "" + R.drawable._github);
		// The picture is never written; only the URI handed to the row is checked.
		String picture = new File(seed.getFilesDir(), "icons/resIcon_0.jpeg").getAbsolutePath();
		add("Mid", "pm", "", picture);
		MainMenu m = Screens.start(MainMenu.class);
		assertEquals("Your entries (3)", m.getTitle().toString());
		// Names come back upper-cased ("Zeta" is listed as ZETA) and sorted by name by default.
		assertEquals(asList("ALPHA", "MID", "ZETA"), names(m));
		ListAdapter a = list(m).getAdapter();
		assertEquals(asList("drawable://" + R.drawable._github, "file:///" + picture, "drawable://" + R.drawable.default_icon),
				asList(img(a, 0), img(a, 1), img(a, 2)));

		// Dates and use counts are edited straight in table pws2, so the date and use orders can
		// be set up without waiting or tapping rows.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(seed.getDatabasePath("Passwords").getPath(), null, 0);
		sql.execSQL("UPDATE pws2 SET dateF='2020-01-01', used=2 WHERE name='ZETA'");
		sql.execSQL("UPDATE pws2 SET dateF='2021-01-01', used=0 WHERE name='ALPHA'");
		sql.execSQL("UPDATE pws2 SET dateF='2022-01-01', used=5 WHERE name='MID'");
		sql.close();
		// Dates ascend: ZETA 2020, ALPHA 2021, MID 2022. sortBy returns the newly started
		// MainMenu, which replaces m.
		m = sortBy(m, R.id.date);
		assertEquals(asList("ZETA", "ALPHA", "MID"), names(m));
		// Use counts descend: MID 5, ZETA 2, ALPHA 0.
		m = sortBy(m, R.id.used);
		assertEquals(asList("MID", "ZETA", "ALPHA"), names(m));
		m = sortBy(m, R.id.name);
		assertEquals(asList("ALPHA", "MID", "ZETA"), names(m));
	}

	@Test
	public void searchFiltersByStartAndItsContextMenuViewsExportsAndDeletes() throws Exception {
		add("GitHub", "pg", "ig", null);
		add("Gmail", "pm", "im", null);
		add("Bing", "pb", "ib", null);
		add("Go/Pro", "pp", "ip", null); // no file name
		MainMenu m = Screens.start(MainMenu.class);
		menu(m, R.id.search);
		assertTrue(m.findViewById(R.id.searchBarField).isShown());
		// The search matches the start of the name, so BING, which ends in G, is left out.
		Screens.type(m, R.id.searchField, "g");
		assertEquals(asList("GITHUB", "GMAIL", "GO/PRO"), names(m));

		ListView l = list(m);
		// Row 2 of the filtered list is GO/PRO; the slash makes its export file impossible to
		// create, which yields the failure toast.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 2, 2);
		Screens.dialog().findViewById(R.id.export).performClick();
		Screens.press(R.id.yes);
		assertEquals("File failed to create", ShadowToast.getTextOfLatestToast());
		add("Alpha", "pa", "ia", null); // after the failed export, which leaves the next one right
		// The listener still points at the filtered rows GITHUB, GMAIL, GO/PRO, so row 1 is GMAIL.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
		Dialog context = Screens.dialog();
		assertEquals("GMAIL", ((TextView) context.findViewById(R.id.title)).getText().toString());
		context.findViewById(R.id.view_edit).performClick();
		// View/Edit starts AccountManager and leaves the chosen name in the static
		// AccountManager.name.
		next(m, AccountManager.class);
		assertEquals("GMAIL", AccountManager.name);

		context.findViewById(R.id.export).performClick();
		Screens.press(R.id.yes);
		assertEquals("A text file ('GMAIL.txt') created in your device storage!", Screens.message());
		// The export goes to NAME.txt at the root of external storage as three labelled lines with
		// no trailing newline.
		File file = new File(Environment.getExternalStorageDirectory(), "GMAIL.txt");
		assertEquals("account name: GMAIL\npassword: pm\ninfo: im", new String(Files.readAllBytes(file.toPath())));

		context.findViewById(R.id.delete).performClick();
		// Lets the main looper run so the delete confirmation dialog is showing.
		Screens.idle();
		assertTrue(Screens.message().startsWith("Are you sure you want to delete GMAIL?"));
		Screens.press(R.id.yes);
		// Confirming the delete starts a new MainMenu; the remaining names are read straight from
		// the database.
		next(m, MainMenu.class);
		assertEquals(asList("ALPHA", "BING", "GITHUB", "GO/PRO"), all());
	}

	@Test
	public void addStoresTheAccountWithTheIconPickedFromEveryIcon() {
		add("Bank", "b1", "", null);
		MainMenu m = Screens.start(MainMenu.class);
		Screens.click(m, R.id.add);
		// Add is started with the intent MainMenu sent, so it gets the same extras as on a device.
		Add a = Screens.start(Add.class, next(m, Add.class));
		Screens.type(a, R.id.name, "Chat");
		Screens.type(a, R.id.pw, "c1");
		Screens.type(a, R.id.info, "my chat");
		Screens.click(a, R.id.iconImg);
		pickIcon("Viber");
		Screens.click(a, R.id.ok);
		// The stored name is upper-cased, and the success message uses that form.
		assertEquals("Account CHAT added successfully!", Screens.message());
		Screens.press(R.id.no);
		assertEquals(MainMenu.class.getName(), Screens.opened(a));
		assertEquals(asList("BANK", "CHAT"), all());
		assertEquals(asList("c1", "my chat"), stored("CHAT"));
		// A picked built-in icon is stored as its drawable id written as a decimal string.
		assertEquals("" + R.drawable._viber, icon("CHAT"));
	}

	@Test
	public void addWithAnExistingNameLeavesThatAccountsIcon() {
		add("Bank", "b1", "", "" + R.drawable._paypal);
		Add a = Screens.start(Add.class);
		// "bank" clashes with BANK, so the name check ignores case and the icon picked for the
		// refused add is never written.
		Screens.type(a, R.id.name, "bank");
		Screens.type(a, R.id.pw, "b2");
		Screens.click(a, R.id.iconImg);
		pickIcon("Skype");
		Screens.click(a, R.id.ok);
		assertEquals("Account BANK already exists!", Screens.message());
		assertEquals("" + R.drawable._paypal, icon("BANK"));
	}

	@Test
	public void uploadAsksToReadThenStoresTheRoundedPictureAndTakeShowsTheGdprNotice() throws Exception {
		add("Bank", "b1", "", null);
		Add a = Screens.start(Add.class);
		Screens.click(a, R.id.iconImg);
		Screens.press(R.id.upload);
		// Upload first asks for READ_EXTERNAL_STORAGE; the denial is then fed back by hand through
		// onRequestPermissionsResult.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		Screens.idle();
		assertEquals("You cannot use this function until you give READ permission", Screens.message());

		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// A 300 x 300 PNG filled with one colour is written to the cache so the gallery answer has
		// a real file to decode.
		File png = new File(a.getCacheDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Screens.click(a, R.id.iconImg);
		upload(a, png);
		// From Add the saved icon is named resIcon_-1.jpeg under the files dir, and from
		// AccountManager editing PHOTO it is resIcon_0.jpeg.
		File saved = new File(a.getFilesDir(), "icons/resIcon_-1.jpeg");
		assertTrue(saved.exists());
		assertEquals(" resIcon_-1.jpeg ", ((TextView) a.findViewById(R.id.iconTxt)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iconImg)).getDrawable()).getBitmap();
		// With LEGACY graphics Robolectric bitmaps carry a text record of what was done to them,
		// so this shows the picture was scaled to 200 x 200, as Rounder.getCroppedBitmap does with
		// size 200.
		assertTrue(shadowOf(shown).getDescription().contains("photo.png scaled to 200 x 200"));
		Screens.click(a, R.id.iconImg);
		Screens.press(R.id.ok); // nothing picked from the list: the uploaded picture stays
		assertEquals(" resIcon_-1.jpeg ", ((TextView) a.findViewById(R.id.iconTxt)).getText().toString());

		Screens.type(a, R.id.name, "Photo");
		Screens.type(a, R.id.pw, "p1");
		Screens.click(a, R.id.ok);
		// An uploaded icon is stored as the absolute path of the saved file.
		assertEquals(saved.getAbsolutePath(), icon("PHOTO"));

		Screens.click(a, R.id.iconImg);
		Screens.press(R.id.take);
		assertEquals("Due to GDPR laws, this feature will be available when the needed legal procedures are completed!", Screens.message());

		AccountManager v = open("PHOTO");
		Screens.click(v, R.id.edit);
		Screens.click(v, R.id.iconImg);
		upload(v, png);
		Screens.click(v, R.id.iconImg);
		Screens.press(R.id.ok);
		assertEquals(" resIcon_0.jpeg ", ((TextView) v.findViewById(R.id.iconTxt)).getText().toString());
	}

	@Test
	public void addRefusesBadNamesAndPasswords() {
		add("Bank", "b1", "", null);
		Add a = Screens.start(Add.class);
		String empty = "Fields 'Name' and 'Password' can't be empty or start with space!";
		String length = "Name have to contain at least 2 characters and at most 20!";
		// Cases: empty or space-led name or password, an apostrophe, a name of 1 or 21 characters
		// (limits 2 to 20), and an existing name in another case.
		String[][] cases = {
				{"", "pw", empty}, {" Shop", "pw", empty}, {"Shop", "", empty}, {"Shop", " pw", empty},
				{"O'Hara", "pw", "Field 'Name' can't contain character (')!"},
				{"S", "pw", length}, {"ABCDEFGHIJKLMNOPQRSTU", "pw", length},
				{"bank", "pw", "Account BANK already exists!"}};
		for (String[] c : cases) {
			Screens.type(a, R.id.name, c[0]);
			Screens.type(a, R.id.pw, c[1]);
			Screens.click(a, R.id.ok);
			// The name/password pair is the assertion message, so a failure shows which case
			// broke; pressing No closes each message before the next try.
			assertEquals(c[0] + "/" + c[1], c[2], Screens.message());
			Screens.press(R.id.no);
		}
		assertEquals(asList("BANK"), all());
		// The seeded BANK keeps password b1 and empty info after every refusal.
		assertEquals(asList("b1", ""), stored("BANK"));
	}

	@Test
	public void tappingARowShowsTheAccountLockedCopiesItsPasswordAndCountsTheUse() {
		add("Zoo", "z1", "iz", null);
		add("Bank", "b1", "ib", null);
		add("Mail", "m1", "im", "" + R.drawable._gmail);
		AccountManager v = open("MAIL");
		EditText name = v.findViewById(R.id.name), pw = v.findViewById(R.id.pw), info = v.findViewById(R.id.info);
		assertEquals(asList("MAIL", "m1", "im"), asList(name.getText().toString(), pw.getText().toString(), info.getText().toString()));
		// The fields stay disabled until Edit is pressed.
		assertFalse(name.isEnabled() || pw.isEnabled() || info.isEnabled() || v.findViewById(R.id.iconTxt).isEnabled());
		ImageView iconImg = v.findViewById(R.id.iconImg);
		assertEquals(R.drawable._gmail, shadowOf(iconImg.getDrawable()).getCreatedFromResId());
		Dialog before = Screens.dialog();
		Screens.click(v, R.id.iconImg);
		// While locked, tapping the icon opens no new dialog: the latest dialog is still the one
		// from before.
		assertSame(before, Screens.dialog());
		Screens.click(v, R.id.copy);
		assertEquals("Copied to clipboard!", ShadowToast.getTextOfLatestToast());
		assertEquals("m1", ((ClipboardManager) v.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// Each open taps the row again, so ZOO ends with 2 uses, MAIL with 1 and BANK with 0,
		// which gives the "used" order ZOO, MAIL, BANK.
		open("ZOO");
		open("ZOO");
		DatabaseStuff db = db();
		// The order is set through DatabaseStuff instead of the Sort dialog.
		db.setSorting("used");
		db.close();
		assertEquals(asList("ZOO", "MAIL", "BANK"), names(Screens.start(MainMenu.class)));
	}

	@Test
	public void editRestoresThenSavesPasswordInfoAndIconThenRenamesKeepingTheIcon() {
		add("Bank", "b1", "ib", "" + R.drawable._paypal);
		add("Mail", "m1", "im", null);
		AccountManager v = open("BANK");
		Screens.click(v, R.id.edit);
		assertTrue(v.findViewById(R.id.name).isEnabled() && v.findViewById(R.id.pw).isEnabled() && v.findViewById(R.id.info).isEnabled());
		Screens.type(v, R.id.name, "x");
		Screens.type(v, R.id.pw, "y");
		Screens.type(v, R.id.info, "z");
		// Restore puts back the stored values and drops the three edits.
		Screens.click(v, R.id.restore);
		assertEquals(asList("BANK", "b1", "ib"), fields(v));

		Screens.type(v, R.id.pw, "b2");
		Screens.type(v, R.id.info, "ib2");
		// Here the icon dialog is opened from the icon's text rather than its image.
		Screens.click(v, R.id.iconTxt);
		pickIcon("Skype");
		Screens.click(v, R.id.save);
		assertEquals("Are you sure you want to update BANK?", Screens.message());
		Screens.press(R.id.yes);
		assertEquals("Account updated successfully!", Screens.message());
		assertEquals(asList("b2", "ib2"), stored("BANK"));
		assertEquals("" + R.drawable._skype, icon("BANK"));

		Screens.click(v, R.id.edit);
		Screens.type(v, R.id.name, "CASH");
		Screens.click(v, R.id.save);
		// A rename is confirmed with both the old and the new name.
		assertEquals("Are you sure you want to update BANK to CASH?", Screens.message());
		Screens.press(R.id.yes);
		assertEquals("Account updated successfully!", Screens.message());
		// Pressing No on the success dialog reopens AccountManager, now with the new name.
		Screens.press(R.id.no);
		assertEquals(AccountManager.class.getName(), Screens.opened(v));
		assertEquals("CASH", AccountManager.name);
		assertEquals(asList("CASH", "MAIL"), all());
		assertEquals(asList("b2", "ib2"), stored("CASH"));
		// The icon moves to the new name, and the old name keeps none.
		assertEquals("" + R.drawable._skype, icon("CASH"));
		assertNull(icon("BANK"));
	}

	@Test
	public void aPickedIconIsWrittenOnlyWhenTheUpdateIsConfirmed() {
		add("Cash", "c1", "ic", "" + R.drawable._paypal);
		add("Mail", "m1", "im", null);
		AccountManager v = open("CASH");
		Screens.click(v, R.id.edit);
		Screens.click(v, R.id.iconTxt);
		pickIcon("Skype");
		Screens.click(v, R.id.save);
		// Cancelling the update leaves the stored icon as it was.
		Screens.press(R.id.no); // Cancel
		assertEquals("" + R.drawable._paypal, icon("CASH"));

		Screens.click(v, R.id.edit);
		Screens.type(v, R.id.name, "Mail");
		Screens.click(v, R.id.save);
		// A rename onto an existing account is refused, and neither account's icon changes.
		assertEquals("Account MAIL already exists!", Screens.message());
		assertEquals("" + R.drawable._paypal, icon("CASH"));
		assertNull(icon("MAIL"));

		Screens.click(v, R.id.edit);
		Screens.type(v, R.id.name, "SAFE");
		Screens.click(v, R.id.save);
		// The Skype pick from the cancelled save is still pending, so confirming the rename writes
		// it under SAFE without picking again.
		Screens.press(R.id.yes); // Continue
		assertEquals("" + R.drawable._skype, icon("SAFE"));
		assertNull(icon("CASH"));
	}

	@Test
	public void editRefusesAnExistingNameAndEmptyFields() {
		add("Bank", "b1", "ib", null);
		add("Mail", "m1", "im", null);
		AccountManager v = open("BANK");
		Screens.click(v, R.id.edit);
		// Edit's empty-field message has no "start with space" clause, unlike Add's.
		String[][] cases = {
				{"Mail", "b1", "Account MAIL already exists!"},
				{"", "b1", "Fields 'Name' and 'Password' can't be empty!"},
				{"BANK", "", "Fields 'Name' and 'Password' can't be empty!"}};
		for (String[] c : cases) {
			Screens.type(v, R.id.name, c[0]);
			Screens.type(v, R.id.pw, c[1]);
			Screens.click(v, R.id.save);
			assertEquals(c[2], Screens.message());
			Screens.press(R.id.no);
		}
		assertEquals(asList("BANK", "MAIL"), all());
		assertEquals(asList("b1", "ib"), stored("BANK"));
		assertEquals(asList("m1", "im"), stored("MAIL"));
	}

	@Test
	public void deleteAsksThenCancelKeepsOrContinueRemovesTheAccountEverywhere() {
		add("Bank", "b1", "ib", "" + R.drawable._paypal);
		add("Mail", "m1", "im", null);
		AccountManager v = open("BANK");
		Screens.click(v, R.id.delete);
		// The confirmation lists the password and info, each followed by a newline.
		assertEquals("Are you sure you want to delete BANK?\npassword: b1\ninfo: ib\n", Screens.message());
		Screens.press(R.id.no);
		assertEquals(asList("BANK", "MAIL"), all());

		Screens.click(v, R.id.delete);
		Screens.press(R.id.yes);
		assertEquals(asList("MAIL"), all());
		assertEquals(asList(), stored("BANK"));
		assertNull(icon("BANK"));
		assertTrue(Screens.message().startsWith("Account BANK deleted successfully!"));
		// Nothing has been started yet: MainMenu opens only after a countdown.
		assertNull(Screens.opened(v));
		long shown = Screens.showing(); // with the first countdown message
		Screens.wait(2);
		// After two waits the number of dialogs showing has not grown, so each countdown message
		// replaces the one before.
		assertEquals("one countdown message at a time", shown, Screens.showing());
		Screens.wait(5);
		assertEquals(MainMenu.class.getName(), Screens.opened(v));
		// After five more waits MainMenu has started and the countdown dialog is gone, leaving one
		// dialog fewer.
		assertEquals(shown - 1, Screens.showing());
	}

	// --- helpers ---

	private void add(String name, String pw, String info, String icon) {
		Screens.addAccount(seed, name, pw, info);
		// A null icon leaves the account with none, which the list shows as the default drawable.
		if (icon != null) {
			DatabaseStuff db = db();
			db.setIcon(name, icon);
			db.close();
		}
	}

	/**
	 * Each helper opens and closes its own DatabaseStuff so no connection stays open while screens
	 * start.
	 */
	private DatabaseStuff db() {
		DatabaseStuff db = new DatabaseStuff(seed);
		db.open();
		return db;
	}

	private List<String> all() {
		DatabaseStuff db = db();
		List<String> all = db.getAllAccounts();
		db.close();
		return all;
	}

	private List<String> stored(String name) {
		DatabaseStuff db = db();
		List<String> account = db.getAccount(name);
		db.close();
		return account;
	}

	private String icon(String name) {
		DatabaseStuff db = db();
		// Gives null when the account has no icon, so tests can assert that an icon was removed.
		String icon = db.hasIcon(name) ? db.loadIcon(name) : null;
		db.close();
		return icon;
	}

	private static ListView list(Activity m) {
		return m.findViewById(android.R.id.list);
	}

	private static String img(ListAdapter a, int i) {
		// Each row's item is a map whose "img" key holds the URI given to the image loader.
		return ((Map<?, ?>) a.getItem(i)).get("img").toString();
	}

	/** The names the list's rows show. */
	private static List<String> names(Activity m) {
		ListView l = list(m);
		List<String> names = new ArrayList<>();
		// The null check gives an empty list when MainMenu set no adapter.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			names.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.optionName)).getText().toString());
		return names;
	}

	private static List<String> fields(Activity v) {
		List<String> f = new ArrayList<>();
		for (int id : new int[]{R.id.name, R.id.pw, R.id.info})
			f.add(((TextView) v.findViewById(id)).getText().toString());
		return f;
	}

	/** Presses Upload in the open icon dialog and hands back this picture from the gallery; the background task runs. */
	private static void upload(Activity a, File picture) {
		Screens.press(R.id.upload);
		// Upload starts a chooser for a result; the intent it wraps must be ACTION_GET_CONTENT.
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// AsyncTasks are sent to a paused executor so runAll runs the background save at a known
		// point, and idle then delivers its result on the main looper.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		background.runAll();
		Screens.idle();
	}

	/** Taps a menu item of MainMenu's title bar. */
	private static void menu(MainMenu m, int id) {
		// The activity fills the menu through its own onCreateOptionsMenu, so the item ids resolve
		// just as in the title bar.
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
		Screens.idle();
	}

	/** The screen the activity opened last, checked to be the one expected. */
	private static Intent next(Activity a, Class<?> screen) {
		// Each call takes the next started intent off the queue, so consecutive calls see
		// consecutive activities.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Picks an order in the Sort dialog and starts the MainMenu it opens. */
	private static MainMenu sortBy(MainMenu m, int choice) {
		menu(m, R.id.sort);
		Screens.dialog().findViewById(choice).performClick();
		Screens.idle();
		return Screens.start(MainMenu.class, next(m, MainMenu.class));
	}

	/** Taps the account's row in a new MainMenu and starts the AccountManager it opens. */
	private static AccountManager open(String name) {
		MainMenu m = Screens.start(MainMenu.class);
		// The row index is found by name because the list is sorted and names are upper-cased.
		int row = names(m).indexOf(name);
		list(m).performItemClick(null, row, row);
		return Screens.start(AccountManager.class, next(m, AccountManager.class));
	}

	/** Checks that the open icon dialog offers all 85 icons, each beside its own name, then picks one and presses OK. */
	private void pickIcon(String name) {
		ListView l = Screens.dialog().findViewById(R.id.iconList);
		ListAdapter a = l.getAdapter();
		// All 85 icons must be offered.
		assertEquals(85, a.getCount());
		int pick = -1;
		for (int i = 0; i < a.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) a.getItem(i);
			String shown = row.get("optionName").toString();
			String file = seed.getResources().getResourceEntryName(Integer.parseInt(row.get("optionIcon").toString()));
			// The shown name, lower-cased and stripped of spaces and dots, must start the
			// drawable's entry name after "_", up to six characters: "Viber" becomes "viber" and
			// the file must start "_viber".
			String key = shown.toLowerCase().replaceAll("[ .]", "");
			assertTrue(shown + " shows " + file, file.startsWith("_" + key.substring(0, Math.min(6, key.length()))));
			if (shown.equals(name))
				pick = i;
		}
		l.performItemClick(null, pick, pick);
		Screens.press(R.id.ok);
	}
}
