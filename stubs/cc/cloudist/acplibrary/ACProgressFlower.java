// Stand-in for the unserved cc.cloudist.acplibrary progress dialog, written from its callers.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A plain progress dialog: a spinning ProgressBar with no title. show(), cancel() and isShowing()
 * are Dialog's own; the builder's colours and direction are not drawn.
 */
public class ACProgressFlower extends Dialog {

	private ACProgressFlower(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder direction(int direction) {
			return this;
		}

		public Builder themeColor(int themeColor) {
			return this;
		}

		public Builder fadeColor(int fadeColor) {
			return this;
		}

		public ACProgressFlower build() {
			return new ACProgressFlower(context);
		}
	}
}
