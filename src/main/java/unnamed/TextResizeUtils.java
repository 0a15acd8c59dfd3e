package unnamed;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Fits the text of a one-line field into its width by shrinking the text size.
 */
public class TextResizeUtils {

	/**
	 * Sets the largest text size from defaultSize down to minSize (pixels) at which the whole text
	 * fits the field's inner width. A field not laid out yet keeps defaultSize.
	 */
	public static void resizeText(EditText field, int defaultSize, int minSize) {
		int available = field.getWidth() - field.getPaddingLeft() - field.getPaddingRight();
		float size = defaultSize;
		if (available > 0) {
			Paint paint = new Paint(field.getPaint());
			paint.setTextSize(defaultSize);
			float width = paint.measureText(field.getText().toString());
			if (width > available)
				size = Math.max(minSize, defaultSize * available / width);
		}
		field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
