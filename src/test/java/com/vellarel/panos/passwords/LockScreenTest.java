/*
 * Robolectric tests drive the app's launcher, first-run, lock and auto-lock screens end to end.
 * Each test starts activities, types into fields, and clicks views or dialog buttons through
 * Screens, then checks the next queued intent, the latest dialog message or toast, and what
 * DatabaseStuff holds. Every test gets its own local SMTP server from setUp, so sign-up and
 * recovery mails land where the test can read them, and tearDown stops it. The helpers lockOf,
 * pattern, screenOff and autoLockOn set up the shared starting points: a stored user, a pattern
 * screen's answer, the power state and the auto-lock option.
 */
package com.vellarel.panos.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import haibison.android.lockpattern.LockPatternActivity;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The lock-screen jobs, from LockScreen, the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	/**
	 * Set in setUp for every test and stopped in tearDown; tests read the mails that reach it.
	 */
	private GreenMail mail;

	@Before
	public void setUp() {
		// Static fields keep their values from one activity to the next, so both are put back to
		// -1 and each MainMenu starts from the same state.
		MainMenu.cameFromPickerWithWrongFile = -1;
		MainMenu.passwordsSaved = -1;
		// The server takes a free port, and startMail puts its host and port into the mail.smtp
		// system properties, which the app's mail sending then uses.
		mail = Screens.startMail();
	}

	@After
	public void tearDown() {
		// stopMail also clears those properties, even in a test that already called mail.stop()
		// itself.
		Screens.stopMail(mail);
	}

	/** A user with this main password (and email, if not null) who starts the app again: the new LockScreen. */
	private static LockScreen lockOf(String password, String email) {
		// This first screen only serves as a context for the database; createUser stores the
		// password and then lets 6 seconds of countdowns run.
		LockScreen first = Screens.start(LockScreen.class);
		Screens.createUser(first, password);
		DatabaseStuff db = open(first);
		if (email != null)
			db.setEmail(email);
		db.close();
		// Clears whatever the first screen asked to open, so that Screens.opened on the returned
		// screen sees only that screen's own requests.
		shadowOf(first).clearNextStartedActivities();
		// The second start is the app starting again; its setup finds the stored user.
		return Screens.start(LockScreen.class);
	}

	private static DatabaseStuff open(Activity activity) {
		DatabaseStuff db = new DatabaseStuff(activity);
		// open() must come before any read or write; each caller closes the database when done.
		db.open();
		return db;
	}

	/** Taps the LockPatternActivity stand-in started by lock: the dots, then OK or Cancel; hands the answer back. */
	private static void pattern(Activity lock, String... buttons) {
		Intent started = shadowOf(lock).getNextStartedActivity();
		// The lock screen must have asked to compare a pattern, not to create one; otherwise the
		// test fails here.
		assertEquals(LockPatternActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, started.getAction());
		LockPatternActivity screen = Screens.start(LockPatternActivity.class, started);
		for (String text : buttons) {
			ArrayList<View> found = new ArrayList<>();
			// FIND_VIEWS_WITH_TEXT collects every view whose text matches the label, and get(0)
			// clicks the first one; a label with no match throws IndexOutOfBoundsException.
			screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
		}
		// Hands the pattern screen's result code and intent to lock as the system would once that
		// screen finished; idle then runs whatever lock posts in response.
		shadowOf(lock).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Screens.idle();
	}

	private static void screenOff(Activity activity, boolean off) {
		// isInteractive reports the opposite of off; the auto-lock tests expect the app to read it
		// when a screen resumes.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(!off);
	}

	private static <T extends Activity> ActivityController<T> autoLockOn(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		DatabaseStuff db = open(controller.get());
		// Auto-lock starts off on a new database (lockOptionIsStoredAndShown first reads "false"),
		// so this one flip after loading the option turns it on for the screen already set up.
		db.loadLockOption();
		db.changeLockOption();
		db.close();
		return controller;
	}

	@Test
	public void firstRunStoresPasswordAndEmailMailsSignUpAndOpensLockScreen() throws Exception {
		// With no user stored, the launcher must send the first run to CreateMainPassword.
		LockScreen lock = Screens.start(LockScreen.class);
		Intent next = shadowOf(lock).getNextStartedActivity();
		assertEquals(CreateMainPassword.class.getName(), next.getComponent().getClassName());
		CreateMainPassword create = Screens.start(CreateMainPassword.class, next);
		Screens.type(create, R.id.pw1, "s3cret");
		Screens.type(create, R.id.pw2, "s3cret");
		Screens.type(create, R.id.email, "new@user.example");
		Screens.click(create, R.id.create);
		// Two seconds into the countdown, exactly one countdown dialog may be showing.
		Screens.wait(2);
		assertEquals("one countdown message at a time", 1, Screens.showing());

		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals("signup.help@mail.example", sent.getAllRecipients()[0].toString());
		assertEquals("new@user.example just signed up!", GreenMailUtil.getBody(sent).trim());
		DatabaseStuff db = open(create);
		assertEquals("s3cret", db.loadMainPassword());
		// The address is compared without case, so a stored copy that differs only in case still
		// passes.
		assertTrue(db.getEmail().equalsIgnoreCase("new@user.example"));
		db.close();
		// No screen opens while the countdown runs; six more seconds (eight in all) let it finish,
		// and only then does LockScreen open and the dialog close.
		assertNull(Screens.opened(create));
		Screens.wait(6);
		assertEquals(LockScreen.class.getName(), Screens.opened(create));
		assertEquals(0, Screens.showing());
	}

	@Test
	public void createMainPasswordRefusesBadInputAndSendsNoMailWithoutEmail() {
		CreateMainPassword create = Screens.start(CreateMainPassword.class);
		String first = "You didn't give first new Main Password!", second = "You didn't give second new Main Password!";
		// Each row holds the first field, the second field and the expected message. " a" is
		// refused like "" (a leading space counts as not given), and that check comes before the
		// equality check.
		String[][] refused = { { "", "a", first }, { " a", " a", first }, { "a", "", second }, { "a", " a", second },
				{ "a", "b", "You didn't give same new Main Password's!" } };
		for (String[] input : refused) {
			Screens.type(create, R.id.pw1, input[0]);
			Screens.type(create, R.id.pw2, input[1]);
			Screens.click(create, R.id.create);
			assertEquals(input[2], Screens.message());
			// After every refusal, No closes the dialog and the store must still hold no password.
			Screens.press(R.id.no);
			DatabaseStuff db = open(create);
			assertEquals("", db.loadMainPassword());
			db.close();
		}
		Screens.type(create, R.id.pw1, "same");
		Screens.type(create, R.id.pw2, "same");
		Screens.click(create, R.id.create);
		DatabaseStuff db = open(create);
		assertEquals("same", db.loadMainPassword());
		assertEquals("", db.getEmail());
		db.close();
		// No email was typed, so no mail is expected; the count is read at once, without waiting.
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void rightPasswordAndDoneKeyOpenMainMenuAndEyeShowsPassword() {
		LockScreen lock = lockOf("pw1", null);
		EditText field = lock.findViewById(R.id.mainPassword);
		field.setText("pw1");
		// The keyboard's Done action works like the pass button.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.idle();
		assertEquals(MainMenu.class.getName(), Screens.opened(lock));

		// Only the variation bits are compared; the show button toggles them between visible and
		// hidden password.
		int variation = InputType.TYPE_MASK_VARIATION;
		Screens.click(lock, R.id.show);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType() & variation);
		Screens.click(lock, R.id.show);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & variation);
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() {
		LockScreen lock = lockOf("pw1", null);
		// Each row pairs a typed value with its message; any text other than the stored password
		// is refused as wrong, and an empty field gets its own message.
		String[][] refused = { { "pw2", "The Main Password you gave is wrong!" }, { "AD3-812-9RT-305", "The Main Password you gave is wrong!" },
				{ "", "Give your Main Password first!" } };
		for (String[] input : refused) {
			Screens.type(lock, R.id.mainPassword, input[0]);
			Screens.click(lock, R.id.pass);
			assertEquals(input[1], Screens.message());
			// Closing with No must leave no screen opened.
			Screens.press(R.id.no);
			assertNull(Screens.opened(lock));
		}
	}

	@Test
	public void forgotPasswordMailsRecoveryToStoredEmail() throws Exception {
		LockScreen lock = lockOf("pw1", "me@user.example");
		Screens.click(lock, R.id.forgot);
		Screens.press(R.id.yes);
		// until polls up to 100 times, 50 ms apart (about 5 seconds), because the mail goes out
		// off the main thread and the toast comes after it.
		Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Email sent. Check your inbox!", ShadowToast.getTextOfLatestToast());
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertTrue(sent.getAllRecipients()[0].toString().equalsIgnoreCase("me@user.example"));
		// \S+ takes the first run of non-space characters after the phrase as the code.
		Matcher code = Pattern.compile("The recovery password is (\\S+)").matcher(GreenMailUtil.getBody(sent));
		assertTrue(code.find());

		Screens.type(lock, R.id.mainPassword, code.group(1)); // opens once, to give a new Main Password
		Screens.click(lock, R.id.pass);
		assertEquals(CreateMainPassword.class.getName(), Screens.opened(lock));
		// The code stays in the field, but a second try is refused, so it works only once.
		Screens.click(lock, R.id.pass);
		assertEquals("The Main Password you gave is wrong!", Screens.message());
		assertNull(Screens.opened(lock));
	}

	@Test
	public void forgotPasswordWithNoEmailOrServerDown() throws Exception {
		LockScreen lock = lockOf("pw1", null);
		Screens.click(lock, R.id.forgot);
		// Without a stored email, Forgot shows a dialog instead of sending.
		assertEquals("You haven't give your email before. Contact the developer!", Screens.message());
		Screens.press(R.id.no);

		DatabaseStuff db = open(lock);
		db.setEmail("me@user.example");
		db.close();
		// With the server stopped, sending fails and the screen must report no internet access.
		mail.stop();
		Screens.click(lock, R.id.forgot);
		Screens.press(R.id.yes);
		Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You have not internet access", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersion() {
		LockScreen lock = lockOf("pw1", null);
		// Runs the About menu item through the options panel, just as a tap on it would.
		lock.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.aboutO, 0);
		Screens.idle();
		assertEquals("version 3.0.5", Screens.message());
	}

	@Test
	public void storedPatternUnlocksToMainMenu() {
		Activity seed = lockOf("pw1", null);
		DatabaseStuff db = open(seed);
		// changeLock switches the stored lock type to pattern, and createPattern stores "123" as
		// the one to match.
		db.changeLock();
		db.loadPattern();
		db.createPattern("123");
		db.close();
		// Clears the seed's queued intents so that pattern() reads the new lock screen's request
		// first.
		shadowOf(seed).clearNextStartedActivities();
		LockScreen lock = Screens.start(LockScreen.class);
		pattern(lock, "1", "2", "3", "OK");
		assertEquals(MainMenu.class.getName(), Screens.opened(lock));
	}

	@Test
	public void patternCancelOrNoStoredPatternGoesBackToPassword() {
		Activity seed = lockOf("pw1", null);
		DatabaseStuff db = open(seed);
		db.changeLock();
		db.close();
		shadowOf(seed).clearNextStartedActivities();
		LockScreen noPattern = Screens.start(LockScreen.class);
		// A pattern lock with no stored pattern opens nothing, and LockScreen falls back to
		// "password".
		assertNull(Screens.opened(noPattern));
		db = open(noPattern);
		assertEquals("password", db.loadLock());
		db.changeLock();
		db.createPattern("123");
		db.close();

		LockScreen lock = Screens.start(LockScreen.class);
		pattern(lock, "Cancel");
		// Cancelling the pattern screen asks about the password; Yes stores "password" as the lock
		// type.
		assertEquals("Do you want to log in with password?", Screens.message());
		Screens.press(R.id.yes);
		db = open(lock);
		assertEquals("password", db.loadLock());
		db.close();
	}

	@Test
	public void turningTheDeviceSwitchesLockScreensWithoutDestroyingThem() {
		ActivityController<LockScreen> portrait = Robolectric.buildActivity(LockScreen.class).setup();
		// Drops the first-run request queued by setup, since no user exists in this test.
		shadowOf(portrait.get()).clearNextStartedActivities();
		Configuration land = new Configuration(portrait.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Each orientation opens the other screen class while the old screen stays alive.
		portrait.configurationChange(land);
		assertEquals(LockScreenLandscape.class.getName(), Screens.opened(portrait.get()));
		assertFalse(portrait.get().isDestroyed());

		ActivityController<LockScreenLandscape> landscape = Robolectric.buildActivity(LockScreenLandscape.class).setup();
		shadowOf(landscape.get()).clearNextStartedActivities();
		Configuration port = new Configuration(landscape.get().getResources().getConfiguration());
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		landscape.configurationChange(port);
		assertEquals(LockScreen.class.getName(), Screens.opened(landscape.get()));
		assertFalse(landscape.get().isDestroyed());
	}

	@Test
	public void screenOffLocksMainMenuAndSettingsOnResume() {
		ActivityController<MainMenu> menu = autoLockOn(MainMenu.class);
		screenOff(menu.get(), true);
		menu.pause().resume();
		// With auto-lock on and the screen off, resume opens the lock screen and finishes the
		// menu.
		assertEquals(LockScreen.class.getName(), Screens.opened(menu.get()));
		assertTrue(menu.get().isFinishing());

		// The "+land" qualifier applies to activities built afterwards, so Settings starts in
		// landscape and opens LockScreenLandscape.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		screenOff(settings.get(), true);
		settings.pause().resume();
		assertEquals(LockScreenLandscape.class.getName(), Screens.opened(settings.get()));
		assertTrue(settings.get().isFinishing());
	}

	@Test
	public void noAutoLockWithOptionOffOrScreenOn() {
		// Built without autoLockOn, so the option stays off and the screen being off changes
		// nothing.
		ActivityController<MainMenu> optionOff = Robolectric.buildActivity(MainMenu.class).setup();
		screenOff(optionOff.get(), true);
		optionOff.pause().resume();
		assertNull(Screens.opened(optionOff.get()));
		assertFalse(optionOff.get().isFinishing());

		ActivityController<Settings> screenOn = autoLockOn(Settings.class);
		// Auto-lock is on, but the screen stays interactive, so nothing locks.
		screenOff(screenOn.get(), false);
		screenOn.pause().resume();
		assertNull(Screens.opened(screenOn.get()));
		assertFalse(screenOn.get().isFinishing());
	}

	@Test
	public void backOnMainMenuAsksToLogOut() {
		MainMenu menu = Screens.start(MainMenu.class);
		// No keeps the menu open; Yes opens LockScreen and finishes the menu.
		menu.onBackPressed();
		assertEquals("Do you want to log out?", Screens.message());
		Screens.press(R.id.no);
		assertNull(Screens.opened(menu));
		assertFalse(menu.isFinishing());

		menu.onBackPressed();
		Screens.press(R.id.yes);
		assertEquals(LockScreen.class.getName(), Screens.opened(menu));
		assertTrue(menu.isFinishing());
	}
}
