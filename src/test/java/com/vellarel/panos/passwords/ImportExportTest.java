/*
 * Exercises MainMenu's drawer items for exporting every account to a text file and importing one
 * back. The file picker is answered with a URI built by the real FilePickerFragment, so MainMenu
 * resolves it as it would on a device. The asserts fix the format: a numbered "n." line, the name,
 * "------", the password, "------", the info lines, then the END line. A successful import or
 * export finishes MainMenu and starts a new one, which pick returns for the checks. reset clears
 * the static fields that would otherwise carry over between tests.
 */
package com.vellarel.panos.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerFragment;
import com.nononsenseapps.filepicker.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Export all and import through MainMenu's drawer and the real FilePickerActivity's answer. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * The line that closes each entry in the exported file.
	 */
	private static final String END = "-.-.-.-.-.-.-.-";
	private File storage;

	@Before
	public void reset() {
		// These MainMenu flags are static and start each test at -1.
		MainMenu.cameFromPickerWithWrongFile = -1;
		MainMenu.passwordsSaved = -1;
		DatabaseStuff.namesL.clear();
		DatabaseStuff.passwordsL.clear();
		DatabaseStuff.infoL.clear();
		DatabaseStuff.size = 0;
		// The root of external storage; pick checks that the picker opens there.
		storage = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	@Test
	public void exportAllWritesEachAccountInTheListOrderIntoTheChosenFolder() throws Exception {
		// The list is read from a MainMenu started after seeding, so the export follows the "used"
		// order.
		seedUsedOrder(Screens.start(MainMenu.class));
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File folder = new File(storage, "backup");
		assertTrue(folder.mkdirs());

		// Export asks the picker for a folder (MODE_DIR) and writes passwords.txt into it.
		pick(exportAll(Screens.start(MainMenu.class)), FilePickerActivity.MODE_DIR, folder);

		assertNull(ShadowToast.getTextOfLatestToast()); // not "File failed to create"
		assertEquals("File 'passwords.txt' created!", Screens.message());
		// Order by uses: ZETA 2, MIKE 1, ALPHA 0. A two-line info is written as two lines, and an
		// empty info leaves an empty line before END.
		assertEquals("1.\nZETA\n------\nz3\n------\nzz\n" + END + "\n"
				+ "2.\nMIKE\n------\nm2\n------\n\n" + END + "\n"
				+ "3.\nALPHA\n------\na1\n------\nfirst line\nsecond line\n" + END + "\n",
				read(new File(folder, "passwords.txt")));
	}

	@Test
	public void importAddsEachAccountOfTheChosenTxtFile() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Any name ending in .txt can be imported; the file is not named passwords.txt.
		File file = new File(storage, "keep/mine.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("1.\nBANK\n------\npa55\n------\ncard 1234\npin in the drawer\n" + END + "\n"
				+ "2.\nMAIL\n------\nm@il\n------\n\n" + END + "\n").getBytes(StandardCharsets.UTF_8));
		MainMenu main = Screens.start(MainMenu.class);
		drawer(main, 0);

		MainMenu next = pick(main, FilePickerActivity.MODE_FILE, file);

		assertEquals("File imported", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("BANK", "MAIL"), listed(next));
		// The info lines between the second "------" and END are joined with newlines.
		assertEquals(Arrays.asList("pa55", "card 1234\npin in the drawer"), account(next, "BANK"));
		assertEquals(Arrays.asList("m@il", ""), account(next, "MAIL"));
	}

	@Test
	public void anExportImportedIntoAFreshInstallGivesBackTheSameAccounts() throws Exception {
		MainMenu main = Screens.start(MainMenu.class);
		seedUsedOrder(main);
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(exportAll(Screens.start(MainMenu.class)), FilePickerActivity.MODE_DIR, storage);
		List<List<String>> before = Arrays.asList(account(main, "ALPHA"), account(main, "MIKE"), account(main, "ZETA"));

		// Deleting the "Passwords" database stands in for a new install; the exported file stays
		// in storage.
		assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("Passwords"));
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainMenu fresh = Screens.start(MainMenu.class);
		assertEquals(0, listed(fresh).size());
		drawer(fresh, 0);
		// The folder chosen for the export was the storage root, so the file is read from there.
		MainMenu next = pick(fresh, FilePickerActivity.MODE_FILE, new File(storage, "passwords.txt"));

		assertEquals(Arrays.asList("ALPHA", "MIKE", "ZETA"), listed(next));
		assertEquals(before, Arrays.asList(account(next, "ALPHA"), account(next, "MIKE"), account(next, "ZETA")));
	}

	@Test
	public void importKeepsInfoLinesThatAreShortOrBeginWithANumberAndADot() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		File file = new File(storage, "passwords.txt");
		// "7" is a one-character line and "2. press reset" begins like an entry's "n." header;
		// both must stay in the info.
		Files.write(file.toPath(), ("1.\nDOOR\n------\nd1\n------\ndoor code:\n7\n" + END + "\n"
				+ "2.\nROUTER\n------\nr2\n------\nsetup:\n2. press reset\n" + END + "\n").getBytes(StandardCharsets.UTF_8));
		MainMenu main = Screens.start(MainMenu.class);
		drawer(main, 0);

		MainMenu next = pick(main, FilePickerActivity.MODE_FILE, file);

		assertEquals(Arrays.asList("DOOR", "ROUTER"), listed(next));
		assertEquals(Arrays.asList("d1", "door code:\n7"), account(next, "DOOR"));
		assertEquals(Arrays.asList("r2", "setup:\n2. press reset"), account(next, "ROUTER"));
	}

	@Test
	public void exportIsRefusedWithoutPermissionOrAccounts() {
		MainMenu main = exportAll(Screens.start(MainMenu.class));
		// The first export asks for WRITE_EXTERNAL_STORAGE, and the denial is fed back.
		deny(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("You cannot use this function until you give WRITE permission", Screens.message());

		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		exportAll(main);
		// With the permission but no accounts no picker is started, as the next assert checks.
		assertEquals("You have no data to export!", Screens.message());
		assertNull(Screens.opened(main));
	}

	@Test
	public void importIsRefusedWithoutPermissionOrForAFileNotEndingInTxt() throws Exception {
		MainMenu main = Screens.start(MainMenu.class);
		drawer(main, 0);
		deny(main, Manifest.permission.READ_EXTERNAL_STORAGE);
		assertEquals("You cannot use this function until you give READ permission", Screens.message());
		assertNull(Screens.opened(main));

		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		File csv = new File(storage, "mine.csv");
		// The contents are valid; only the .csv ending gets the file refused.
		Files.write(csv.toPath(), ("1.\nBANK\n------\npa55\n------\ninfo\n" + END + "\n").getBytes(StandardCharsets.UTF_8));
		drawer(main, 0);
		MainMenu next = pick(main, FilePickerActivity.MODE_FILE, csv);
		assertEquals("The selected file has not the right format. Only '.txt' files are supported, which exported from this app!",
				Screens.message());
		assertEquals(0, listed(next).size());

		drawer(next, 0);
		long shown = Screens.showing();
		// The picker's intent is answered as cancelled.
		shadowOf(next).receiveResult(shadowOf(next).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Screens.idle();
		assertEquals("the picker cancelled: no progress left", shown, Screens.showing());
		assertTrue(next.isFinishing());
	}

	/** ALPHA, MIKE, ZETA (info of two lines, empty, one line), listed under "used" as ZETA, MIKE, ALPHA. */
	private static void seedUsedOrder(Activity activity) {
		Screens.addAccount(activity, "alpha", "a1", "first line\nsecond line");
		Screens.addAccount(activity, "mike", "m2", "");
		Screens.addAccount(activity, "zeta", "z3", "zz");
		DatabaseStuff db = new DatabaseStuff(activity).open();
		// Sorting is loaded before it is set, and names are upper-cased, so uses are recorded
		// under ZETA and MIKE.
		db.loadSorting();
		db.setSorting("used");
		db.setUsage("ZETA");
		db.setUsage("ZETA");
		db.setUsage("MIKE");
		db.close();
	}

	private static void drawer(MainMenu main, int position) {
		ListView nav = main.findViewById(R.id.navList);
		// The row's own view is passed; position 0 is Import and 1 is Export, as the tests use
		// them.
		nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
		Screens.idle();
	}

	private static MainMenu exportAll(MainMenu main) {
		drawer(main, 1);
		assertEquals("Export data", Screens.message());
		Screens.press(R.id.yes);
		return main;
	}

	/** Opens the picker main started, answers with chosen as the library gives it, and starts the next MainMenu. */
	private MainMenu pick(MainMenu main, int mode, File chosen) {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), started.getComponent().getClassName());
		// The picker must get the expected mode and start at the storage root.
		assertEquals(mode, started.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
		assertEquals(storage.getPath(), started.getStringExtra(FilePickerActivity.EXTRA_START_PATH));
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
		// The real picker activity is built from the intent, and its fragment turns the chosen
		// file into the URI that MainMenu then receives.
		Uri uri = ((FilePickerFragment) picker.getSupportFragmentManager().findFragmentByTag("filepicker_fragment")).toUri(chosen);
		assertEquals("content://com.vellarel.panos.passwords.provider/root" + chosen.getAbsolutePath(), uri.toString());
		// The URI uses the app's provider authority, and the library's Utils maps it back to the
		// same file.
		assertEquals(chosen.getAbsoluteFile(), Utils.getFileForUri(uri));

		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
		Screens.idle();
		// On a picker result MainMenu finishes and starts a replacement, which is returned.
		assertTrue(main.isFinishing()); // the next MainMenu takes its place
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		return Screens.start(MainMenu.class, next);
	}

	private static void deny(MainMenu main, String permission) {
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// Exactly this one permission must have been asked for.
		assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		Screens.idle();
	}

	private static void grant(String permission) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
	}

	/** The names MainMenu lists. */
	private static List<String> listed(MainMenu main) {
		ListView list = main.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("txt").toString());
		return names;
	}

	/** The stored password and info. */
	private static List<String> account(Activity activity, String name) {
		DatabaseStuff db = new DatabaseStuff(activity).open();
		List<String> account = db.getAccount(name);
		db.close();
		return account;
	}

	private static String read(File file) throws Exception {
		// Read as UTF-8 to match how these tests write their files.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
