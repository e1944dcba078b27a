/*
 * AppCompat button subclass whose three-argument constructor centers its text, installs a
 * TouchConsumer as touch listener and renders the text in bold.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import app.swipe.TouchConsumer;

public class CenteredTextView extends AppCompatButton {
    public CenteredTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        init();
    }

	public void init() {
		setGravity(Gravity.CENTER);
		setOnTouchListener(new TouchConsumer());
		// Keeps the current typeface family and applies the bold style.
		setTypeface(getTypeface(), Typeface.BOLD);
	}
}
