/*
 * Base screen for live camera classification: it picks a camera, hosts a preview fragment, copies
 * each preview frame into shared buffers and passes it to the subclass's processFrame, while
 * running the capture button, tips, preview and gallery controls. onCreate checks permissions,
 * then setupCamera chooses a camera id and installs either CameraFragment or CameraFragment2,
 * depending on useCamera2. Frames arrive through onImageAvailable (ImageReader planes) or
 * onPreviewFrame (Camera byte arrays). processingFrame drops new frames until the subclass calls
 * runPendingCallback, which releases the frame. Capture state is shared with PredictiorActivity
 * through static fields such as isCapturing, previewBitmaps and savedImageCount. postToBackground
 * only runs work between onResume, which starts the inference thread, and onPause, which stops it.
 */
package org.lanveNex.calmero.classification;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.icu.text.SimpleDateFormat;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.app.progresviews.ProgressWheel;

import org.lanveNex.calmero.classification.classifier.Classifier;
import org.calmero.classification.log.FrameBuffer;
import org.calmero.classification.log.ImageUtils;
import org.calmero.classification.log.TaggedLogger;
import org.mobAIle.calmero.R;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the layout, the reaction to a chosen preview size and the per-frame work. Both
 * frame callback interfaces are implemented so either camera path feeds the same processing guard.
 */
public abstract class CameraActivity extends AppCompatActivity
        implements ImageReader.OnImageAvailableListener, Camera.PreviewCallback, View.OnClickListener {
    
    public static int photoCount = 0;
    /**
     * While PredictiorActivity.savedImageCount is below this value, presses show tips and resetUi
     * shows the gallery tip; alwaysShowTips overrides it.
     */
    public static int maxPhotoCount = 3;
    /**
     * Chooses which tip showTips plays next and grows by one each time a tip is shown: 0 to 4
     * select a tip, higher values only run the hide delay.
     */
    public static int tipStep = 0;
    /**
     * Stays zero until a preview size is known, and onImageAvailable drops frames while either
     * dimension is zero.
     */
    public static int previewWidth = 0;
    public static int previewHeight = 0;
    /**
     * Sized previewWidth * previewHeight. Setting it to null (chooseCamera, lauchSettings) makes
     * the frame callbacks allocate it again, and makes onPreviewFrame read the size anew.
     */
    public static int[] rgbBytes = null;
    /**
     * Row and pixel strides of the most recent ImageReader frame, stored before processFrame so
     * the YUV planes can be read.
     */
    public static int yRowStride;
    public static int uvRowStride;
    public static int uvPixelStride;
    /**
     * Taken from the display rotation at each press of the catch button.
     */
    public static Integer sensorRotation;
    public static float topScore = 0.0f;
    // 0 selects the back camera, 1 the front camera
    public static int cameraFacing = 0;
    public static ProgressWheel progressWheel = null;
    public static boolean flashOn = false;
    /**
     * While true, pressing the catch button shows a toast instead of starting a capture.
     */
    public static boolean processing = false;
    public static Intent settingsIntent = null;
    public CoordinatorLayout.LayoutParams topParams;
    public CoordinatorLayout.LayoutParams bottomParams;
    /**
     * Set by chooseCamera from the hardware level of the last non-front camera it accepts. It
     * decides whether cameraFragment is cast to CameraFragment or CameraFragment2 everywhere.
     */
    protected boolean useCamera2;
    protected DisplayMetrics displayMetrics;
    protected static boolean alwaysShowTips = false;
    private static final TaggedLogger logger = new TaggedLogger();
    private Runnable postInferenceCallback;
    /**
     * Allows only one frame in flight. It is set when a frame is handed to processFrame and
     * cleared only by postInferenceCallback.
     */
    private boolean processingFrame = false;
    /**
     * Three byte arrays for the Y, U and V planes, reused across frames; copyPlanes replaces an
     * array only when the plane size changes.
     */
    private byte[][] yuvBytes = new byte[3][];
    protected Classifier.Model model = Classifier.Model.CALMERO;
    private Classifier.ComputeDevice computeDevice = Classifier.ComputeDevice.CPU;
    public Fragment cameraFragment = null;
    /**
     * Both stay empty until chooseCamera finds a matching camera, so switching can pass an empty
     * id on devices without one.
     */
    private String frontCameraId = "", backCameraId = "";
    public ImageButton catchButton = null;
    public ImageButton galleryButton = null;
    public ImageButton switchCameraButton = null;
    public ImageButton flashButton = null;
    public ImageButton terminateButton = null;
    public  ImageView barFrame = null;
    public  ImageView barFill = null;
    public  ImageView topScoreView = null;
    /**
     * Default used when computeThreadCount finds two or fewer cores.
     */
    protected int threadCount=2;
    public  TextView counterText = null;
    public  ImageView currentlyProcessedView = null;
    public  ImageView previewCloseView = null;
    public  ImageView saveImageView = null;
    public  ImageView[] topViews = null;
    public ImageButton dismissButton = null;
    public LinearLayout processingLayout = null;
    /**
     * Vertical dots-per-inch divided by the 160 dpi baseline, set in onCreate; for example ydpi
     * 480 gives 3.
     */
    protected float density=1;
    private Handler backgroundHandler;
    private HandlerThread handlerThread;
    /**
     * Created while the activity is constructed on the main thread, so posts to it run on the UI
     * thread.
     */
    final   Handler mainHandler = new Handler();
    /**
     * -1 means no press has been timed yet; the release check ignores quick taps until one has.
     */
    protected long lastTapTime=-1;
    /**
     * 0.75 * 2 * 10^9 ns = 1.5 s. A release sooner than that after the press counts as a quick
     * tap.
     */
    protected  long tapThresholdNanos=(long)(0.75*2*1000*1000*1000);
    /**
     * Limits showTips to one tip per press; releasing the button clears it.
     */
    private boolean tipShown=false;

    private void resetState() {
    }
    /**
     * Walks every camera id. Any front-facing camera becomes frontCameraId, and any other camera
     * that has a stream configuration map becomes backCameraId and sets useCamera2. When several
     * qualify, the last one listed wins. It returns null on CameraAccessException, otherwise the
     * id matching cameraFacing, which may be "" if none matched.
     */
    private String chooseCamera() {
        final CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                logger.debug("cameraId " + cameraId + "  facing " + facing);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraId = cameraId;
                }
                else {
                    final StreamConfigurationMap map = characteristics
                            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // A non-front camera without an output configuration map cannot report preview
                    // sizes, so it is not chosen.
                    if (map == null)
                        continue;
                    // FULL or LIMITED selects CameraFragment. Any level numerically at or above
                    // LIMITED passes, but LEGACY is handled apart in isHardwareLevelSupported, so
                    // a legacy-only device gets CameraFragment2.
                    useCamera2 = isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) || isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
                    backCameraId = cameraId;
                }
            }
        }
        catch (final CameraAccessException e) {
            logger.debug(e.getMessage());
            return null;
        }
        // Makes the frame path allocate the RGB buffer again at whatever size the chosen camera
        // delivers.
        rgbBytes = null;
        return cameraFacing == 1 ? frontCameraId : backCameraId;
    }
    
    /**
     * LEGACY has a larger constant (2) than LIMITED (0) and FULL (1), so a plain comparison would
     * treat a legacy device as meeting those levels. A LEGACY device therefore matches only a
     * LEGACY request, and a missing level counts as unsupported.
     */
    private boolean isHardwareLevelSupported(final CameraCharacteristics c, final int requiredLevel) {
        final Integer deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (deviceLevel == null) {
            return false;
        }
        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel;
        }
        // deviceLevel is not LEGACY, can use numerical sort
        return requiredLevel <= deviceLevel;
    }
    /**
     * On ACTION_DOWN it plays at most one tip per press, only while fewer than maxPhotoCount
     * images are saved or alwaysShowTips is set; tipStep picks the tip. ACTION_CANCEL, sent on
     * release, allows a tip on the next press.
     */
    private void showTips(int status){
        if (status==MotionEvent.ACTION_DOWN){
            if (!tipShown &&( PredictiorActivity.savedImageCount<maxPhotoCount || alwaysShowTips)){
                tipShown=true;
                // The touch listener already runs on the UI thread, so runOnUiThread runs this
                // block at once, before tipStep is incremented below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        // INSTRUCT THE USER WHAT TO DO TO TAKE A PICTURE
                        TextView moveCameraText = findViewById(R.id.text_moveCamera1);
                        
                        // Created on the UI thread, so every delayed step and the final hide run
                        // there as well.
                        Handler handler = new Handler();
                        
                        ImageView rarr = findViewById(R.id.rarr);
                        
                        ImageView larr = findViewById(R.id.larr);
                        
                        ImageView tarr = findViewById(R.id.tarr);
                        
                        ImageView barr = findViewById(R.id.barr);
                        
                        
                        TextView counterTipText = findViewById(R.id.text_imageCounter);
                        
                        TextView qualityTipText = findViewById(R.id.text_currentQuality);
                        
                        ImageView counterTipArrow = findViewById(R.id.barrtip);
                        
                        ImageView qualityTipArrow = findViewById(R.id.barrtipQ);
                        
                        int height = getResources()
                                .getDisplayMetrics().heightPixels;
                        
                        // Screen centre in pixels, used as the centre of the circular path in tip
                        // step 2.
                        float cx = getResources().getDisplayMetrics().widthPixels / 2.f;
                        float cy = height / 2.f;
                        
                        // delay after which all tip views are hidden again
                        int duration;
                        // Step 0: rarr shrinks to 30% width while moving 200 px right over one
                        // second. Then larr takes over, mirrored to the left, while rarr is scaled
                        // back to 1.1. The whole tip is hidden after 2 s.
                        if (tipStep < 1) {
                            moveCameraText.setVisibility(View.VISIBLE);
                            rarr.setVisibility(View.VISIBLE);
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(rarr, "scaleX", .3f);
                            final long stepDuration = 1000;
                            scaleX.setDuration(stepDuration);
                            ObjectAnimator translateX =
                                    ObjectAnimator.ofFloat(rarr, "translationX", 200f);
                            translateX.setDuration(stepDuration);
                            final AnimatorSet liftUpAnim = new AnimatorSet();
                            liftUpAnim.playTogether(scaleX, translateX);
                            liftUpAnim.start();
                            
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rarr.setVisibility(View.GONE);
                                    larr.setVisibility(View.VISIBLE);
                                    
                                    ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(larr, "scaleX", .3f);
                                    ObjectAnimator rscaleX2 = ObjectAnimator.ofFloat(rarr, "scaleX", 1.1f);
                                    
                                    scaleX2.setDuration(stepDuration);
                                    ObjectAnimator translateX2 =
                                            ObjectAnimator.ofFloat(larr, "translationX", -200f);
                                    translateX2.setDuration(stepDuration);
                                    final AnimatorSet setDown2 = new AnimatorSet();
                                    setDown2.playTogether(scaleX2,rscaleX2, translateX2);
                                    setDown2.start();
                                    
                                }
                            }, stepDuration);
                            duration = 2000;
                        } else if (tipStep < 2) {
                            tarr.setVisibility(View.VISIBLE);
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(tarr, "scaleX", .3f);
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(tarr, "scaleY", .3f);
                            final long stepDuration = 1000;
                            scaleX.setDuration(stepDuration);
                            scaleY.setDuration(stepDuration);
                            ObjectAnimator translateY =
                                    ObjectAnimator.ofFloat(tarr, "translationY", -200f);
                            translateY.setDuration(stepDuration);
                            final AnimatorSet liftUpAnim = new AnimatorSet();
                            liftUpAnim.playTogether(scaleX, scaleY, translateY);
                            liftUpAnim.start();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tarr.setVisibility(View.GONE);
                                    barr.setVisibility(View.VISIBLE);
                                    
                                    ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(barr, "scaleX", 1.8f);
                                    ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(barr, "scaleY", 1.8f);
                                    scaleX2.setDuration(stepDuration);
                                    scaleY2.setDuration(stepDuration);
                                    ObjectAnimator translateY2 =
                                            ObjectAnimator.ofFloat(barr, "translationY", 200f);
                                    translateY2.setDuration(stepDuration);
                                    final AnimatorSet setDown2 = new AnimatorSet();
                                    setDown2.playTogether(scaleY2,scaleX2, translateY2);
                                    setDown2.start();
                                    
                                }
                            }, stepDuration);
                            duration = 2000;
                            
                        } else if (tipStep < 3) {
                            rarr.setVisibility(View.VISIBLE);
                            duration = 2000;
                            final Path path = new Path();
                            ObjectAnimator rotateAnim =
                                    ObjectAnimator.ofFloat(rarr, View.ROTATION, 0, 360).setDuration(duration);
                            
                            path.addCircle(cx, cy, (cx-60), Path.Direction.CW);
                            ObjectAnimator circleAnim = ObjectAnimator.ofFloat(rarr, View.X, View.Y, path).setDuration(
                                    duration);
                            final AnimatorSet setDown2 = new AnimatorSet();
                            setDown2.playTogether(rotateAnim, circleAnim);
                            setDown2.start();
                        } else if (tipStep < 4) {
                            counterTipArrow.setVisibility(View.VISIBLE);
                            counterTipText.setVisibility(View.VISIBLE);
                            duration = (int)(2000 * 1.5f);
                        } else if (tipStep < 5) {
                            duration = 4000;
                            qualityTipArrow.setVisibility(View.VISIBLE);
                            qualityTipText.setVisibility(View.VISIBLE);
                        }else{
                            duration=2000;
                        }
                        // One hide runnable per tip clears the text and arrow views listed here
                        // once the chosen duration has passed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moveCameraText.setVisibility(View.GONE);
                                rarr.setVisibility(View.GONE);
                                larr.setVisibility(View.GONE);
                                barr.setVisibility(View.GONE);
                                counterTipText.setVisibility(View.GONE);
                                counterTipArrow.setVisibility(View.GONE);
                                qualityTipText.setVisibility(View.GONE);
                                qualityTipArrow.setVisibility(View.GONE);
                            }
                        }, duration);
                    
                    }
                });
                // Counted even though the block above may still be animating, so the next press
                // moves on to the next tip.
                tipStep += 1;
            }
        }else if (status==MotionEvent.ACTION_CANCEL){
            tipShown=false;
        }
    }
    /**
     * Asks the media scanner to index the saved file so that gallery queries such as
     * updateGalleryPreview can find it.
     */
    private void scanMediaFile(String filePath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }
    private boolean hasCameraPermission() {
        // Before Android M, permissions are granted at install time, so only newer versions check
        // at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Ends a hold: it turns the torch off without changing flashOn (resetUi turns it back on from
     * that flag), stops capture, empties the score bar, hides the capture overlay and resets the
     * captured frame count.
     */
    public void hideProcessingUi(){
    
        if (CameraActivity.flashOn) {
            if (useCamera2) {
                ((CameraFragment) cameraFragment).setFlash(false);
                
            } else {
                ((CameraFragment2) cameraFragment).setFlash(false);
            }
        }
        PredictiorActivity.isCapturing = false;
        ViewGroup.LayoutParams param = barFill.getLayoutParams();
        param.height=0;
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                counterText.setVisibility(View.GONE);
                barFrame.setVisibility(View.GONE);
                barFill.setVisibility(View.GONE);
                topScoreView.setVisibility(View.GONE);
                // 102 of 255 is about 40% opacity, used for the idle state; a press raises it to
                // 255.
                catchButton.getBackground().setAlpha(102);
            }
        });
        PredictiorActivity.capturedFrameCount = 0;
        
    }
    /**
     * Copies each plane's bytes into dst[i], allocating a new array only when the plane capacity
     * differs from the one kept. dst needs at least as many slots as src has planes; yuvBytes has
     * three.
     */
    protected void copyPlanes(final Image.Plane[] src, final byte[][] dst) {
        for (int i = 0; i < src.length; i++) {
            final ByteBuffer buffer = src[i].getBuffer();
            if (dst[i] == null || dst[i].length != buffer.capacity()) {
                dst[i] = new byte[buffer.capacity()];
            }
            buffer.get(dst[i]);
        }
    }
    /**
     * Uses request code 1, which onRequestPermissionsResult matches. A toast explains the request
     * when the system reports that the user denied it before.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Calmero requires camera & gallery permissions to take and store amazing photos.", Toast.LENGTH_LONG).show();
            }
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
    protected Classifier.ComputeDevice getComputeDevice() {
        return computeDevice;
    }
    
    protected abstract int getCameraLayout();
    
    /**
     * Uses one fewer than the available cores, capped at 8, and stores it in threadCount: 4 cores
     * give 3, 12 cores give 8, 2 cores keep the default 2.
     */
    protected int computeThreadCount() {
        int availCpuCores = Runtime.getRuntime().availableProcessors();
        if (availCpuCores > 2) {
            
            threadCount = Math.min(availCpuCores - 1, 8);
        }
        return threadCount;
    }
    
    /**
     * facing 0 is the back camera. A negative orientation is treated as 1. Traced through
     * getSensorRotation: display rotation 0 becomes -1, then case 1, giving 90 (back) or 270
     * (front); rotation 1 becomes 0, giving the default 0; rotation 3 becomes 2, giving 180.
     */
    public static int computeRotation(final int facing, final int screenOrientation) {
        switch (screenOrientation < 0 ? 1 : screenOrientation) {
            case 1:
                return facing == 0 ? 90 : 270;
            case 2:
                return 180;
            case 3:
                return facing == 0 ? 270 : 90;
            default:
                return 0;
        }
    }
    
    /**
     * Draws an opaque disc centred in the bitmap with a radius of half its width. With SRC_IN, the
     * source pixels are then kept only where the disc is, so the corners end up transparent. Only
     * the colour's full alpha matters here. A null input returns null.
     */
    public Bitmap circleCrop(Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            
            paint.setAntiAlias(true);
            // Starts from fully transparent pixels so that everything outside the disc stays
            // clear.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                    bitmap.getWidth() / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            
            return output;
        }
        return null;
    }
    
    protected int getSensorRotation(int cameraFacing) {
        return computeRotation(cameraFacing, getWindowManager().getDefaultDisplay().getRotation() - 1);
    }
    
    /**
     * Sets the shared score meter back to zero before restoring the idle camera UI.
     */
    public void resetPredictions() {
        PredictiorActivity.scoreMeter.setScore(0.0f);
        resetUi();
    }
    
    /**
     * Clears the preview bitmaps, then on the UI thread hides the preview controls and shows the
     * capture controls. While tips are active and tipStep is below 2, it shows the gallery tip for
     * 3 s. Afterwards it turns the torch back on if flashOn is set, undoing hideProcessingUi.
     */
    public void resetUi() {
        PredictiorActivity.previewBitmaps.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewCloseView.setVisibility(View.GONE);
                dismissButton.setVisibility(View.GONE);
                saveImageView.setVisibility(View.GONE);
                PredictiorActivity.previewPager.setVisibility(View.GONE);
                catchButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
                if (PredictiorActivity.savedImageCount < maxPhotoCount || alwaysShowTips) {
                    if (tipStep<2){
                        TextView newText = findViewById(R.id.button_gallery_tip);
                        ImageView newImage = findViewById(R.id.barrgaltip);
                        newText.setVisibility(View.VISIBLE);
                        newImage.setVisibility(View.VISIBLE);
                        Handler h1 = new Handler();
                        
                        h1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newText.setVisibility(View.GONE);
                                newImage.setVisibility(View.GONE);
                            }
                        }, 3000);
                        
                    }
                }
                
            }
        });
        if (flashOn) {
            if (useCamera2) {
                ((CameraFragment) cameraFragment).setFlash(CameraActivity.flashOn);
                
            } else {
                ((CameraFragment2) cameraFragment).setFlash(CameraActivity.flashOn);
            }
        }
        
    }
    
    protected abstract void onPreviewSizeChosen(final Size size);
    
    protected abstract void processFrame(FrameBuffer source);
    
    /**
     * Subclasses call this when a frame is finished; it closes the image or returns the buffer and
     * clears processingFrame. Without it, every later frame is dropped.
     */
    protected void runPendingCallback() {
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }
    
    protected void startImageService(PredictiorActivity activity) {
        // The static activity reference is set before the service starts so the service can reach
        // this activity once it is running.
        ImageProcessingService.activity = activity;
        Intent intent = new Intent(this, ImageProcessingService.class);
        ImageProcessingService.start(this, intent);
    }
    
    /**
     * Drops the runnable when no background handler exists, that is before onResume or after
     * onPause. It is synchronized with those methods, which create and clear the handler.
     */
    protected synchronized void postToBackground(Runnable r) {
        if (backgroundHandler != null) {
            this.backgroundHandler.post(r);
        }
    }
    
    /**
     * With decrement set, counts one preview fewer, for an item about to be removed. One or no
     * previews hide the dismiss button. Otherwise a drawable named "ic_<n>x" is looked up, with n
     * capped at 4: 3 previews give ic_3x and 6 give ic_4x.
     */
    public void updatePreviewImage(boolean decrement) {
        int lenPreview = PredictiorActivity.previewBitmaps.size();
        
        if (decrement) {
            lenPreview -= 1;
        }
        String icId = "";
        if (lenPreview <= 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissButton.setVisibility(View.GONE);
                }
            });
        } else {
            icId = "ic_" + ((lenPreview > 4) ? 4 : lenPreview) + "x";
            int resID = getResources().getIdentifier(icId, "drawable", getPackageName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resID, null));
                    dismissButton.setVisibility(View.VISIBLE);
                }
            });
            
        }
    }
    
    /**
     * chooseCamera must run first because it sets useCamera2, which the branch reads. The
     * CameraFragment callback sets the preview dimensions and rgbBytes before calling
     * onPreviewSizeChosen. Whichever fragment is built replaces the current contents of
     * R.id.container.
     */
    protected void setupCamera() {
        String cameraId = chooseCamera();
        resetState();
        
        if (useCamera2) {
            cameraFragment =
                    CameraFragment.newInstance(
                            new CameraFragment.SizeCallback() {
                                @Override
                                public void onSizeSelected(final Size size, final int rotation) {
                                    previewHeight = size.getHeight();
                                    previewWidth = size.getWidth();
                                    rgbBytes = new int[previewWidth * previewHeight];
                                    onPreviewSizeChosen(size);
                                }
                            },
                            this,
                            getCameraLayout(), cameraId);
        } else {
            cameraFragment = new CameraFragment2(this, getCameraLayout(), cameraId);
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, cameraFragment)
                .commit();
    }

    @Override
    public void onClick(View view) {

    }
    
    /**
     * Posts to mainHandler, so it can be called from any thread.
     */
    void showToast(final CharSequence text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(CameraActivity.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    
    /**
     * Does nothing while controls are locked. Otherwise it opens the settings screen created in
     * onCreate and drops rgbBytes so the buffer is sized again when frames resume.
     */
    public void lauchSettings(View view) {
        if (!PredictiorActivity.controlsLocked) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(settingsIntent);
                }
            });
            
            rgbBytes = null;
        }
    }
    
    /**
     * Queries external images newest first by DATE_TAKEN and shows the first one, cropped to a
     * circle, as the gallery button image. From Android Q on, it loads through a content URI built
     * from _ID (column 0); older versions decode the file path in DATA (column 1). Errors from the
     * query are only logged.
     */
    public void updateGalleryPreview() {
        try {
            String[] projection = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.MIME_TYPE
            };
            final Cursor cursor;
            logger.debug("Start updating gallery preview  " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, //Which columns to return
                    null,       // Which rows to return (all rows)
                    null,       // Selection arguments (none)
                    // Ordering
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            // An empty result makes moveToFirst return false, so the cursor is closed and the
            // button keeps its current image.
            if (cursor != null && cursor.moveToFirst()) {
                runOnUiThread(() -> {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        long id = cursor.getLong(0);
                        Uri content = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id);
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), content);
                            bitmap = circleCrop(bitmap);
                            if (bitmap != null) {
                                galleryButton.setImageBitmap(bitmap);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String filename = cursor.getString(1);
                        File file = new File(filename);
                        if (file.exists()) {
                            bitmap = BitmapFactory.decodeFile(filename);
                            bitmap = circleCrop(bitmap);
                            if (bitmap != null) {
                                galleryButton.setImageBitmap(bitmap);
                            }
                        }
                    }
                    // Closed inside the UI block because the row is read there; closing it earlier
                    // would leave the block reading a closed cursor.
                    cursor.close();
                });
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.debug("Gallery preview fail " + e.getMessage());
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means no saved state, including fragments, is
        // restored; setupCamera or the permission result installs a fresh fragment.
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        if (hasCameraPermission()) {
            setupCamera();
        } else {
            requestCameraPermission();
        }
        
        catchButton = findViewById(R.id.button_catch);
        galleryButton = findViewById(R.id.button_gallery);
        switchCameraButton = findViewById(R.id.switch_camera);
        terminateButton = findViewById(R.id.terminateProcessing);
        flashButton = findViewById(R.id.flash);
        
        counterText = findViewById(R.id.text_counter);
        currentlyProcessedView = findViewById(R.id.currentlyPocessed);
        dismissButton = findViewById(R.id.dismissBtn);
        barFrame = findViewById(R.id.barFrame);
        barFill = findViewById(R.id.barFill);
        topScoreView = findViewById(R.id.topScore);
        progressWheel = findViewById(R.id.wheelprogress);
        catchButton.getBackground().setAlpha(102);
        processingLayout = findViewById(R.id.processingLayout);
        previewCloseView = findViewById(R.id.preview_close);
        saveImageView = findViewById(R.id.save_img);
        // The three views are found by their resource names top1, top2 and top3.
        topViews = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            String resName = "top" + (i + 1);
            int imageResource = getResources().getIdentifier(resName, "id", getPackageName());
            topViews[i] = findViewById(imageResource);

        }
        // Press: unless photos are still being processed, it records the rotation, times the press
        // (only when no capture is running), offers a tip, zeroes the score meter, starts capture
        // and shows the counter and score bar. Release: a release under 1.5 s sets
        // quickTapCaptured, then hideProcessingUi ends the capture either way. Returning true
        // consumes every event, so performClick is called directly.
        catchButton.setOnTouchListener(((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!CameraActivity.processing) {
                        // Saved at press time so the frames of this hold share one rotation value.
                        CameraActivity.sensorRotation = getSensorRotation(cameraFacing);
                        if (!PredictiorActivity.isCapturing) {
                            lastTapTime=System.nanoTime();
                            showTips(MotionEvent.ACTION_DOWN);
                        }
                        PredictiorActivity.scoreMeter.reset();
                        PredictiorActivity.isCapturing = true;
                        PredictiorActivity.scoreMeter.setScore(0.0f);
                        runOnUiThread(() -> {
                            counterText.setVisibility(View.VISIBLE);
                            barFrame.setVisibility(View.VISIBLE);
                            barFill.setVisibility(View.VISIBLE);
                            barFill.bringToFront();
                            topScoreView.setVisibility(View.VISIBLE);
                            catchButton.getBackground().setAlpha(255);
                        });
                    } else {
                        showToast("Processing previous photos. Press X to cancel previous processing.");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (lastTapTime!=-1 && (System.nanoTime()-lastTapTime)<tapThresholdNanos){
                        PredictiorActivity.quickTapCaptured = true;
                    }else{
                        PredictiorActivity.isCapturing = false;
                    }
                    showTips(MotionEvent.ACTION_CANCEL);
                    hideProcessingUi();
                    view.performClick();
                    break;
            }
            return true;
        }));
        // Opens the system image viewer, but only while controls are unlocked.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PredictiorActivity.controlsLocked) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivity(intent);
                }
            }
        });
        // Toggles cameraFacing and reopens with the stored id for that side. CameraFragment is
        // closed and reopened at its texture view's current size; CameraFragment2 stops the
        // preview, releases the camera and starts again.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PredictiorActivity.controlsLocked) {
                    if (useCamera2) {
                        CameraFragment f = ((CameraFragment) cameraFragment);
                        f.closeCamera();
                        if (cameraFacing == 0) {
                            cameraFacing = 1;
                            f.setCameraId(frontCameraId);
        
                        } else {
                            cameraFacing = 0;
                            f.setCameraId(backCameraId);
                        }
                        logger.debug("Opening camera " + cameraFacing + "  f.getTextureView().getWidth()= " + f.getTextureView().getWidth());
                        f.openCamera(f.getTextureView().getWidth(), f.getTextureView().getHeight());
                    } else {
                        final CameraFragment2 f = ((CameraFragment2) cameraFragment);
                        f.stopPreview();
                        f.releaseCamera();
                        if (cameraFacing == 0) {
                            cameraFacing = 1;
                            f.setCameraId(frontCameraId);
                        } else {
                            cameraFacing = 0;
                            f.setCameraId(backCameraId);
                        }
                        logger.debug("Opening camera " + cameraFacing);
                        f.startCamera();
                    }
                }
            }
        });
        // Both preview lists are cleared together because they are indexed in step (see saveImage)
        // before the score and UI are reset.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PredictiorActivity.previewBitmaps.clear();
                PredictiorActivity.previewScores.clear();
                resetPredictions();
            }
        });
        
        flashButton.setOnClickListener(flashClickListener);
        // Only sets the shared request flags; whatever does the processing is expected to read
        // them and stop.
        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PredictiorActivity.terminateRequested = true;
                PredictiorActivity.cancelRequested = true;
            }
        });
        
        // A missing external storage mount only triggers a warning; the screen still starts.
        String state = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(getApplicationContext(), "Photos wont be saved. Access state is: " + " " + state, Toast.LENGTH_LONG).show();
        }
        updateGalleryPreview();
        // Created here, so lauchSettings works only after onCreate.
        settingsIntent = new Intent(CameraActivity.this, SettingsActivity.class);
        // Layout params of the score marker and bar fill, kept for later changes to position and
        // height.
        topParams = (CoordinatorLayout.LayoutParams) topScoreView.getLayoutParams();
        bottomParams = (CoordinatorLayout.LayoutParams) barFill.getLayoutParams();
        displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT;
        
    }
    
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Frames are ignored until a preview size exists and while another frame is in flight.
     * acquireLatestImage skips older queued frames. The second busy check closes the acquired
     * image so the reader gets it back. Planes and strides are copied, and the image stays open
     * until postInferenceCallback closes it. Outside a capture, processFrame receives an empty
     * FrameBuffer.
     */
    @Override
    public void onImageAvailable(final ImageReader reader) {
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        if (processingFrame)
            return;
        // Allocated lazily because chooseCamera and lauchSettings can set it to null.
        if (rgbBytes == null) {
            rgbBytes = new int[previewWidth * previewHeight];
        }
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        if (processingFrame) {
            image.close();
            return;
        }
        processingFrame = true;
        final Image.Plane[] planes = image.getPlanes();
        copyPlanes(planes, yuvBytes);
        
        // In YUV_420_888, the U and V planes share row and pixel strides, so only plane 1 is read
        // for both.
        yRowStride = planes[0].getRowStride();
        uvRowStride = planes[1].getRowStride();
        uvPixelStride = planes[1].getPixelStride();
        
        postInferenceCallback = new Runnable() {
            @Override
            public void run() {
                processingFrame = false;
                image.close();
            }
        };
        FrameBuffer frame = new FrameBuffer();
        if (PredictiorActivity.isCapturing) {
            frame.setPlanes(yuvBytes);
            frame.setStrides(yRowStride, uvRowStride, uvPixelStride);
        }
        processFrame(frame);
    }
    
    @Override
    public synchronized void onPause() {
        // quitSafely lets tasks already queued finish, and join waits for the thread to end. The
        // fields are cleared only after a successful join, so postToBackground stops posting.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
            handlerThread = null;
            backgroundHandler = null;
        } catch (final InterruptedException e) {
            logger.debug(e.getMessage());
        }
        super.onPause();
    }
    
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (processingFrame) {
            return;
        }
        
        if (rgbBytes == null) {
            logger.debug("rgb bytes nulll ");
            try {
                Camera.Parameters params = camera.getParameters();
                if (params == null) {
                    logger.debug("Camera params null ");
                    
                    return;
                }
                Camera.Size size = camera.getParameters().getPreviewSize();
                previewHeight = size.height;
                previewWidth = size.width;
                rgbBytes = new int[previewWidth * previewHeight];
                // Lets the subclass set itself up for the size just read, before this first frame
                // is processed.
                onPreviewSizeChosen(new Size(size.width, size.height));
            } catch (Exception e) {
                logger.debug("Camera params trow exception. Bad camera state,need fo restart. ");
                return;
            }
        }
        processingFrame = true;
        postInferenceCallback =
                new Runnable() {
                    @Override
                    public void run() {
                        camera.addCallbackBuffer(data);
                        processingFrame = false;
                    }
                };
        FrameBuffer frame = new FrameBuffer();
        // Only frames taken during a capture carry pixel data; others are still passed on so the
        // callback is completed.
        if (PredictiorActivity.isCapturing) {
            frame.setData(data);
        }
        processFrame(frame);
    }
    
    /**
     * Both results, camera then storage in request order, must be granted to set up the camera.
     * A denial asks again, unless the user chose not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                setupCamera();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestCameraPermission();
            }
        }
    }
    
    @Override
    public synchronized void onResume() {
        logger.debug("On Resume");
        super.onResume();
        
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.0.0", this, openCvLoaderCallback);
        } else {
            openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        PredictiorActivity.cameraStopped = false;
        
        logger.debug("Resuming Camera Activity..");
    }
    
    @Override
    public synchronized void onStart() {
        
        super.onStart();
    }
    
    @Override
    public synchronized void onStop() {
        
        // Marks the camera as stopped, sends a 0 of 0 progress message to
        // PredictiorActivity.progressHandler, and hides the progress wheel, the cancel button and
        // the processing layout.
        super.onStop();
        PredictiorActivity.cameraStopped = true;
        Message progressMessage = Message.obtain();
        Bundle progressData = new Bundle();
        progressData.putInt(PredictiorActivity.KEY_PROGRESS, 0);
        progressData.putInt(PredictiorActivity.KEY_TOTAL, 0);
        progressMessage.setData(progressData);
        PredictiorActivity.progressHandler.sendMessage(progressMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressWheel.setPercentage(0);
                progressWheel.setVisibility(View.GONE);
                terminateButton.setVisibility(View.GONE);
                if (processingLayout != null) {
                    processingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sends a removal message to PredictiorActivity.removePreviewHandler and updates the dismiss
     * icon for one preview fewer. If exactly one preview is counted at this point, the predictions
     * and UI are reset.
     */
    public void removeCurrentImagePreview(View view) {

        Message msg_remove_preview = Message.obtain();
        PredictiorActivity.removePreviewHandler.sendMessage(msg_remove_preview);
        updatePreviewImage(true);
        if (PredictiorActivity.previewBitmaps.size() == 1) {
            resetPredictions();
        }
    
    }

    /**
     * Runs on a background thread. The file name is the time (ddMMyyyy-HHmmss, or the locale
     * format before Android N) plus the preview's score to two decimals. A score of 0.8734 gives
     * "0.87"; in a locale that prints "0,87", the comma is replaced, so the name stays
     * "<time>-0.87.jpg". After saving, the preview is removed, the gallery is rescanned and
     * refreshed, and the saved count grows, which can stop the tips.
     */
    public void saveImage(View view) {
        
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (PredictiorActivity.previewBitmaps.size() > 0) {
                    Date newDate = Calendar.getInstance().getTime();
                    String datetime;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");
                        
                        datetime = dateFormat.format(newDate);
                    } else {
                        datetime = DateFormat.getDateTimeInstance().format(new Date());
                    }
                    
                    // The pager's current position selects both the bitmap and its score, which
                    // relies on the two lists being index-aligned.
                    int index = PredictiorActivity.previewPager.getCurrentItem();
                    String path = String.format("%s-%s.jpg", datetime, String.format("%.2f", PredictiorActivity.previewScores.get(index)).replaceAll(",", "."));
                    ImageUtils.saveBitmap(PredictiorActivity.previewBitmaps.get(index), path, view.getContext());
                    Message msg_remove_preview = Message.obtain();
                    PredictiorActivity.removePreviewHandler.sendMessage(msg_remove_preview);
                    scanMediaFile(path);
                    updateGalleryPreview();
                    // Once the last preview is gone, the score and the idle UI are restored.
                    if (PredictiorActivity.previewBitmaps.size() == 0) {
                        PredictiorActivity.scoreMeter.setScore(0.0f);
                        resetUi();
                    }
                    PredictiorActivity.savedImageCount += 1;
                    updatePreviewImage(false);
                }
            }
        });
        
    }
    
    /**
     * On a successful load nothing more is needed. Any other status is passed to
     * BaseLoaderCallback's own handling.
     */
    private BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };
    /**
     * Flips flashOn, swaps the button icon on the UI thread and applies the new state to whichever
     * fragment type useCamera2 selects.
     */
    public View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!CameraActivity.flashOn){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_flash_on_24px,null));
                    }
                });
                CameraActivity.flashOn = true;
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_flash_off_24px,null));
                    }
                });
                CameraActivity.flashOn = false;
            }
        
            if (useCamera2) {
                ((CameraFragment) cameraFragment).setFlash(CameraActivity.flashOn);
                
            } else {
                ((CameraFragment2) cameraFragment).setFlash(CameraActivity.flashOn);
            }
        
        }
    };
}
