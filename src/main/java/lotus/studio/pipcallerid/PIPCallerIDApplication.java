/*
 * Application holding one shared bitmap field, null until something assigns it.
 */
package lotus.studio.pipcallerid;

import android.app.Application;
import android.graphics.Bitmap;

public class PIPCallerIDApplication extends Application {
	
	public Bitmap capturedBitmap = null;
}
