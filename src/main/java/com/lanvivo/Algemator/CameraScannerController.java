/*
 * Captures a photo of written math, crops it to the on-screen excerpt frame, sends it to
 * MathPixClient for LaTeX recognition and shows the recognized expressions for the user to accept.
 * onCreate wires up the views and touch handlers; once the camera permission is held, startCamera
 * binds a CameraX preview and an ImageCapture to this activity. The trigger listener then
 * captures, rotates, scales and crops the frame and sends the request, and its callbacks either
 * show the feedback dialog or report an error. The lockUI flag is shared by both touch listeners
 * and the result paths: it is set when a capture starts and cleared on failure or when the dialog
 * is dismissed. An optional HistoryInputType, read once from ObjectStorage, decides whether the
 * first recognized line must match a given form, and an accepted result goes back into
 * ObjectStorage before the screen navigates home.
 */
package com.lanvivo.Algemator;

import algebra.ExpressionSteps;
import algebra.MatrixKind;
import algebra.LatexParser;
import algebra.MatrixNode;
import algebra.PointList;
import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.camera.core.UseCase;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import handwriting.recognition.mathpix.api.MathPixClient;
import app.math.Sequence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera screen built on ViewController, which gets its layout and menu resources from the
 * storeLayoutId and storeMenuId overrides.
 */
public class CameraScannerController<PictureCallback> extends ViewController {

    /**
     * View references cached in onCreate; they stay null until then, so no other method may run
     * before onCreate has assigned them.
     */
    public ConstraintLayout master;
    public TextureView cameraTextureView;
    public View cameraTrigger;
    public ImageView holdImageView;
    public LinearLayout tutorialSection;
    public TextView tutorialText;
    public ScrollView cameraDoAndDontScroll;
    public Button cameraDoAndDontGotIt;
    public ExcerptView cameraExcerpt;
    public ImageView flashButton;
    public LinearLayout loadingOverlay;
    public LinearLayout messageLayout;
    public LinearLayout setupMessage;
    public TextView errorMessage;
    public LinearLayout recognizedLatexDialog;
    public LinearLayout processedLatexExpressionsContainer;
    public TextView tryAgainButton;
    public TextView useButton;

    /**
     * True from the moment a capture starts until recognition fails or the feedback dialog is
     * hidden; while set, the trigger and flash listeners consume touches and do nothing, so a
     * second capture cannot start during processing.
     */
    public boolean lockUI = false;
    /**
     * Null until startCamera builds it, so the trigger and flash listeners also ignore touches
     * before the camera is bound or when permission was refused.
     */
    public ImageCapture imgCap = null;
    /**
     * Taken from ObjectStorage in onCreate; when null, no form check is applied and every
     * recognized line is offered in the dialog.
     */
    public HistoryInputType inputType = null;

    /**
     * Alias for this activity, used inside the anonymous callbacks, where this would refer to the
     * callback, to reach runOnUiThread and findViewById.
     */
    public final Activity uiThreadActivity = this;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must keep the same value.
     */
    public int REQUEST_CODE_PERMISSIONS = 101;
    public String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA"};

    /**
     * Used both for the flash icon in onCreate and for the ImageCapture in startCamera, which
     * keeps the icon and the real flash mode in agreement on start.
     */
    public final FlashMode defaultFlashMode = FlashMode.AUTO;

    @Override
    public int storeLayoutId() {
        return R.layout.layout_camerascanner;
    }

    @Override
    public int storeMenuId() {
        return R.menu.empty_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get all view references for easier access
        master = findViewById(R.id.master);
        cameraTextureView = findViewById(R.id.cameraTextureView);
        cameraTrigger = findViewById(R.id.cameraTrigger);
        holdImageView = findViewById(R.id.holdImageView);
        tutorialSection = findViewById(R.id.tutorialSection);
        tutorialText = findViewById(R.id.tutorialText);
        cameraDoAndDontScroll = findViewById(R.id.cameraDoAndDontScroll);
        cameraDoAndDontGotIt = findViewById(R.id.cameraDoAndDontGotIt);
        cameraExcerpt = findViewById(R.id.cameraExcerpt);
        flashButton = findViewById(R.id.flashButton);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        messageLayout = findViewById(R.id.messageLayout);
        setupMessage = findViewById(R.id.setupMessage);
        errorMessage =  findViewById(R.id.errorMessage);
        recognizedLatexDialog = findViewById(R.id.recognizedLatexDialog);
        processedLatexExpressionsContainer = findViewById(R.id.processedLatexExpressionsContainer);
        tryAgainButton = findViewById(R.id.tryAgainButton);
        useButton = findViewById(R.id.useButton);
        //end get all view references



        //force transparent background
        master.setBackgroundColor(0);

        //assign touch handlers for virtual buttons
        cameraTrigger.setOnTouchListener(triggerClicked);
        flashButton.setOnTouchListener(flashClicked);

        // Sets the initial icon before the camera exists; flashClicked later reads the mode back
        // from imgCap.
        updateFlashButtonForFlashMode(defaultFlashMode);

        //Do additional input label logic
        hideControls();
        // The input type is handed over through the shared stash and removed once read, so a later
        // opening of this screen without a new stash starts with no type; an object of another
        // type is neither used nor removed.
        Object uncastedInputType = ObjectStorage.sharedInstance.stashedObjects.get("inputLabelHistoryInputType");
        if(uncastedInputType != null && uncastedInputType instanceof HistoryInputType) {
            inputType = (HistoryInputType) uncastedInputType;
            ObjectStorage.sharedInstance.stashedObjects.remove("inputLabelHistoryInputType");
        }

        //assign touch handlers for do & don'ts
        tutorialSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDosAndDontsVisibility();
            }
        });
        cameraDoAndDontGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDosAndDontsVisibility();
            }
        });
        //end assign touch handlers for do & don'ts

        messageLayout.setVisibility(View.GONE);

        // Shrinks the button to 80% on press and restores it on release; only the release
        // dismisses the dialog, which also clears lockUI so a new capture can start. Returning
        // true keeps the view receiving the rest of the gesture.
        tryAgainButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getActionMasked();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        ViewPropertyAnimator a = v.animate();
                        a.scaleX(0.8f).setDuration(100);
                        a.start();

                        ViewPropertyAnimator a2 = v.animate();
                        a2.scaleY(0.8f).setDuration(100);
                        a2.start();

                        break;
                    case MotionEvent.ACTION_UP:
                        ViewPropertyAnimator a3 = v.animate();
                        a3.scaleX(1f).setDuration(100);
                        a3.start();

                        ViewPropertyAnimator a4 = v.animate();
                        a4.scaleY(1f).setDuration(100);
                        a4.start();

                        hideFeedbackDialog();
                        break;
                }
                return true;
            }
        });

        // startCamera reads the texture view's width and height, so it is queued on that view to
        // run on the UI thread later rather than immediately during onCreate.
        if (allPermissionGranted()) {
            cameraTextureView.post(new Runnable() {
                @Override
                public void run() {
                    startCamera();
                }
            });

            showDosAndDontsOrControls();
            
        } else {
            // When permission is missing, the camera and controls are started from
            // onRequestPermissionsResult instead.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }

    }

    /**
     * A null item stands for a request from useButtonClicked and is replaced with the home item
     * from storedMenu, so accepting a result takes the same route as the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item == null) {
            item = storedMenu.findItem(android.R.id.home);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts 30 dp to pixels for the current screen density; for example, at a density of 2.0
     * the controls move 60 px down while fully transparent.
     */
    private void hideControls() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        
        cameraTrigger.setTranslationY(fpx);
        cameraTrigger.setAlpha(0f);

        tutorialSection.setTranslationY(fpx);
        tutorialSection.setAlpha(0f);

        cameraExcerpt.setAlpha(0f);

        flashButton.setTranslationY(fpx);
        flashButton.setAlpha(0f);
    }

    /**
     * A flag in private SharedPreferences makes the tutorial open by itself only on the first
     * launch; commit writes it synchronously, so the flag is stored before the method returns. On
     * later launches the controls are animated in instead.
     */
    private void showDosAndDontsOrControls() {
        //do dos & don'ts on launch
        SharedPreferences cameraTutorialPrefs = getApplicationContext().getSharedPreferences("CameraTutorialPreferences", MODE_PRIVATE);
        SharedPreferences.Editor tutPrefsEditor = cameraTutorialPrefs.edit();
        boolean cameraDoAndDontsShown = cameraTutorialPrefs.getBoolean("cameraDosAndDontsShown", false);
        if(!cameraDoAndDontsShown) {
            toggleDosAndDontsVisibility();
            tutPrefsEditor.putBoolean("cameraDosAndDontsShown", true);
            tutPrefsEditor.commit();
        } else {
            animateInControls();
        }
    }

    /**
     * Slides each control back from its hidden offset while fading it in over 500 ms, with
     * staggered start delays: the trigger at 1000 ms, the excerpt and flash button at 1100 ms and
     * the tutorial section at 1200 ms.
     */
    private void animateInControls() {
        cameraTrigger.animate().translationY(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(1000).setDuration(500).start();
        tutorialSection.animate().translationY(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(1200).setDuration(500).start();
        cameraExcerpt.animate().alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(1100).setDuration(500).start();
        flashButton.animate().translationY(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(1100).setDuration(500).start();
    }

    /**
     * Instant counterpart of animateInControls, used when the tutorial closes and when scanning
     * stops.
     */
    private void showControls() {
        cameraTrigger.setTranslationY(0);
        cameraTrigger.setAlpha(1);

        tutorialSection.setTranslationY(0);
        tutorialSection.setAlpha(1);

        cameraExcerpt.setAlpha(1);

        flashButton.setTranslationY(0);
        flashButton.setAlpha(1);
    }

    /**
     * Replaces the camera view with the error message; used when permission is refused and when a
     * capture fails.
     */
    private void showError() {
        hideControls();
        messageLayout.setVisibility(View.VISIBLE);
        setupMessage.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
        cameraTextureView.setVisibility(View.GONE);
    }

    /**
     * Picks the icon for ON, OFF or AUTO; any other mode leaves the current icon unchanged.
     */
    private void updateFlashButtonForFlashMode(FlashMode flashMode) {
        Drawable drawable = null;
        switch(flashMode) {
            case ON:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_on_24dp, null);
                flashButton.setImageDrawable(drawable);
                break;
            case OFF:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_off_24dp, null);
                flashButton.setImageDrawable(drawable);
                break;
            case AUTO:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_auto_24dp, null);
                flashButton.setImageDrawable(drawable);
                break;
        }
    }

    private void startCamera() {
        // unbind all use cases that are still attached to any lifecycle

        TextureView viewFinder = this.cameraTextureView;

        // Clears any earlier binding so that a repeated call, such as after the permission result,
        // does not bind the preview and capture use cases twice.
        CameraX.unbindAll();

        // Aspect ratio and target resolution both come from the view's current pixel size; for
        // example, a 1080x1920 view asks for a 1080:1920 preview at that size.
        Rational r = new Rational(viewFinder.getWidth(), viewFinder.getHeight());
        Size size = new Size(viewFinder.getWidth(), viewFinder.getHeight());

        PreviewConfig pc = new PreviewConfig.Builder().setTargetAspectRatio(r).setTargetResolution(size).build();

        Preview preview = new Preview(pc);

        // Each new preview output is attached to the texture view. The view is detached and
        // re-attached at index 0 before its surface texture is set, which also keeps it first
        // among the parent's children so the controls are drawn above it.
        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() { //fold preview into viewFinder
            @Override
            public void onUpdated(Preview.PreviewOutput p){
                ViewGroup parent = (ViewGroup) cameraTextureView.getParent();

                parent.removeView(cameraTextureView);
                parent.addView(cameraTextureView, 0);

                cameraTextureView.setSurfaceTexture(p.getSurfaceTexture());
                updateTransform();
            }
        });

        // Favors capture speed over image quality; the capture's rotation follows the display's
        // current rotation.
        ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;

        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

        ImageCaptureConfig config = new ImageCaptureConfig.Builder().setCaptureMode(captureMode).setTargetRotation(rotation).build();

        this.imgCap = new ImageCapture(config);

        this.imgCap.setFlashMode(defaultFlashMode);


        // Binds both use cases to this activity's lifecycle, so CameraX starts and stops them as
        // the activity moves through its lifecycle.
        CameraX.bindToLifecycle(this, preview, this.imgCap);
    }


    //Utility functions

    private boolean allPermissionGranted() {
        // Returns false at the first permission not granted; with an empty list it would return
        // true.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. The permission is checked again directly instead of
        // reading grantResults, so a grant through any route starts the camera.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionGranted()) {
                startCamera();
                showDosAndDontsOrControls();
            } else {
                showError();
            }
        }

    }

    /**
     * Stores the accepted expressions under "evaluatedLatex" before navigating, so they are in
     * ObjectStorage when the next screen looks for them.
     */
    private void useButtonClicked(final String[] evaluatedLatexArray) {
        ObjectStorage.sharedInstance.stashedObjects.put("evaluatedLatex", evaluatedLatexArray);

        onOptionsItemSelected(null);
    }

    /**
     * Rotates the preview around the texture view's center; for a 1080x1920 view the pivot is
     * (540, 960). The view's rotation is cast to int and matched against the Surface rotation
     * constants, and any other value returns without changing the transform.
     */
    private void updateTransform(){

        Matrix mx = new Matrix();
        float w = cameraTextureView.getMeasuredWidth();
        float h = cameraTextureView.getMeasuredHeight();

        float cX = w / 2f;
        float cY = h / 2f;

        int rotationDgr;
        int rotation = (int)cameraTextureView.getRotation();

        switch(rotation){
            case Surface.ROTATION_0:
                rotationDgr = 0;
                break;
            case Surface.ROTATION_90:
                rotationDgr = 90;
                break;
            case Surface.ROTATION_180:
                rotationDgr = 180;
                break;
            case Surface.ROTATION_270:
                rotationDgr = 270;
                break;
            default:
                return;
        }

        mx.postRotate((float)rotationDgr, cX, cY);
        cameraTextureView.setTransform(mx);
    }

    /**
     * Only the first plane is read, and its remaining bytes are treated as an encoded image for
     * BitmapFactory; decodeByteArray returns null when the bytes cannot be decoded. Copying the
     * bytes into a new array means the bitmap no longer depends on the ImageProxy buffer.
     */
    private Bitmap toBitmap(ImageProxy image) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        byte[] bytes = new byte[buffer.remaining()];

        buffer.get(bytes);

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return bitmap;
    }


    /**
     * Freezes the captured frame over the preview while the request is processed;
     * stopScanAnimation hides it again.
     */
    private void showHoldImage(Bitmap bitmap) {
        holdImageView.setImageBitmap(bitmap);
        holdImageView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading message is looked up on each call because it has no cached field; the text shown
     * here is later replaced once the photo is taken.
     */
    private void startScanAnimation() {
        hideControls();
        TextView loadingMessage = (TextView) this.uiThreadActivity.findViewById(R.id.loadingMessage);
        loadingMessage.setText(R.string.camerascannerview_3);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes startScanAnimation and also removes the frozen frame.
     */
    private void stopScanAnimation() {
        showControls();
        loadingOverlay.setVisibility(View.GONE);
        holdImageView.setVisibility(View.GONE);
    }

    /**
     * Calls stopScanAnimation to clear the overlay and frozen frame, then hides the controls again
     * so that only the dialog is in use; a 50 ms vibration signals that a result has arrived.
     */
    private void showFeedbackDialog(final String[] evaluatedLatexArray) {
        stopScanAnimation();
        hideControls();


        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        
        // Rebuilds the labels from scratch on each call, so expressions from an earlier result
        // never remain.
        processedLatexExpressionsContainer.removeAllViews();
        for(int i = 0; i < evaluatedLatexArray.length; ++i) {
            String latexExpression = evaluatedLatexArray[i];

            Sequence testSeq = null;
            try {
                // Each expression is parsed with app.latex.LatexParser, not the algebra parser
                // imported above, and the resulting sequence is used only to measure the label;
                // the loop stops at the first expression that returns null or throws, hiding the
                // dialog and showing the math error.
                testSeq = app.latex.LatexParser.parse(latexExpression);

                if(testSeq != null) {
                    LatexLabel newExpression = new LatexLabel(this);
                    newExpression.setFontSize(22);
                    Rect newSize = newExpression.calculateBounds(testSeq, false, newExpression.getPaint());
                    newExpression.setLatex(latexExpression);
                    final float text_scale = 1f;
                    // Each label is sized to its measured bounds. Every label except the last gets
                    // a 24 dp bottom margin, so with three expressions only the first two have a
                    // gap below them; the color -1 is opaque white.
                    LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(newSize.width(), newSize.height());
                    newLayoutParams.bottomMargin = i < evaluatedLatexArray.length - 1 ? (int) Utility.toDp(this, 24 * text_scale) : 0;
                    newExpression.setLayoutParams(newLayoutParams);
                    newExpression.setBackgroundColor(0);
                    newExpression.getPaint().setColor(-1);
                    newExpression.setCursorBlink(false);
                    processedLatexExpressionsContainer.addView(newExpression);
                } else {
                    hideFeedbackDialog();
                    showMathError();
                    break;
                }
            } catch (Exception e) {
                hideFeedbackDialog();
                showMathError();
                break;
            }
        }
        
        // The listener is replaced on each call so that it captures this call's array; releasing
        // the button hands exactly these expressions to useButtonClicked.
        useButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getActionMasked();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.8f).setDuration(100).start();
                        v.animate().scaleY(0.8f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).setDuration(100).start();
                        v.animate().scaleY(1f).setDuration(100).start();
                        useButtonClicked(evaluatedLatexArray);
                        break;
                }
                return true;
            }
        });
        
        // The dialog starts transparent and 20 dp lower, then fades and slides into place over 500
        // ms.
        recognizedLatexDialog.setVisibility(View.VISIBLE);
        recognizedLatexDialog.setAlpha(0);
        recognizedLatexDialog.setTranslationY(Utility.toDp(this, 20));
        recognizedLatexDialog.animate().setDuration(500).alpha(1).translationY(0);
    }

    /**
     * Clears lockUI so the trigger works again, and brings the controls back with their delayed
     * animation. The dialog is set to GONE only after 500 ms, matching the fade, so it stays
     * visible while it fades out.
     */
    private void hideFeedbackDialog() {
        lockUI = false;
        animateInControls();
        recognizedLatexDialog.animate().setDuration(500).alpha(0).translationY(Utility.toDp(this, 20));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recognizedLatexDialog.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Shown when the server reports an unsupported geometry problem; any other server error uses
     * showMathError.
     */
    private void showGeometryError() {
        DialogBuilder.showErrorOkDialog(
            AppLocalizationUtil.getString(getResources(), R.string.general_155),
            AppLocalizationUtil.getString(getResources(), R.string.camerascannerview_7),this);
    }

    private void showMathError() {
        DialogBuilder.showErrorOkDialog(
            AppLocalizationUtil.getString(getResources(), R.string.general_155),
            AppLocalizationUtil.getString(getResources(), R.string.camerascannerview_2),
            this);
    }


    /**
     * Opening the tutorial hides the controls at once and closing it shows them at once, so the
     * two are never on screen together through this path.
     */
    private void toggleDosAndDontsVisibility() {
        if(cameraDoAndDontScroll.getVisibility() == View.VISIBLE) {
            cameraDoAndDontScroll.setVisibility(View.GONE);
            showControls();
        } else {
            cameraDoAndDontScroll.setVisibility(View.VISIBLE);
            hideControls();
        }
    }



    /**
     * Shrinks the trigger to 90% on press; on release it plays a click, sets lockUI, starts the
     * scan overlay and takes a picture. Every touch is consumed by returning true, which keeps the
     * release arriving after the press.
     */
    public final View.OnTouchListener triggerClicked = new View.OnTouchListener() {
        public boolean onTouch(final View v, MotionEvent event) {

            if (lockUI || imgCap == null) return true;

            int eventAction = event.getActionMasked();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setScaleX(1f);
                    v.setScaleY(1f);

                    AudioManager audio = (AudioManager)v.getContext().getSystemService(Context.AUDIO_SERVICE);
                    audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);

                    lockUI = true;

                    startScanAnimation();

                    // The capture callbacks may run off the UI thread, so every view change inside
                    // them is posted through uiThreadActivity.runOnUiThread.
                    imgCap.takePicture(new ImageCapture.OnImageCapturedCallback() {
                        @Override
                        public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {
                            // Rotating by the reported rotationDegrees turns the frame upright;
                            // for example, 90 degrees turns a 4000x3000 image into 3000x4000, and
                            // createBitmap's final true filters the transformed pixels.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationDegrees);


                            Bitmap bitmap = toBitmap(image);
                            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            // Both posted runnables run on the UI thread in the order posted, so
                            // the frozen frame and new loading text appear before cropping and the
                            // upload start.
                            uiThreadActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHoldImage(rotatedBitmap);
                                    TextView loadingMessage = (TextView) uiThreadActivity.findViewById(R.id.loadingMessage);
                                    loadingMessage.setText(R.string.camerascannerview_4);
                                }
                            });


                            //crop bitmap
                            uiThreadActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int bitmapWidth = rotatedBitmap.getWidth();
                                    int bitmapHeight = rotatedBitmap.getHeight();
                                    float excerptWidth = cameraExcerpt.getWidth();
                                    float excerptHeight = cameraExcerpt.getHeight();
                                    // Takes the larger of the two scale ratios so that the scaled
                                    // photo covers the excerpt view in both directions, as a
                                    // center crop does. For a 3000x4000 photo and a 1080x1920 view
                                    // the ratios are 0.36 and 0.48, so 0.48 gives 1440x1920.
                                    float maxScreen = Math.max(excerptWidth / bitmapWidth, excerptHeight / bitmapHeight);

                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap,
                                            (int)(rotatedBitmap.getWidth() * maxScreen),
                                            (int)(rotatedBitmap.getHeight() * maxScreen),
                                            false);


                                    //get cropped values from sample-view
                                    Rect desiredSize = cameraExcerpt.getExcerpt();

                                    // Half the overhang centers the view on the photo; in the
                                    // example above xoffset is (1440 - 1080) / 2 = 180 and yoffset
                                    // is 0, so an excerpt at left 100, top 500 is cut from (280,
                                    // 500).
                                    float xoffset = (scaledBitmap.getWidth() - excerptWidth) / 2;
                                    float yoffset = (scaledBitmap.getHeight() - excerptHeight) / 2;

                                    Bitmap sampleBitmap = Bitmap.createBitmap(scaledBitmap,
                                            (int)xoffset + desiredSize.left,
                                            (int)yoffset + desiredSize.top,
                                            desiredSize.width(),
                                            desiredSize.height());
                                    // Uploads are capped at 500 pixels on the longer side; a
                                    // 1000x400 crop is handed to Utility.scaleDown with 500 before it is sent.
                                    if(sampleBitmap.getWidth() > 500 || sampleBitmap.getHeight() > 500) {
                                        Utility.logBitmap("resizing", sampleBitmap);
                                        sampleBitmap = Utility.scaleDown(sampleBitmap, 500);
                                    }
                                    Utility.logBitmap("uploading", sampleBitmap);
                                    FirebaseManager.logEvent("used_camera");

                                    // The request is built and sent from the UI thread; both
                                    // result callbacks change views and finish by clearing lockUI
                                    // or showing the dialog.
                                    MathPixClient.MathPixRequest request = new MathPixClient.MathPixRequest(sampleBitmap);
                                    //make network call
                                    MathPixClient.MathPixCallback apiCallback = new MathPixClient.MathPixCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            System.out.println("MathPix Servers responed with latex: " + result);
                                            // Recognized LaTeX is split into separate expressions
                                            // before any check; each one becomes a label in the
                                            // feedback dialog.
                                            String[] splitSequences = Utility.splitRecognizedLatex(result);

                                            boolean parsableOrShowError = true;

                                            // With an input type set, only the first expression is
                                            // checked against the form that type needs; the other
                                            // expressions are not checked.
                                            if(inputType != null && splitSequences.length >= 1) {
                                                boolean parseable = false;
                                                String sequence = splitSequences[0];
                                                switch(inputType) {
                                                    case Normal:
                                                        parseable = true;
                                                        break;
                                                    // The first expression must parse to a MatrixNode
                                                    // whose vector has exactly two entries, or three for
                                                    // Vector3D. A result that is not a MatrixNode throws
                                                    // in the cast and, like any parse exception, counts
                                                    // as not parseable.
                                                    case Vector2D:
                                                        try {
                                                            PointList container = ((MatrixNode) ExpressionSteps.parseExpression(LatexParser.tokenize(sequence, true)).expression).toVector();
                                                            if(container != null && container.size() == 2) {
                                                                parseable = true;
                                                            }
                                                        } catch (Exception e) {
                                                            parseable = false;
                                                        }
                                                        break;
                                                    case Vector3D:
                                                        try {
                                                            PointList container = ((MatrixNode) ExpressionSteps.parseExpression(LatexParser.tokenize(sequence, true)).expression).toVector();
                                                            if(container != null && container.size() == 3) {
                                                                parseable = true;
                                                            }
                                                        } catch (Exception e) {
                                                            parseable = false;
                                                        }
                                                        break;
                                                    case Point2D:
                                                        parseable = ExpressionSteps.isD2Form(sequence);
                                                        break;
                                                    case Point3D:
                                                        parseable = ExpressionSteps.isD3Form(sequence);
                                                        break;
                                                    case Straight2D:
                                                        parseable = ExpressionSteps.isSimpleD2(sequence);
                                                        break;
                                                    case Straight3D:
                                                        parseable = ExpressionSteps.isSimpleD3(sequence);
                                                        break;
                                                    case ParameterPlain:
                                                        parseable = ExpressionSteps.isParsableSum(sequence);
                                                        break;
                                                    // Here and for HessianNormalPlain, any non-null
                                                    // result from parseMatrix or parseDecomposition is
                                                    // accepted, and an exception means not parseable.
                                                    case CoordinatePlain:
                                                        try {
                                                            if(ExpressionSteps.parseMatrix(LatexParser.tokenize(sequence, true)) != null) {
                                                                parseable = true;
                                                            }
                                                        } catch(Exception e) {
                                                            parseable = false;
                                                        }
                                                        break;
                                                    case NormalPlain:
                                                        parseable = ExpressionSteps.isParsableExpression(sequence);
                                                        break;
                                                    case HessianNormalPlain:
                                                        try {
                                                            if(ExpressionSteps.parseDecomposition(LatexParser.tokenize(sequence, true), MatrixKind.Hessian) != null) {
                                                                parseable = true;
                                                            }
                                                        } catch(Exception e) {
                                                            parseable = false;
                                                        }
                                                        break;
                                                }

                                                // A typed input gets just one expression, so extra
                                                // lines the server recognized are dropped once the
                                                // first one passes.
                                                if(parseable) {
                                                    // only the first recognized line is used for typed input
                                                    splitSequences = new String[] { splitSequences[0] };
                                                } else {
                                                    parsableOrShowError = false;
                                                }
                                            }

                                            if (parsableOrShowError) {
                                                showFeedbackDialog(splitSequences);
                                            } else {
                                                // A result of the wrong form does not open the
                                                // dialog; the user sees a toast, the overlay is
                                                // cleared and lockUI is released so another capture
                                                // can be taken.
                                                Toast.makeText(uiThreadActivity, R.string.camerascannerview_2, Toast.LENGTH_LONG).show();
                                                stopScanAnimation();
                                                lockUI = false;
                                            }
                                        }

                                        @Override
                                        public void onError(String errorMsg) {
                                            System.out.println("MathPix Servers responed with error message: " + errorMsg);
                                            stopScanAnimation();
                                            // Only this exact server message selects the geometry
                                            // dialog; any other text, including a slightly
                                            // different wording, falls through to the math error.
                                            if(errorMsg.equals("Geometry problems or diagrams not supported.")) {
                                                showGeometryError();
                                            } else {
                                                showMathError();
                                            }
                                            lockUI = false;
                                        }
                                    };

                                    MathPixClient client = new MathPixClient(apiCallback);
                                    client.execute(request);
                                }
                            });


                            // Called only after toBitmap has copied the image bytes and the crop
                            // work has been queued, so later handling uses the bitmap, not the
                            // ImageProxy.
                            super.onCaptureSuccess(image, rotationDegrees);
                        }

                        @Override
                        public void onError(ImageCapture.UseCaseError useCaseError, String message, @Nullable Throwable cause) {
                            // The failure is logged with its cause, if any, and the camera view is
                            // replaced by the error message on the UI thread.
                            System.out.println("Imagecapture error: \"" + message + "\"\nStack trace:");
                            if (cause != null) {
                                cause.printStackTrace();
                            }
                            uiThreadActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showError();
                                }
                            });
                            super.onError(useCaseError, message, cause);
                        }
                    });
                    break;
            }
            return true;
        }
    };


    /**
     * Follows the trigger's rules: ignored while lockUI is set or before imgCap exists, and
     * shrinks on press. Each release steps the flash mode through AUTO to OFF to ON and back to
     * AUTO.
     */
    public final View.OnTouchListener flashClicked = new View.OnTouchListener() {
        public boolean onTouch(final View v, MotionEvent event) {

            if (lockUI || imgCap == null) return true;

            int eventAction = event.getActionMasked();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setScaleX(1f);
                    v.setScaleY(1f);

                    AudioManager audio = (AudioManager)v.getContext().getSystemService(Context.AUDIO_SERVICE);
                    audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);

                    FlashMode flashMode = imgCap.getFlashMode();
                    switch(flashMode) {
                        case AUTO:
                            imgCap.setFlashMode(FlashMode.OFF);
                            break;
                        case OFF:
                            imgCap.setFlashMode(FlashMode.ON);
                            break;
                        case ON:
                            imgCap.setFlashMode(FlashMode.AUTO);
                            break;
                    }
                    // The icon is set from the mode read back from imgCap, not from the intended
                    // value, so it shows the mode the capture will actually use.
                    updateFlashButtonForFlashMode(imgCap.getFlashMode());
                    break;
            }
            return true;
        }
    };
}
