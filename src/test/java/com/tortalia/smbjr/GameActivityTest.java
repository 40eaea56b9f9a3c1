/*
 * Robolectric tests of the game screen. Each test installs a ROM, launches the launcher, then
 * builds the GameActivity that the launcher started. The checks read what SDLActivity recorded in
 * onCreate and in its native calls: libraries, arguments and the last mouse event. Other checks
 * cover requested orientation, window flags and gesture exclusion. The watch feature and the round
 * qualifier decide whether "--round" is added. These recorded values are static fields, so each
 * assertion sees what the latest game() call or event left there.
 */
package com.tortalia.smbjr;

import static android.content.pm.ActivityInfo.*;
import static com.tortalia.smbjr.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** Installs a ROM and starts the game as the launcher does. */
    private static GameActivity game(String... trueExtras) throws Exception {
        // Writing rom(1) first makes the launcher find an installed ROM and hand off to the game
        // instead of showing its prompt.
        write(RomStore.romFile(app()), rom(1));
        // The launcher's next started intent, with the extras it forwarded, builds the
        // GameActivity; setup runs onCreate, which fills the static libraries and arguments.
        return Robolectric.buildActivity(GameActivity.class, started(launch(null, trueExtras))).setup().get();
    }

    private static String path() { return RomStore.romFile(app()).getAbsolutePath(); }

    @Test
    public void startsTheGameWithTheRomPath() throws Exception {
        game();
        assertArrayEquals(new String[] { "SDL3", "main" }, SDLActivity.libraries);
        assertArrayEquals(new String[] { path() }, SDLActivity.arguments);
    }

    @Test
    public void roundOnWatchesUnlessRect() throws Exception {
        // Declaring the watch feature makes the game add "--round"; the "rect" extra, passed on by
        // the launcher, turns it off again.
        watch();
        game();
        assertArrayEquals(new String[] { path(), "--round" }, SDLActivity.arguments);
        game("rect");
        assertArrayEquals(new String[] { path() }, SDLActivity.arguments);
    }

    @Test
    @Config(qualifiers = "round")
    public void roundOnRoundScreens() throws Exception {
        game();
        assertArrayEquals(new String[] { path(), "--round" }, SDLActivity.arguments);
    }

    @Test
    public void orientationPassesOnPhonesAndIsPortraitOnWatches() throws Exception {
        GameActivity g = game();
        // 800 by 480 is wider than tall, so on a phone this becomes sensor landscape, and a later
        // explicit request is kept as given.
        g.setOrientationBis(800, 480, false, "");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, g.getRequestedOrientation());
        g.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, g.getRequestedOrientation());
        // On a watch the same 800 by 480 request leaves the orientation unspecified, and an
        // explicit landscape request is turned into portrait.
        watch();
        g = game();
        g.setOrientationBis(800, 480, false, "");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, g.getRequestedOrientation());
        g.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, g.getRequestedOrientation());
    }

    @Test
    public void keepsScreenOnAndExcludesGestures() throws Exception {
        GameActivity g = game();
        assertNotEquals(0, g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Idling the main looper lets layout run, so the decor view has a size to compare against
        // the single full-size exclusion rectangle.
        shadowOf(Looper.getMainLooper()).idle();
        View root = g.getWindow().getDecorView();
        assertTrue(root.getWidth() > 0);
        assertEquals(Collections.singletonList(new Rect(0, 0, root.getWidth(), root.getHeight())),
            root.getSystemGestureExclusionRects());
    }

    /**
     * Sends a one-pointer ACTION_SCROLL with the given AXIS_SCROLL value and source, and returns
     * whether the activity consumed it.
     */
    private static boolean scroll(GameActivity g, int source, float value) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_SCROLL, value);
        return g.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
            new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
            new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, source, 0));
    }

    @Test
    public void rotaryScrollIsOneWheelStep() throws Exception {
        GameActivity g = game();
        // A positive rotary value such as 2.5 becomes one wheel step with y at -1, and a small
        // negative one such as -0.1 gives y at 1, whatever the size.
        assertTrue(scroll(g, InputDevice.SOURCE_ROTARY_ENCODER, 2.5f));
        assertArrayEquals(new float[] { 0, MotionEvent.ACTION_SCROLL, 0, -1, 0 }, SDLActivity.mouse, 0);
        assertTrue(scroll(g, InputDevice.SOURCE_ROTARY_ENCODER, -0.1f));
        assertEquals(1, SDLActivity.mouse[3], 0);
        // Clearing the recorded event shows that a zero rotation is consumed without reaching SDL,
        // and that a mouse-source scroll is neither consumed nor forwarded.
        SDLActivity.mouse = null;
        assertTrue(scroll(g, InputDevice.SOURCE_ROTARY_ENCODER, 0));
        assertFalse(scroll(g, InputDevice.SOURCE_MOUSE, 2.5f));
        assertNull(SDLActivity.mouse);
    }
}
