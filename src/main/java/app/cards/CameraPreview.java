/*
 * Shows a live camera preview on a SurfaceView and chooses preview and picture sizes for it. The
 * camera starts previewing once the surface is created. Each time the surface size changes, the
 * camera is stopped, the closest supported sizes are set, and the preview starts again. The chosen
 * sizes and the measured view size are public fields, so the owning code can read them.
 */
package app.cards;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Live preview of an android.hardware.Camera. The preview and picture sizes are the supported ones
 * whose aspect ratio is closest to the view's, the larger one on a tie. The owner releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Passed in already opened; this class never opens or releases it.
     */
    private final Camera camera;
    public Camera.Size selectedPreview;
    public Camera.Size selectedPicture;
    public int measuredWidth;
    public int measuredHeight;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize gives the exact size when the spec is exact and caps the small default at
        // the spec's limit otherwise.
        measuredWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A failure is only printed, and the preview stays off until the next surfaceChanged.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is stopped before its sizes change and is restarted on the same holder
            // once the new parameters are set.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            selectedPreview = closestSize(parameters.getSupportedPreviewSizes(), width, height);
            selectedPicture = closestSize(parameters.getSupportedPictureSizes(), width, height);
            // A null choice, from a missing list or a zero surface size, leaves the camera's
            // current size in place.
            if (selectedPreview != null) {
                parameters.setPreviewSize(selectedPreview.width, selectedPreview.height);
            }
            if (selectedPicture != null) {
                parameters.setPictureSize(selectedPicture.width, selectedPicture.height);
            }
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    // Ratios are long side over short side, so a portrait view matches the camera's landscape sizes.
    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || width <= 0 || height <= 0) {
            return null;
        }
        // For example, a 1080x1920 view gives a target of 1.778. A 1920x1080 size and a 1280x720
        // size both differ by 0, and the larger area wins, so 1920x1080 is chosen; 640x480 differs
        // by 0.444 and loses.
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            // The first size is always taken, and later ones replace it only when strictly closer,
            // or equally close with a larger area.
            if (best == null || diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
