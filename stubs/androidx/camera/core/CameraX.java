package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for CameraX 1.0.0-alpha (androidx.camera.core, not served). There is no camera device
 * here: binding keeps the use cases bound for the run, and a capture reports an error (see
 * ImageCapture).
 */
public final class CameraX {
    private static final List<UseCase> bound = new ArrayList<>();

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
    }

    public static void unbindAll() {
        bound.clear();
    }
}
