/*
 * Runs a barcode scanner: while camera permission is held, the back camera is opened on resume and
 * released on pause. Its preview is attached to the SurfaceView only once both the camera is open
 * and the surface exists, whichever of the two happens last. Each preview frame goes to a ZXing
 * MultiFormatReader; the first successful decode starts ProductPage with the decoded text as
 * "barcode" and finishes this screen. A torch button switches the flash mode of the open camera.
 */
package com.torbevio.freerate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * This screen previews the back camera and decodes each NV21 preview frame with ZXing. The first
 * barcode read opens its product page and closes the scanner.
 */
public class ScanBarcode extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int CAMERA_PERMISSION = 1;
    /**
     * One reader is reused for every frame; onPreviewFrame resets it after each attempt, so state
     * from one frame does not carry into the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    private boolean surface_ready = false;
    private boolean flashlight_on = false;
    /**
     * Set on the first decode, so frames still delivered before finish() takes effect are ignored
     * and ProductPage opens only once.
     */
    private boolean scanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_barcode);

        SurfaceView camera_view = findViewById(R.id.camera_view);
        holder = camera_view.getHolder();
        holder.addCallback(this);

        ImageView flashlight_btn = findViewById(R.id.flashlight_btn);
        flashlight_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an open camera (before permission, or after onPause) a tap does nothing
                // and the torch state is not flipped.
                if (camera == null) return;
                flashlight_on = !flashlight_on;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(flashlight_on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        });

        ImageView go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanBarcode.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            start_camera();
        } else {
            // The answer arrives in onRequestPermissionsResult; on denial only a toast is shown
            // and no camera is opened.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start_camera();
            } else {
                Toast.makeText(this, "Нет доступа к камере", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview callback is cleared before the camera is stopped and released, so no
            // frame arrives during teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // Cleared so that the next toggle after the camera is reopened asks for torch mode
            // again.
            flashlight_on = false;
        }
    }

    private void start_camera() {
        // Both onResume and the permission result can reach here, so the guard keeps the camera
        // from being opened a second time while it is held.
        if (camera != null) return;
        // Camera.open() opens the first back-facing camera.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surface_ready) show_preview();
    }

    private void show_preview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surface_ready = true;
        if (camera != null) show_preview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is not stopped here; onPause does that, and a new surface restarts the
        // preview through surfaceCreated.
        surface_ready = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned) return;
        // The preview size is read from the camera's current parameters on every frame, giving the
        // width and height that the data array is laid out with.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The first width * height bytes of an NV21 frame are its brightness, which is all ZXing needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Reaching this line means a barcode was decoded; its text becomes the product page's
            // "barcode" extra.
            scanned = true;
            Intent intent = new Intent(ScanBarcode.this, ProductPage.class);
            intent.putExtra("barcode", result.getText());
            startActivity(intent);
            finish();
        } catch (NotFoundException e) {
            // No barcode in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }
}
