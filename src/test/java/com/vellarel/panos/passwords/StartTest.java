/*
 * Runs the launcher LockScreen under Robolectric, prints its title and the labels of its pass and
 * forgot buttons, asserts that it started CreateMainPassword, then builds that activity from the
 * same intent and prints its title.
 */
package com.vellarel.panos.passwords;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher, LockScreen, on a fresh install. README's start command runs this and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallOpensCreateMainPassword() {
		LockScreen lock = Robolectric.buildActivity(LockScreen.class).setup().get();
		// Holds the intent LockScreen started during setup; if it started none this is null, and
		// the println below throws before the assert.
		Intent next = shadowOf(lock).getNextStartedActivity();
		System.out.println("LockScreen shows: \"" + lock.getTitle() + "\", buttons "
				+ ((Button) lock.findViewById(R.id.pass)).getText() + " / " + ((Button) lock.findViewById(R.id.forgot)).getText());
		System.out.println("and opens: " + next.getComponent().getShortClassName());
		assertEquals(CreateMainPassword.class.getName(), next.getComponent().getClassName());
		// Building from the captured intent hands CreateMainPassword any extras LockScreen put on
		// it.
		CreateMainPassword create = Robolectric.buildActivity(CreateMainPassword.class, next).setup().get();
		System.out.println("which shows: \"" + create.getTitle() + "\"");
	}
}
