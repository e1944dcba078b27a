package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** J26: the keyboard's camera key scans into the active box; the handwriting pad writes into it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearImage() {
        // The property is JVM-wide and read on every capture, so a leftover path would hand the
        // next test a picture; the no-image test needs it unset.
        System.clearProperty("scan.image");
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void tap(View view) {
        Touch.tap(view);
        settle();
    }

    /**
     * The picture the camera stand-in delivers (scan.image) and the text beside it that the
     * recognition stand-in answers with, for a photo and a drawing alike.
     */
    private void pictureOf(String latex) throws Exception {
        File image = folder.newFile("scan.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 400 by 300 PNG is enough, because the capture only hands over the file's
            // bytes.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(folder.getRoot(), "scan.txt").toPath(), latex.getBytes(StandardCharsets.UTF_8));
        // Must be set before the trigger is tapped, since the path is read at capture time.
        System.setProperty("scan.image", image.getPath());
    }

    /** The calculator of a concept, opened as the topic list opens it, with its first box active. */
    private static ActivityController<TaskController> calculator(String key) {
        ActivityController<TaskController> controller = Calculators.open(key);
        // Activating the first box makes it the target that scanning and handwriting write into,
        // and the tests read it back from there.
        controller.get().labels[0].startEdit();
        settle();
        return controller;
    }

    /**
     * The camera key of the calculator's keyboard asks for the camera; once it is granted the
     * scanner opens, and its trigger takes a picture.
     */
    private static CameraScannerController<?> scanFrom(TaskController calculator, int cameraKey) {
        tap(calculator.findViewById(cameraKey));
        // The camera key first asks for the permission under REQUEST_CAMERA; Robolectric shows no
        // prompt, so the grant and its result are supplied below.
        assertEquals(TaskController.REQUEST_CAMERA, shadowOf(calculator).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        calculator.onRequestPermissionsResult(TaskController.REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(calculator).getNextStartedActivity();
        CameraScannerController<?> scanner = Robolectric.buildActivity(CameraScannerController.class, started).setup().get();
        // The trigger starts a capture; the settle inside tap lets its posted answer arrive before
        // the scanner is returned.
        tap(scanner.cameraTrigger);
        return scanner;
    }

    @Test
    public void aScanPutsTheRecognisedEquationIntoTheCalculatorsBox() throws Exception {
        pictureOf("x^2-4=0");
        ActivityController<TaskController> controller = calculator("eq_eq");
        // The calculator is paused while the scanner is on top and resumed afterwards, as when
        // returning from it; its box is checked only after resume().
        controller.pause();
        CameraScannerController<?> scanner = scanFrom(controller.get(), R.id.general_camera);
        assertEquals(View.VISIBLE, scanner.recognizedLatexDialog.getVisibility());
        tap(scanner.useButton);
        assertTrue(scanner.isFinishing());
        controller.resume();
        // The answer is rewritten, not copied: x^2-4=0 comes back with the exponent braced and
        // spaces around the operators.
        assertEquals("x^{2} - 4 = 0", controller.get().labels[0].getLatex());
    }

    @Test
    public void aLineThatIsNoPointIsRefusedForAPointBox() throws Exception {
        pictureOf("x^2-4=0");
        // v_dpp's first box takes a point, and its keyboard's camera key is numbers_camera rather
        // than general_camera.
        ActivityController<TaskController> controller = calculator("v_dpp");
        CameraScannerController<?> scanner = scanFrom(controller.get(), R.id.numbers_camera);
        assertEquals(View.GONE, scanner.recognizedLatexDialog.getVisibility());
        assertEquals(scanner.getString(R.string.camerascannerview_2), ShadowToast.getTextOfLatestToast());
        assertNull(ObjectStorage.sharedInstance.stashedObjects.get("evaluatedLatex"));
    }

    @Test
    public void withoutACameraImageTheScannerShowsItsErrorMessage() {
        ActivityController<TaskController> controller = calculator("eq_eq");
        CameraScannerController<?> scanner = scanFrom(controller.get(), R.id.general_camera);
        assertEquals(View.VISIBLE, scanner.errorMessage.getVisibility());
        assertEquals(View.VISIBLE, scanner.messageLayout.getVisibility());
    }

    @Test
    public void theHandwritingPadWritesIntoTheActiveBox() throws Exception {
        pictureOf("\\frac{1}{2}");
        ActivityController<TaskController> controller = calculator("eq_eq");
        TaskController calculator = controller.get();
        tap(calculator.findViewById(R.id.general_handwriting));
        View pad = calculator.findViewById(R.id.handwritingDrawingView);
        long now = SystemClock.uptimeMillis();
        // One stroke of down, move and up events, so that the pad holds a drawing; all three
        // events share one timestamp.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 50, 0));
        tap(calculator.findViewById(R.id.handwritingGoButton));
        assertEquals("\\frac{1}{2}", calculator.labels[0].getLatex());
    }
}
