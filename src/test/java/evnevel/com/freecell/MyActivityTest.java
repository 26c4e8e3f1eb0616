/*
 * Runs MyActivity under Robolectric with native graphics, so PNG encoding and decoding really
 * happen. The tests follow the background-picture flow from OpenGallery through the storage
 * permission, the gallery pick, scaling and compression to the saved file and the Unity message;
 * the auto-rotate setting is checked separately. setUp clears the Unity messages, builds the
 * activity, deletes any background left from an earlier test and sets the Unity callback and
 * dialog texts that the flow uses later.
 */
package evnevel.com.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyActivityTest {

    private MyActivity activity;
    private File saved;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        saved = new File("/data/data/" + activity.getPackageName() + "/files/userdefined-background");
        // Deleted up front, so exists() and the file reads below only ever see what the current
        // test wrote.
        saved.delete();
        // The arguments are the Unity method, the game object, the dialog title and the dialog's
        // negative and positive button texts, as the assertions on the message and the dialog
        // show.
        activity.SetUnityGameObjectName("OnBackground", "Background", "Storage needed", "Cancel", "Grant");
    }

    /**
     * Random(1) gives the same pixels on every run. The mask makes each pixel opaque with a random
     * colour, which leaves the image hard to compress.
     */
    private static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes a blank bitmap of the given size to a temporary PNG file; only the dimensions matter
     * to the scaling checks.
     */
    private Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The grant makes OpenGallery start the picker at once, and the returned intent is that pick
     * request.
     */
    private Intent openGalleryGranted() {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.OpenGallery();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pickedPictureIsSavedScaledAndUnityIsTold() throws Exception {
        Intent pick = openGalleryGranted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // 2200 × 300 is landscape, and 2200 / 1080 truncates to 2, so the saved background is 1100
        // × 150.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(2200, 300)));

        byte[] png = Files.readAllBytes(saved.toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        Bitmap background = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1100, background.getWidth());
        assertEquals(150, background.getHeight());
        assertEquals(1, UnityPlayer.messages.size());
        // One message, to game object Background and method OnBackground, with an empty argument.
        assertArrayEquals(new String[]{"Background", "OnBackground", ""}, UnityPlayer.messages.get(0));
    }

    @Test
    public void scaleFactorComesFromTheLongerSide() throws Exception {
        // 2200 / 1080 gives 2 for a landscape picture; 2200 / 1920 gives 1 for a portrait one,
        // which then takes MediaStore's bitmap unscaled; a square one scales as a landscape one.
        assertEquals(1100, activity.getBitmapFormUri(picture(2200, 100)).getWidth());
        Bitmap portrait = activity.getBitmapFormUri(picture(100, 2200));
        // The factor-1 path hands back MediaStore's own bitmap, so that bitmap's height is the
        // reference.
        Bitmap mediaStore = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), picture(100, 2200));
        assertEquals(mediaStore.getHeight(), portrait.getHeight());
        // 3900 / 1920 truncates to 2, halving 3900 to 1950. The square 3000 / 1080 also gives 2,
        // so its width becomes 1500.
        assertEquals(1950, activity.getBitmapFormUri(picture(100, 3900)).getHeight());
        assertEquals(1500, activity.getBitmapFormUri(picture(3000, 3000)).getWidth());
    }

    @Test
    public void compressionLowersQualityOnlyForPicturesOver300KB() {
        Bitmap large = noise(800, 800);
        // 800 × 800 noise is over the 300 KB line, so compressImage returns a new bitmap of
        // unchanged width. 100 × 100 noise stays below the line and comes back as the same object.
        Bitmap recompressed = activity.compressImage(large);
        assertNotSame(large, recompressed);
        assertEquals(800, recompressed.getWidth());

        Bitmap small = noise(100, 100);
        assertSame(small, activity.compressImage(small));
    }

    @Test
    public void cancelledPickOrResultWithoutDataIsIgnored() throws Exception {
        Intent pick = openGalleryGranted();
        // Neither a cancelled pick nor an OK result without data leaves a file or a message.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(picture(2200, 300)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertFalse(saved.exists());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void refusedPermissionOffersTheAppSettingsPage() {
        // No grant here, so OpenGallery requests WRITE_EXTERNAL_STORAGE instead of starting the
        // picker.
        activity.OpenGallery();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(Intent.ACTION_PICK.equals(shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal shows a dialog built from the title and button texts given in setUp.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Storage needed", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens this app's details page in Settings. Idling runs the click
        // before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // An interrupted request, with no results, is a refusal too; a grant opens the gallery.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void autoRotateFollowsTheSystemSetting() {
        // The value comes from Settings.System.ACCELEROMETER_ROTATION on each call, so each write
        // is seen by the next call. With the setting never written, it reads false.
        assertFalse(activity.autoRotateOn());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(activity.autoRotateOn());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(activity.autoRotateOn());
    }
}
