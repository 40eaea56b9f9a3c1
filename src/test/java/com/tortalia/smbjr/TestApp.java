package com.tortalia.smbjr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and makes the small images the tests need. */
final class TestApp {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void watch() { shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true); }

    /** A cartridge image with a valid header; mark tells images apart. */
    static byte[] rom(int mark) {
        byte[] b = new byte[256];
        b[0] = (byte) mark;
        b[0xB2] = (byte) 0x96;
        b[0xBD] = 0x51;
        return b;
    }

    static File write(File f, byte[] data) throws Exception { return Files.write(f.toPath(), data).toFile(); }

    static byte[] installed() throws Exception { return Files.readAllBytes(RomStore.romFile(app()).toPath()); }

    /** Starts the launcher from the given intent (a shortcut's) or the launcher icon's, with extras. */
    static ActivityController<LauncherActivity> start(Intent intent, String... trueExtras) {
        if(intent == null) intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        for(String e : trueExtras) intent.putExtra(e, true);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    static LauncherActivity launch(Intent intent, String... trueExtras) { return start(intent, trueExtras).get(); }

    /** The next activity started, or null. */
    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** The first view of the activity's content that shows the text, or null. */
    static View find(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
