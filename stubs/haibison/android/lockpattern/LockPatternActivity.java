// Stand-in for the unserved haibison.android.lockpattern library's LockPatternActivity, written from its callers.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * A plain pattern screen: nine dot buttons "1".."9" tapped in order, then OK or Cancel.
 * ACTION_CREATE_PATTERN answers RESULT_OK with the entered dots in EXTRA_PATTERN.
 * ACTION_COMPARE_PATTERN compares them with the char[] given in EXTRA_PATTERN: RESULT_OK or RESULT_FAILED.
 * Cancel and Back answer RESULT_CANCELED. Every answer carries EXTRA_RETRY_COUNT.
 */
public class LockPatternActivity extends Activity {

	public static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.CREATE_PATTERN";
	public static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.COMPARE_PATTERN";
	public static final String EXTRA_PATTERN = "haibison.android.lockpattern.PATTERN";
	public static final String EXTRA_RETRY_COUNT = "haibison.android.lockpattern.RETRY_COUNT";
	public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

	private final StringBuilder entered = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (char dot = '1'; dot <= '9'; dot++) {
			if ((dot - '1') % 3 == 0) {
				row = new LinearLayout(this);
				screen.addView(row);
			}
			final char c = dot;
			row.addView(button(String.valueOf(dot), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					entered.append(c);
				}
			}));
		}

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(button("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				char[] pattern = entered.toString().toCharArray();
				if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
					boolean match = Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN));
					answer(match ? RESULT_OK : RESULT_FAILED, match ? 0 : 1, null);
				} else
					answer(RESULT_OK, 0, pattern);
			}
		}));
		buttons.addView(button("Cancel", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(RESULT_CANCELED, 0, null);
			}
		}));
		screen.addView(buttons);

		setContentView(screen);
	}

	private Button button(String text, View.OnClickListener listener) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(listener);
		return b;
	}

	private void answer(int result, int retryCount, char[] pattern) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RETRY_COUNT, retryCount);
		if (pattern != null)
			data.putExtra(EXTRA_PATTERN, pattern);
		setResult(result, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		answer(RESULT_CANCELED, 0, null);
	}
}
