/*
 * Stand-in for SDL's Java activity, not SDL's code. The real one loads native libraries (the
 * game among them) that exist only on a device; this one keeps what it would hand to them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class SDLActivity extends Activity {
    /** Read in onCreate: the libraries SDL would load and the arguments it starts the game with. */
    public static String[] libraries, arguments;
    /** The last mouse event for the game: button, action, x, y, relative (1 or 0). */
    public static float[] mouse;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        libraries = getLibraries();
        arguments = getArguments();
    }

    /** Asked by the game with its window size: landscape when wider than tall. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(w > h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        mouse = new float[] { button, action, x, y, relative ? 1 : 0 };
    }
}
