/*
 * Drives the barcode scanner under Robolectric's camera shadow. A blank preview frame must not
 * leave the scanner, while an EAN-13 frame must open the product page for that code and finish. It
 * also checks that the camera starts only after the permission is granted, that the flashlight
 * toggles the torch, and that pausing releases the camera. The tests read the scanner's private
 * "camera" field by reflection, so renaming that field breaks them.
 */
package com.torbevio.freerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest extends AppHarness {

    private static ActivityController<ScanBarcode> openScanner() {
        // The permission is granted before the activity is built, so the camera is opened during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanBarcode.class).setup();
    }

    private static Camera camera(ScanBarcode scanner) {
        // Reads the private field by name; a null result means the scanner holds no camera.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** An NV21 preview frame of the camera's preview size; with a barcode, ZXing's writer draws it. */
    private static byte[] frame(Camera camera, String barcode) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-resolution luma plane followed by interleaved chroma at a quarter of the
        // samples each, so it takes width × height × 3 / 2 bytes. For example, a 640×480 preview
        // gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, leaving the frame grey-free; the loop below overwrites only the
        // luma plane.
        Arrays.fill(frame, (byte) 128);
        // The bars fill the full width and half the height; with no barcode the frame is plain
        // white.
        BitMatrix bars = barcode == null ? null : new EAN13Writer().encode(barcode, BarcodeFormat.EAN_13, size.width, size.height / 2);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The bars are centred vertically, from a quarter of the height down to three
                // quarters. For example, on a 480-row preview they fill rows 120 to 359.
                boolean black = bars != null && y >= size.height / 4 && y < size.height / 4 + bars.getHeight() && bars.get(x, y - size.height / 4);
                // 16 and 235 are video-range black and white luma.
                frame[y * size.width + x] = (byte) (black ? 16 : 235);
            }
        }
        return frame;
    }

    @Test
    public void mainScreenScanButtonOpensTheScannerWhoseBarcodeOpensItsProductPage() throws Exception {
        signIn("anna@example.org", "anna-secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.main_button_scaner).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanBarcode.class.getName(), scan.getComponent().getClassName());

        ScanBarcode scanner = openScanner().get();
        Camera camera = camera(scanner);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // A frame with nothing to read must neither start an activity nor finish the scanner.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "4601234567893"));
        Intent product = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProductPage.class.getName(), product.getComponent().getClassName());
        assertEquals("4601234567893", product.getStringExtra("barcode"));
        // The scanner closes itself once it hands the barcode to the product page.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void withoutPermissionItAsksAndStartsTheCameraOnTheGrant() {
        ScanBarcode scanner = Robolectric.buildActivity(ScanBarcode.class).setup().get();
        // Without the camera permission, setup asks for it and opens no camera.
        assertNull(camera(scanner));
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera(scanner));
    }

    @Test
    public void flashlightTogglesTheTorchAndPauseReleasesTheCamera() {
        ActivityController<ScanBarcode> controller = openScanner();
        Camera camera = camera(controller.get());

        controller.get().findViewById(R.id.flashlight_btn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        controller.get().findViewById(R.id.flashlight_btn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        controller.pause();
        // Pausing releases the camera and clears the field, so the camera has to be opened again
        // on resume.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(controller.get()));
    }
}
