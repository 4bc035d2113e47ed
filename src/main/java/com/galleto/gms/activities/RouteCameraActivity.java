/*
 * Shows a live camera preview behind a `RoutePhotoView` overlay and saves the combined picture.
 * Each resume opens the camera, rebuilds the preview and reloads the overlay; each pause releases
 * the camera. On save, the picture callback decodes the camera frame, fits the overlay snapshot to
 * it and crops the frame to match. It then draws the overlay on top, writes a PNG, records the
 * route visit and asks the media scanner to index the new file. The overlay's mode starts from
 * `MainActivity.pendingPhotoSlot` on every resume and can be switched with the toggle only when
 * that slot is negative.
 */
package com.galleto.gms.activities;

import app.core.DataPackStorage;
import app.core.DialogHelper;
import app.core.SpeciesData;

import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.CameraPreview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galleto.gms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RouteCameraActivity extends Activity {
    /**
     * Shared by every instance and reached from the picture callback through `getTimestampFormat`;
     * it gives the second-resolution prefix of each saved file name.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private CameraPreview cameraPreview;
    private RelativeLayout overlayView;
    private RoutePhotoView routeView;
    ImageButton saveButton;
    ImageButton shootButton;
    ToggleButton overlayToggle;
    private Camera camera = null;
    /**
     * Runs after `takePicture` from `onSaveClick`; any exception inside is caught, reported with a
     * toast and followed by an attempt to restart the preview.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The overlay snapshot and its route tags are read now, so the saved file matches
                // what the overlay shows when the shutter fires.
                RoutePhotoView.PhotoData photoData = RouteCameraActivity.getRouteView(RouteCameraActivity.this).getPhotoData();
                int targetWidth = photoData.bitmap.getWidth();
                int targetHeight = photoData.bitmap.getHeight();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Mutable so the `Canvas` below can draw onto the decoded frame when no crop
                // replaces it.
                options.inMutable = true;
                Bitmap retVal = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int oldWidth = retVal.getWidth();
                int oldHeight = retVal.getHeight();
                boolean isNoPixelatedImages = SpeciesData.noPixelatedImages;
                if (oldWidth != targetWidth || oldHeight != targetHeight) {
                    // Scale the overlay to cover the photo, then crop the photo to the overlay's size
                    if ((1.0d * ((double) targetWidth)) / ((double) targetHeight) >= (1.0d * ((double) oldWidth)) / ((double) oldHeight)) {
                        // Overlay wider in ratio than the photo: its width becomes the photo's.
                        // For an overlay of 1000x500 on an 800x600 photo, 2.0 >= 1.33, so the
                        // overlay becomes 800x400.
                        photoData.bitmap = Bitmap.createScaledBitmap(photoData.bitmap, oldWidth, (int) (((double) targetHeight) * (((1.0d * ((double) oldWidth)) / ((double) targetWidth)) * 1.0d)), isNoPixelatedImages);
                    } else {
                        // Overlay narrower in ratio: its height becomes the photo's. For a
                        // 1080x1920 overlay on a 1920x1080 photo, 0.56 < 1.78, so the overlay
                        // becomes 607x1080.
                        photoData.bitmap = Bitmap.createScaledBitmap(photoData.bitmap, (int) (((double) targetWidth) * (((1.0d * ((double) oldHeight)) / ((double) targetHeight)) * 1.0d)), oldHeight, isNoPixelatedImages);
                    }
                    int targetWidth2 = photoData.bitmap.getWidth();
                    int targetHeight2 = photoData.bitmap.getHeight();
                    // Cuts the centre of the photo to the scaled overlay's size; in the 800x400
                    // example this starts at (0, 100).
                    retVal = Bitmap.createBitmap(retVal, (oldWidth - targetWidth2) / 2, (oldHeight - targetHeight2) / 2, targetWidth2, targetHeight2);
                }
                Canvas canvas = new Canvas(retVal);
                Paint paint = new Paint();
                // With pixelated images allowed, filtering and anti-aliasing are off so the
                // overlay's pixels stay sharp-edged.
                if (!isNoPixelatedImages) {
                    paint.setAntiAlias(false);
                    paint.setFilterBitmap(false);
                }
                canvas.drawBitmap(photoData.bitmap, 0, 0, paint);
                String name = RouteCameraActivity.getTimestampFormat().format(new Date());
                if (photoData.name != null) {
                    // A route named "Pine Hill" with number 3 gives "<timestamp>_Pine_Hill_3";
                    // with no route only the timestamp is used.
                    name += "_" + photoData.name.replaceAll(" ", "_") + "_" + photoData.number;
                }
                Uri uri = DataPackStorage.savePhoto(retVal, name + ".png");
                if (uri != null) {
                    Toast.makeText(RouteCameraActivity.this, "Saved photo!", 1).show();
                    // A negative overlay mode reports 0 and any other mode reports 1; this runs
                    // only when the save returned a URI.
                    GameData.recordRouteVisit(photoData.info, photoData.mode < 0 ? 0 : 1);
                    RouteCameraActivity.notifyMediaScanner(RouteCameraActivity.this, uri);
                } else {
                    Toast.makeText(RouteCameraActivity.this, "Could not save photo", 1).show();
                }
                // The camera stops its preview after takePicture, so it is restarted here. If
                // anything above throws, the catch below tells the user and restarts it instead.
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RouteCameraActivity.this, "Could not save photo", 1).show();
                try {
                    camera.startPreview();
                } catch (RuntimeException ignored) {
                }
            }
        }
    };

    /**
     * Re-randomises the overlay's layout without taking a picture.
     */
    private void onShootClick(View v) {
        routeView.loadRoute();
    }

    /**
     * Builds a dialog listing every supported preview and picture size, the sizes chosen by
     * `CameraPreview` when set, the overlay snapshot size and the measured preview size.
     */
    private boolean onShootLongClick(View v) {
        String message = "Preview:\n";
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            message = message + size.width + "x" + size.height + "\n";
        }
        if (cameraPreview.selectedPreview != null) {
            message = message + "[Chosen]\n" + cameraPreview.selectedPreview.width + "x" + cameraPreview.selectedPreview.height + "\n";
        }
        message = message + "\nPicture:\n";
        for (Camera.Size size2 : camera.getParameters().getSupportedPictureSizes()) {
            message = message + size2.width + "x" + size2.height + "\n";
        }
        if (cameraPreview.selectedPicture != null) {
            message = message + "[Chosen]\n" + cameraPreview.selectedPicture.width + "x" + cameraPreview.selectedPicture.height + "\n";
        }
        Bitmap bitmap = routeView.getPhotoData().bitmap;
        message = message + "\nOverlay:\n" + bitmap.getWidth() + "x" + bitmap.getHeight() + "\n";
        DialogHelper.showTitledMessageDialog("Photo debug", message + "\nMeasured:\n" + cameraPreview.measuredWidth + "x" + cameraPreview.measuredHeight + "\n", "Ok", null);
        return true;
    }

    /**
     * `takePicture` throws while a capture is still running, so a second tap before the callback
     * ends only shows the busy toast.
     */
    private void onSaveClick(View v) {
        Toast.makeText(RouteCameraActivity.this, "Saving...", 0).show();
        try {
            camera.takePicture(null, null, pictureCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(RouteCameraActivity.this, "Camera is busy, try again", 0).show();
        }
    }

    /**
     * Flips between mode -1 and mode 0 and then rebuilds the layout, because `toggleMode` alone
     * does not reload items.
     */
    private void onToggleClick(View v) {
        routeView.toggleMode();
        routeView.loadRoute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.configureSystemBars(this);
        setContentView(R.layout.activity_route_camera);
        AppUtils.adjustPanelHeights(findViewById(R.id.galleto_logo_container), findViewById(R.id.cardframe_header), findViewById(R.id.cardframe_footer));
        overlayView = (RelativeLayout) findViewById(R.id.overlay);
        routeView = (RoutePhotoView) findViewById(R.id.routepanel);
        routeView.setDrawingCacheEnabled(true);
        shootButton = (ImageButton) findViewById(R.id.shoot);
        saveButton = (ImageButton) findViewById(R.id.save);
        overlayToggle = (ToggleButton) findViewById(R.id.overlay_toggle);
        shootButton.setOnClickListener(view -> onShootClick(view));
        shootButton.setOnLongClickListener(view -> onShootLongClick(view));
        saveButton.setOnClickListener(view -> onSaveClick(view));
        overlayToggle.setOnClickListener(view -> onToggleClick(view));
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and reopened in `onResume`, so the field is null
        // while paused.
        camera.release();
        camera = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toggle is reset because the view's mode is reloaded below, and it is shown only when
        // no photo slot is pending.
        overlayToggle.setChecked(false);
        overlayToggle.setVisibility(MainActivity.pendingPhotoSlot < 0 ? View.VISIBLE : View.GONE);
        camera = Camera.open();
        // Drops the preview from the previous resume, which was built on a camera already released
        // in `onPause`.
        overlayView.removeView(cameraPreview);
        cameraPreview = new CameraPreview(this, camera);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Centres the preview in the parent; index 0 puts it beneath the overlay's other children.
        lp.addRule(13, -1);
        overlayView.addView(cameraPreview, 0, lp);
        // The view's mode is re-read from MainActivity.pendingPhotoSlot on every resume, which matches
        // the toggle being reset to unchecked above.
        routeView.refreshMode();
        routeView.loadRoute();
    }

    /**
     * Static accessors used by the anonymous picture callback to reach the activity's members.
     */
    static RoutePhotoView getRouteView(RouteCameraActivity activity) {
        return activity.routeView;
    }

    static void notifyMediaScanner(RouteCameraActivity activity, Uri uri) {
        activity.scanFile(uri);
    }

    static SimpleDateFormat getTimestampFormat() {
        return timestampFormat;
    }

    private void scanFile(Uri uri) {
        // Broadcasts the saved file's URI so the media scanner can index it for gallery apps.
        Intent cameraIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        cameraIntent.setData(uri);
        sendBroadcast(cameraIntent);
    }
}
