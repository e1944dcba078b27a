/*
 * Callbacks for boundary hits, the cursor rectangle and content changes of a MathView.
 */
package app.math;

import android.graphics.Rect;

public interface EditorListener {
	void hitBeginning(MathView mathView);
	void hitEnd(MathView mathView);
	void cursorRect(Rect rect);
	void changed(MathView mathView);
}
