/*
 * Drives the app's file chooser through its own WebChromeClient: chooseFile plays the page's file
 * input, and each test then answers the permission request or the started picker and checks what
 * reached the recording callback. The callback writes into the shared fields called and
 * handedBack, so a test that reads them after a second chooser has to reset called first, as the
 * PDF test does. Storage permission is settled before any picker: a refusal ends the request with
 * null and an alert, and a grant leads on to the chooser.
 */
package jp.co.syvabex.crayon;

import static jp.co.syvabex.crayon.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /**
     * Holds the last array the app handed to the callback; null here can mean either a null answer
     * or no answer yet, which is why called is kept beside it.
     */
    private final AtomicReference<Uri[]> handedBack = new AtomicReference<>();
    private boolean called;

    /** The page's file input asks for that type; the callback records what the app hands back. */
    private void chooseFile(MainActivity activity, final String acceptType) {
        // The client comes from the WebView's shadow, so onShowFileChooser runs the app's code as
        // a real WebView would call it.
        WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
        client.onShowFileChooser(webView(activity), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                called = true;
                handedBack.set(value);
            }
        }, new WebChromeClient.FileChooserParams() {
            // Only the accept type differs between tests; the other answers are fixed: open mode,
            // no capture, and null from createIntent.
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    @Test
    public void refusedStoragePermissionAlertsAndHandsBackNull() {
        MainActivity activity = launch();
        chooseFile(activity, "image/*");

        // Without storage permission granted, the app is expected to ask for READ_EXTERNAL_STORAGE
        // with request code 210 instead of opening a picker; the test answers by calling
        // onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(210, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(210, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        // After a denial the callback must have run and received null, and an alert dialog must be
        // up.
        assertTrue(called);
        assertNull(handedBack.get());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cameraPhotoIsMovedToCrayonFolderAndHandedBack() throws Exception {
        MainActivity activity = launch();
        chooseFile(activity, "image/*");
        activity.onRequestPermissionsResult(210, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // After the grant, a chooser is started for result with code 200, and its first
        // EXTRA_INITIAL_INTENTS entry is a capture intent whose EXTRA_OUTPUT Uri has the app's
        // file provider authority.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.co.syvabex.crayon.fileprovider", output.getAuthority());

        // The test acts as the camera: it writes 3 bytes to the file behind the output Uri, in
        // .temp under the app's external Pictures directory and named by the Uri's last path
        // segment, then delivers RESULT_OK with no data intent.
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(pictures, ".temp/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // On RESULT_OK the photo must leave .temp for the Crayon folder beside it, keeping its
        // name and its 3 bytes, and the callback gets a file Uri for the moved copy rather than
        // the provider Uri.
        File moved = new File(pictures, "Crayon/" + photo.getName());
        assertFalse(photo.exists());
        assertEquals(3, moved.length());
        assertArrayEquals(new Uri[] {Uri.fromFile(moved)}, handedBack.get());
    }

    @Test
    public void pdfPickerHandsBackChosenFileAndCancelHandsBackNull() {
        // Granting storage before launch skips the permission request, so the PDF picker starts at
        // once, with request code 201.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();

        chooseFile(activity, "application/pdf");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        // The picker's data Uri must come back unchanged as a one-element array.
        Uri pdf = Uri.parse("content://downloads/doc.pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[] {pdf}, handedBack.get());

        // A second round on the same activity: called is reset before the cancel, so the
        // assertTrue proves the cancel itself reached the callback, and handedBack must be
        // overwritten with null.
        chooseFile(activity, "application/pdf");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        called = false;
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(called);
        assertNull(handedBack.get());
    }
}
