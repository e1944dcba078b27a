package handwriting.recognition.mathpix.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the MathPix recognition client (the MathPix servers can't be reached here): every
 * request is answered through onError, so the callers' error paths run.
 */
public class MathPixClient {

    public interface MathPixCallback {
        void onSuccess(String latex);

        void onError(String message);
    }

    public static class MathPixRequest {
        public Bitmap image;

        public MathPixRequest(Bitmap image) {
            this.image = image;
        }
    }

    public MathPixCallback callback;

    public MathPixClient(MathPixCallback callback) {
        this.callback = callback;
    }

    public void execute(MathPixRequest request) {
        callback.onError("No recognition service in this build.");
    }
}
