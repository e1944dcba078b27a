package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for CameraX 1.0.0-alpha (androidx.camera.core, not served). There is no camera device
 * here: binding keeps the use cases bound for the run, and a capture delivers the image file the
 * system property scan.image names, or reports an error when there is none (see ImageCapture).
 */
public final class CameraX {
    private static final List<UseCase> bound = new ArrayList<>();

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        // The owner is ignored here, whereas CameraX follows its lifecycle.
        bound.addAll(Arrays.asList(useCases));
    }

    public static void unbindAll() {
        bound.clear();
    }
}
