package com.vellarel.panos.passwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: starting screens, reading and pressing the app's dialogs, running its timers. */
class Screens {

	static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that activity asked to open last, or null. */
	static String opened(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest custom_dialog. */
	static String message() {
		return ((TextView) dialog().findViewById(R.id.msg)).getText().toString();
	}

	/** Presses a button of the latest dialog. */
	static void press(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many of the app's dialogs are on the screen. */
	static long showing() {
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
	}

	/** Lets a mail that a screen sends off its own thread go, until what it hands back to the screen has run. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Lets the app's countdowns run out. */
	static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A user who has created the main password (the first run), on the app's own database. */
	static void createUser(Activity activity, String mainPassword) {
		DatabaseStuff db = new DatabaseStuff(activity);
		db.open();
		db.isFirstTime();
		db.createMainPassword(mainPassword);
		db.close();
		wait(6);
	}

	static void addAccount(Activity activity, String name, String password, String info) {
		DatabaseStuff db = new DatabaseStuff(activity);
		db.open();
		db.addAccount(name, password, info);
		db.close();
		idle();
	}

	/** A local SMTP server, named to the app's Mail through the JavaMail system properties. */
	static GreenMail startMail() {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		return mail;
	}

	static void stopMail(GreenMail mail) {
		if (mail != null)
			mail.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}
}
