package com.tortalia.smbjr;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Launches the native game library through SDL.
 *
 * The ROM is kept outside the APK ({@link RomStore}) and its path is passed
 * to the native code as the first argument.
 */
public class GameActivity extends SDLActivity {
    /**
     * Read in onCreate before super.onCreate, so the flag is already set when SDL asks for
     * getArguments.
     */
    private boolean watch;

    /**
     * On watches SDL's orientation request is ignored.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        if(!isWatchDevice())
            super.setOrientationBis(w, h, resizable, hint);
    }

    /**
     * Lock portrait on watches.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if(isWatchDevice())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        super.setRequestedOrientation(requestedOrientation);
    }

    private boolean isWatchDevice() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {
            "SDL3",
            "main"
        };
    }

    @Override
    protected String[] getArguments() {
        List<String> args = new ArrayList<>();
        // The ROM path must stay the first argument, as the class comment states; flags such as
        // --round follow it.
        args.add(RomStore.romFile(this).getAbsolutePath());

        // The "rect" extra comes from the launcher intent, whose extras LauncherActivity copies
        // onto this one.
        boolean rect = getIntent() != null && getIntent().getBooleanExtra("rect", false);
        if(!rect && (watch || getResources().getConfiguration().isScreenRound())) {
            // round layout on watches and round screens, unless "rect" was requested
            args.add("--round");
        }

        return args.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so getArguments never sees a stale false.
        watch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // exempt the whole screen from system edge gestures
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            View root = getWindow().getDecorView();
            // Posted so the decor view has been laid out; before that its width and height are 0.
            // The size is taken once and does not follow later resizes.
            root.post(() -> root.setSystemGestureExclusionRects(
                Collections.singletonList(new Rect(0, 0, root.getWidth(), root.getHeight()))
            ));
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Rotary input is forwarded to SDL as a mouse wheel step.
        if(ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            // Only the direction is kept: an axis value of 2.5 becomes -2.5 and is sent as one
            // step of -1. A zero value sends nothing but is still consumed.
            float v = -ev.getAxisValue(MotionEvent.AXIS_SCROLL);
            if(v != 0)
                onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0, v > 0 ? 1 : -1, false);
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }
}
