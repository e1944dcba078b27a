/*
 * Compresses the given bitmap to JPEG at quality 100 in memory, then Base64-encodes those bytes
 * with Android's DEFAULT flags, all inside the constructor.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {
	public BitmapEncoder(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		String result = Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
}
