/*
 * Holds constants shared by the screens: the runtime permissions they request together, and the
 * asset folders of the photo shapes. AdPolicy.scaleAssetBitmap's 720 px design width matches these
 * samples.
 */
package lotus.studio.utils;

import android.Manifest;

public class SampleAssets {

    /** The runtime permissions that the screens ask for before their actions. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Asset folders of the photo shapes. Each holds mask.png (opaque inside the shape), frame.png
     * (its outline) and sample.jpg (its thumbnail), made for a 720 px wide screen.
     */
    public static final String[] SAMPLE_FOLDERS = {
            "samples/circle",
            "samples/square",
            "samples/diamond",
    };
}
