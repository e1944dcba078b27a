package handwriting.recognition.mathpix.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the MathPix recognition client (the MathPix servers can't be reached here). The
 * image it is handed stands for the file that the system property {@code scan.image} names (the
 * camera stand-in's capture, and the drawing of the handwriting pad alike); the answer is the
 * LaTeX in the text file beside it (same name, .txt), trimmed. With no such property or text file
 * the request is answered through onError. Answers reach the callback on the main thread.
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
        String image = System.getProperty("scan.image");
        String latex;
        try {
            latex = image == null ? null : new String(Files.readAllBytes(
                    Paths.get(image.replaceFirst("\\.[^./\\\\]*$", "") + ".txt")), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            latex = null;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (latex == null) {
            main.post(() -> callback.onError("No recognised text for this image."));
        } else {
            String answer = latex;
            main.post(() -> callback.onSuccess(answer));
        }
    }
}
