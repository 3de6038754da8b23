/*
 * Robolectric tests cover the password generator, the Settings screen, ChangeMainPassword and the
 * MainMenu drawer. They drive screens through Screens and check the latest dialog message, the
 * next queued intent and values read from DatabaseStuff. Only the recovery-email tests start a
 * GreenMail server, yet stopMail runs after every test. user() gives each test a stored main
 * password "old1" on a freshly started Settings. pattern() plays the LockPatternActivity run the
 * caller queued and hands its result back, and it returns the intent so a test can check whether a
 * create or a compare was asked for.
 */
package com.vellarel.panos.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import haibison.android.lockpattern.LockPatternActivity;

import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The password generator, Settings (lock type, edit lock, lock option, recovery email), change of main password, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Null unless a test starts a server; Screens.stopMail skips stop() for null but still clears
	 * the mail properties.
	 */
	private GreenMail mail;

	@Before
	public void reset() {
		// These static MainMenu fields outlive any one screen, so every test sets them back to the
		// same starting values.
		MainMenu.cameFromPickerWithWrongFile = -1;
		MainMenu.passwordsSaved = -1;
		MainMenu.firstVisibleItemPos = 0;
	}

	@After
	public void stopMail() {
		Screens.stopMail(mail);
	}

	@Test
	public void generatorMakesPasswordsAndSendsOneToAnAccount() {
		PasswordGenerator g = Screens.start(PasswordGenerator.class);
		// Stores one account, "mail", so the account chooser has a row 0.
		Screens.addAccount(g, "mail", "old", "info");
		Dialog before = Screens.dialog();
		Screens.click(g, R.id.send);
		// If Send made no dialog, the latest dialog is still the same object.
		assertSame("Send does nothing before a first Generate", before, Screens.dialog());

		generate(g, "[0-9]{4}"); // no set on: digits
		assertTrue(on(g, R.id.numbers));
		((SeekBar) g.findViewById(R.id.size)).setProgress(16);
		// The shown size is 4 above the bar's progress (16 gives "20"); the first Generate, before
		// the bar moved, made 4 digits.
		assertEquals("20", text(g, R.id.sizeView));
		// tap clicks in order: numbers off, then letters on.
		tap(g, R.id.numbers, R.id.chars);
		generate(g, "[a-z]{20}"); // letters, no case box: lower
		assertTrue(on(g, R.id.lowercase));
		tap(g, R.id.lowercase, R.id.uppercase);
		generate(g, "[A-Z]{20}");
		tap(g, R.id.lowercase);
		generate(g, "[a-zA-Z]{20}");
		// Letters off and special characters on leave only the eight special signs; turning
		// numbers back on adds the digits.
		tap(g, R.id.chars, R.id.spchars);
		generate(g, "[!._#@?+-]{20}");
		tap(g, R.id.numbers);
		String password = generate(g, "[0-9!._#@?+-]{20}");

		Screens.click(g, R.id.send);
		assertEquals("Choose account", Screens.message());
		pick(Screens.dialog().findViewById(android.R.id.list), 0);
		// The account name comes back upper-cased, and the prompt quotes the generated password
		// exactly.
		assertEquals("Update MAIL's password to " + password + "?", Screens.message());
		Screens.press(R.id.yes);
		Screens.press(R.id.yes); // the update's own confirmation
		// The account is read back under its upper-cased name, and index 0 of its record holds the
		// password.
		assertEquals(password, read(g, d -> d.getAccount("MAIL").get(0)));
	}

	@Test
	public void patternLockIsCreatedUnlocksAndPasswordLockSwitchesBack() {
		Settings s = user();
		Screens.click(s, R.id.pattern);
		// Settings must ask to create a pattern; only after OK do the lock type and the pattern
		// change.
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, pattern(s, "123", "OK").getAction());
		assertEquals("Pattern updated!", Screens.message());
		assertEquals("pattern", read(s, DatabaseStuff::loadLock));
		assertEquals("123", read(s, DatabaseStuff::loadPattern));

		LockScreen lock = Screens.start(LockScreen.class);
		// A new LockScreen now asks for the stored pattern at once, and the right dots open
		// MainMenu.
		pattern(lock, "123", "OK");
		assertEquals(MainMenu.class.getName(), Screens.opened(lock));

		Screens.click(s, R.id.password);
		assertEquals("password", read(s, DatabaseStuff::loadLock));
		// Switching back to the password lock stores the change without opening any screen.
		assertNull(Screens.opened(s));
	}

	@Test
	public void editLockChangesPasswordOrPattern() {
		Settings s = user();
		Screens.click(s, R.id.edit);
		// With the password lock, edit opens ChangeMainPassword directly.
		assertEquals(ChangeMainPassword.class.getName(), Screens.opened(s));

		Screens.click(s, R.id.pattern);
		pattern(s, "123", "OK");
		Screens.click(s, R.id.edit);
		Screens.press(R.id.yes);
		// With a pattern lock, edit first confirms, then compares the current pattern, and only
		// then offers a new one to create.
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, pattern(s, "123", "OK").getAction());
		assertEquals("Give a new pattern", Screens.message());
		Screens.press(R.id.yes);
		pattern(s, "456", "OK");
		assertEquals("Pattern updated!", Screens.message());
		assertEquals("456", read(s, DatabaseStuff::loadPattern));
	}

	@Test
	public void patternScreenCancelledOrFailed() {
		Settings s = user();
		Screens.click(s, R.id.pattern);
		pattern(s, "", "Cancel"); // creating cancelled: back to the password lock, Settings again
		assertEquals("password", read(s, DatabaseStuff::loadLock));
		assertReopened(s, Settings.class);

		// The previous Settings finished, so a new one is started for each step.
		s = Screens.start(Settings.class);
		Screens.click(s, R.id.pattern);
		pattern(s, "123", "OK");
		Screens.click(s, R.id.edit);
		Screens.press(R.id.yes);
		pattern(s, "98", "OK"); // wrong current pattern
		// A wrong current pattern sends the user to the lock screen, and Settings finishes.
		assertReopened(s, LockScreen.class);

		s = Screens.start(Settings.class);
		Screens.click(s, R.id.edit);
		Screens.press(R.id.yes);
		pattern(s, "", "Cancel");
		assertReopened(s, Settings.class);
		// Cancelling the compare keeps the stored pattern.
		assertEquals("123", read(s, DatabaseStuff::loadPattern));

		s = Screens.start(Settings.class);
		Screens.click(s, R.id.edit);
		Screens.press(R.id.yes);
		pattern(s, "123", "OK");
		Screens.press(R.id.yes);
		pattern(s, "", "Cancel"); // the new pattern cancelled: the stored one still locks
		assertReopened(s, Settings.class);
		assertEquals("pattern", read(s, DatabaseStuff::loadLock));
		assertEquals("123", read(s, DatabaseStuff::loadPattern));
	}

	@Test
	public void lockOptionIsStoredAndShown() {
		Settings s = user();
		assertFalse(on(s, R.id.lockOption));
		Screens.click(s, R.id.lockOption);
		// The option is stored as the strings "true" and "false", and a newly started Settings
		// shows the stored state.
		assertEquals("true", read(s, DatabaseStuff::loadLockOption));
		assertTrue(on(Screens.start(Settings.class), R.id.lockOption));
		Screens.click(s, R.id.lockOption);
		assertEquals("false", read(s, DatabaseStuff::loadLockOption));
		assertFalse(on(Screens.start(Settings.class), R.id.lockOption));
	}

	@Test
	public void recoveryEmailIsSavedAndChanged() throws Exception {
		mail = Screens.startMail();
		Settings s = user();
		assertEquals("", text(s, R.id.email));
		// The field starts empty, showing only a hint address.
		assertEquals("example@yourdomain.com", ((TextView) s.findViewById(R.id.email)).getHint().toString());
		Screens.type(s, R.id.email, "me@mail.example");
		Screens.click(s, R.id.saveEmail);
		// body(0) waits up to 5 seconds for the first mail; the success dialog is checked after it
		// because it comes only once sending ends.
		assertEquals("me@mail.example just signed up!", body(0));
		shown("Your email address saved successfully! Now you can recover your password if you forgot it!");

		s = Screens.start(Settings.class);
		assertEquals("me@mail.example", text(s, R.id.email));
		Screens.type(s, R.id.email, "you@mail.example");
		Screens.click(s, R.id.saveEmail);
		shown("Your email saved successfully!");
		// Changing the address sends a second mail naming the old and new addresses, compared
		// without case.
		assertTrue(body(1).equalsIgnoreCase("me@mail.example changed his email to you@mail.example"));
		assertEquals("you@mail.example", read(s, DatabaseStuff::getEmail));
	}

	@Test
	public void recoveryEmailEmptyOrUnchanged() throws Exception {
		mail = Screens.startMail();
		Settings s = user();
		Screens.type(s, R.id.email, "");
		Screens.click(s, R.id.saveEmail);
		assertEquals("You have to give your email address first!", Screens.message());
		// The empty address is refused before any mail goes out, and nothing is stored.
		assertEquals(0, mail.getReceivedMessages().length);
		assertEquals("", read(s, DatabaseStuff::getEmail));

		Screens.type(s, R.id.email, "me@mail.example");
		Screens.click(s, R.id.saveEmail);
		// Called only to wait for the first mail; its text is not checked here.
		body(0);
		shown("Your email address saved successfully! Now you can recover your password if you forgot it!");
		s = Screens.start(Settings.class);
		Screens.click(s, R.id.saveEmail); // the address as Settings shows it
		assertEquals("You have already give this email address", Screens.message());
		// Saving the same address again is refused, and no second mail follows.
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	public void changeMainPasswordStoresTheNewOne() {
		user();
		ChangeMainPassword c = Screens.start(ChangeMainPassword.class);
		change(c, "old1", "new2", "new2");
		assertEquals("Your Main Password updated successfully! ( new2 )", Screens.message());

		LockScreen lock = Screens.start(LockScreen.class);
		Screens.type(lock, R.id.mainPassword, "old1");
		// After the change, the old password is refused and the new one opens MainMenu.
		Screens.click(lock, R.id.pass);
		assertEquals("The Main Password you gave is wrong!", Screens.message());
		assertNull(Screens.opened(lock));
		Screens.type(lock, R.id.mainPassword, "new2");
		Screens.click(lock, R.id.pass);
		assertEquals(MainMenu.class.getName(), Screens.opened(lock));

		c.onBackPressed();
		// Back from ChangeMainPassword reopens Settings and finishes.
		assertReopened(c, Settings.class);
	}

	@Test
	public void changeMainPasswordRefusals() {
		user();
		ChangeMainPassword c = Screens.start(ChangeMainPassword.class);
		// Each row holds the current password, the two new ones and the expected message. A
		// leading space counts as not given, as in CreateMainPassword.
		String[][] cases = {
				{"", "a", "a", "You didn't give your current Main Password!"},
				{" old1", "a", "a", "You didn't give your current Main Password!"},
				{"old1", "", "a", "You didn't give first new Main Password!"},
				{"old1", " a", " a", "You didn't give first new Main Password!"},
				{"old1", "a", "", "You didn't give second new Main Password!"},
				{"old1", "a", " a", "You didn't give second new Main Password!"},
				{"old1", "a", "b", "You didn't give same new Main Password's!"},
				{"old2", "a", "a", "You gave wrong your current Main Password!"}};
		for (String[] k : cases) {
			change(c, k[0], k[1], k[2]);
			// The three inputs head the assertion message, so a failing row shows which case
			// broke.
			assertEquals(k[0] + "/" + k[1] + "/" + k[2], k[3], Screens.message());
		}
		// No refused case may change the stored password.
		assertEquals("old1", read(c, DatabaseStuff::loadMainPassword));
	}

	@Test
	public void drawerOpensItsScreens() {
		MainMenu m = Screens.start(MainMenu.class);
		ListView nav = m.findViewById(R.id.navList);
		// Drawer rows 2 to 5 open the generator, Settings, a store page and About.
		pick(nav, 2);
		assertEquals(PasswordGenerator.class.getName(), Screens.opened(m));
		pick(nav, 3);
		assertEquals(Settings.class.getName(), Screens.opened(m));
		pick(nav, 4);
		Intent rate = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate row opens a VIEW intent whose "id" query parameter is the app's package name.
		assertEquals("com.vellarel.panos.passwords", rate.getData().getQueryParameter("id"));
		pick(nav, 5);
		assertEquals("version 3.0.5", Screens.message());

		PasswordGenerator g = Screens.start(PasswordGenerator.class);
		g.onBackPressed();
		// Back from the generator or Settings reopens MainMenu and finishes the screen.
		assertReopened(g, MainMenu.class);
		Settings s = Screens.start(Settings.class);
		s.onBackPressed();
		assertReopened(s, MainMenu.class);
	}

	/** A new user with main password "old1", on a Settings screen opened afterwards (the lock screen the first run opens forgotten). */
	private static Settings user() {
		Settings first = Screens.start(Settings.class);
		// createUser also waits 6 seconds, so the first run's countdown has ended.
		Screens.createUser(first, "old1");
		// Forgets what the first run queued, so later Screens.opened calls see only this test's
		// screens.
		shadowOf(first).clearNextStartedActivities();
		return Screens.start(Settings.class);
	}

	private static <T> T read(Activity a, Function<DatabaseStuff, T> f) {
		// open() returns the same object, so it chains; finally closes the database even when f
		// throws.
		DatabaseStuff db = new DatabaseStuff(a).open();
		try {
			return f.apply(db);
		} finally {
			db.close();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean on(Activity a, int id) {
		// Both check boxes and switches extend CompoundButton, so one cast serves either.
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static void tap(Activity a, int... ids) {
		for (int id : ids)
			Screens.click(a, id);
	}

	private static String generate(Activity g, String regex) {
		Screens.click(g, R.id.generate);
		String p = text(g, R.id.password);
		// matches needs the whole password to fit the regex; a failure message shows both.
		assertTrue(p + " !~ " + regex, p.matches(regex));
		return p;
	}

	private static void pick(ListView list, int position) {
		// Clicks with the view the adapter builds for that row, as a tap on the list would, and
		// then runs the looper.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		Screens.idle();
	}

	private static void change(ChangeMainPassword c, String current, String new1, String new2) {
		Screens.type(c, R.id.oldpw, current);
		Screens.type(c, R.id.newpw1, new1);
		Screens.type(c, R.id.newpw2, new2);
		Screens.click(c, R.id.change);
	}

	private static void assertReopened(Activity a, Class<?> screen) {
		assertEquals(screen.getName(), Screens.opened(a));
		assertTrue(a.isFinishing());
	}

	/** Runs the pattern stand-in on what caller started: taps the dots, then OK or Cancel, and hands its answer back. */
	private static Intent pattern(Activity caller, String dots, String button) {
		Intent asked = shadowOf(caller).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), asked.getComponent().getClassName());
		LockPatternActivity p = Screens.start(LockPatternActivity.class, asked);
		// Each character of dots is one button label; "" taps no dots, so a test can go straight
		// to Cancel.
		for (char dot : dots.toCharArray())
			assertTrue(press(p.getWindow().getDecorView(), "" + dot));
		// assertTrue fails when no Button has the label or when that button has no click listener,
		// because performClick returns false in both cases.
		assertTrue(press(p.getWindow().getDecorView(), button));
		// Delivers the pattern screen's result to caller's onActivityResult; the returned intent
		// tells which action was asked for.
		shadowOf(caller).receiveResult(asked, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		Screens.idle();
		return asked;
	}

	private static boolean press(View v, String label) {
		// A depth-first search for a Button with exactly this text; the first match is clicked and
		// the search stops.
		if (v instanceof Button && ((Button) v).getText().toString().equals(label))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (press(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	/** Waits for the message that a mail sent off the screen's thread hands back. */
	private static void shown(String message) throws InterruptedException {
		// Polls for up to about 5 seconds; the assertion after it turns a timeout into a failure
		// that shows the message actually on screen.
		Screens.until(() -> message.equals(Screens.message()));
		assertEquals(message, Screens.message());
	}

	private String body(int i) {
		// waitForIncomingEmail waits until i+1 mails in all have arrived, so index i is then
		// filled; trim drops the whitespace around the body.
		assertTrue(mail.waitForIncomingEmail(5000, i + 1));
		return GreenMailUtil.getBody(mail.getReceivedMessages()[i]).trim();
	}
}
