/*
 * Robolectric tests of how the launcher gets a ROM and hands off to the game. The sources are an
 * installed ROM, the document picker, the drop folder checked on a click or on resume, the
 * manifest's replace shortcut, and the adb-push inbox on watches. Files are written with the
 * TestApp helpers. Results are read back through toasts, on-screen text, the installed bytes and
 * the next started intent. Watch tests fire the inbox's FileObserver by hand and then advance the
 * main looper, because the import and the game start come only after a delay.
 */
package com.tortalia.smbjr;

import static com.tortalia.smbjr.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The same text that RomStore.importFrom returns for a file that is too short or has a bad
     * header.
     */
    private static final String BAD = "O arquivo nao e uma ROM .gba valida";

    private static File drop(String name, byte[] data) throws Exception {
        return write(new File(RomStore.dropDir(app()), name), data);
    }

    /**
     * Consumes the next started intent, so each start can be checked once, and requires the
     * launcher to finish itself after the hand-off.
     */
    private static void assertGameStarted(Activity a) {
        assertEquals(GameActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Picks a file in the document picker that "Escolher ROM" opened; null data fails to open. */
    private static void pick(Activity a, byte[] data) {
        find(a, "Escolher ROM").performClick();
        Intent pick = started(a);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Each call gets a new content URI, so each pick has its own registered stream; with null
        // data nothing is registered, and opening the URI fails.
        Uri uri = Uri.parse("content://docs/" + System.nanoTime());
        if(data != null) shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void installedRomGoesStraightToTheGame() throws Exception {
        write(RomStore.romFile(app()), rom(1));
        // A file left in the drop folder is expected to be deleted when an installed ROM is
        // launched, and the "rect" extra must reach the game's intent.
        File left = drop("old.gba", rom(2));
        LauncherActivity a = launch(null, "rect");
        assertTrue(shadowOf(a).peekNextStartedActivity().getBooleanExtra("rect", false));
        assertGameStarted(a);
        assertFalse(left.exists());
    }

    @Test
    public void firstLaunchShowsThePrompt() {
        LauncherActivity a = launch(null);
        assertEquals("SMBJr", ((TextView) find(a, "SMBJr")).getText());
        for(String s : new String[] { "Selecione o arquivo .gba", "Escolher ROM", "Verificar novamente" })
            assertNotNull(s, find(a, s));
    }

    @Test
    public void pickerInstallsValidFilesOnly() throws Exception {
        LauncherActivity a = launch(null);
        // 100 bytes is under the 192-byte header, so the file is rejected both as a toast and as
        // on-screen text; the failed open then shows the error prefix.
        pick(a, new byte[100]);
        assertEquals(BAD, ShadowToast.getTextOfLatestToast());
        assertNotNull(find(a, BAD));
        pick(a, null);
        assertNotNull(find(a, "Erro ao importar: "));
        // Cancelling the picker installs nothing and starts nothing.
        find(a, "Escolher ROM").performClick();
        shadowOf(a).receiveResult(started(a), Activity.RESULT_CANCELED, null);
        assertFalse(RomStore.hasRom(app()));
        assertNull(started(a));
        pick(a, rom(1));
        assertArrayEquals(rom(1), installed());
        assertGameStarted(a);
    }

    @Test
    public void checkAgainImportsTheDroppedFile() throws Exception {
        LauncherActivity a = launch(null);
        find(a, "Verificar novamente").performClick();
        assertEquals("ROM ainda nao encontrada", ShadowToast.getTextOfLatestToast());
        // 300 zero bytes lack 0x96 at 0xB2, so the file is rejected and also removed from the drop
        // folder.
        File bad = drop("bad.gba", new byte[300]);
        find(a, "Verificar novamente").performClick();
        assertTrue(ShadowToast.showedToast(BAD));
        assertFalse(bad.exists() || RomStore.hasRom(app()));
        // The upper-case ".GBA" still matches, because findDropped lowercases the name before the
        // suffix test.
        drop("Rom.GBA", rom(3));
        find(a, "Verificar novamente").performClick();
        assertArrayEquals(rom(3), installed());
        assertGameStarted(a);
    }

    @Test
    public void resumeStartsARomThatArrived() throws Exception {
        // The file arrives while the launcher is paused, and it is expected to be picked up on
        // resume with no click.
        ActivityController<LauncherActivity> c = start(null).pause();
        drop("rom.gba", rom(4));
        c.resume();
        assertGameStarted(c.get());
    }

    /** The "Trocar ROM" shortcut, as the manifest hands it to the home screen. */
    private static Intent shortcut() throws Exception {
        int xml = app().getPackageManager().getActivityInfo(new ComponentName(app(), LauncherActivity.class),
            PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        XmlResourceParser x = app().getResources().getXml(xml);
        String ns = "http://schemas.android.com/apk/res/android";
        while(x.next() != XmlResourceParser.START_TAG || !"shortcut".equals(x.getName())) {}
        assertEquals("Trocar ROM", app().getString(x.getAttributeResourceValue(ns, "shortcutShortLabel", 0)));
        while(x.next() != XmlResourceParser.START_TAG || !"intent".equals(x.getName())) {}
        return new Intent(x.getAttributeValue(ns, "action"))
            .setClassName(x.getAttributeValue(ns, "targetPackage"), x.getAttributeValue(ns, "targetClass"));
    }

    @Test
    public void shortcutReplacesTheRom() throws Exception {
        write(RomStore.romFile(app()), rom(1));
        // With a ROM installed, the shortcut shows the replace screen, and going back leaves
        // rom(1) untouched.
        LauncherActivity a = launch(shortcut());
        assertNotNull(find(a, "substituir a ROM atual"));
        find(a, "Voltar ao jogo").performClick();
        assertGameStarted(a);
        assertArrayEquals(rom(1), installed());

        a = launch(shortcut());
        // A rejected 200-byte file keeps the installed ROM.
        pick(a, new byte[200]);
        assertArrayEquals(rom(1), installed());
        // Registers a running process with the ":game" suffix and pid 4321, which a successful
        // replacement is expected to kill.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
            new ActivityManager.RunningAppProcessInfo(app().getPackageName() + ":game", 4321, null)));
        pick(a, rom(2));
        assertTrue(ShadowProcess.wasKilled(4321));
        assertEquals("ROM trocada", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(rom(2), installed());
        // The game starts only after the main looper advances, so 400 ms are idled first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertGameStarted(a);
    }

    @Test
    public void shortcutIsIgnoredOnWatches() throws Exception {
        watch();
        write(RomStore.romFile(app()), rom(1));
        assertGameStarted(launch(shortcut()));
    }

    @Test
    public void headerRules() throws Exception {
        // Each copy breaks one rule: 191 bytes is one short of the header, a zero at 0xB2 fails
        // the fixed byte, and a raised 0xBD fails the check.
        byte[] shortRom = Arrays.copyOf(rom(1), 191), fixed = rom(1), check = rom(1), other = rom(1);
        fixed[0xB2] = 0;
        check[0xBD]++;
        File f = new File(app().getCacheDir(), "x.gba");
        for(byte[] bad : new byte[][] { shortRom, fixed, check })
            assertEquals(BAD, RomStore.importFrom(app(), write(f, bad)));
        assertFalse(RomStore.hasRom(app()));
        // In rom(1) the only nonzero byte in 0xA0..0xBC is 0x96, which is -106 as a byte, so the
        // sum is 106 and 106 - 0x19 = 0x51. Setting 0xA0 to 7 makes the sum 99, so the check must
        // be 74, which is 0x51 - 7.
        other[0xA0] = 7;
        other[0xBD] = 0x51 - 7;
        assertNull(RomStore.importFrom(app(), write(f, other)));
        assertArrayEquals(other, installed());
    }

    /** Writes a file into the drop folder; a device reports it once adb push closes it. */
    private static void push(LauncherActivity a, String name, byte[] data) throws Exception {
        // After writing the file, the helper reads the private inbox field reflectively and calls
        // its observer with CLOSE_WRITE, as a device would once the push ends.
        drop(name, data);
        ((RomInbox) ReflectionHelpers.getField(a, "inbox")).observer.onEvent(FileObserver.CLOSE_WRITE, name);
    }

    @Test
    public void watchInstallsAPushedRom() throws Exception {
        watch();
        LauncherActivity a = launch(null);
        // The watch screen shows the adb command with the drop folder's absolute path.
        assertNotNull(find(a, "adb push rom.gba " + RomStore.dropDir(app()).getAbsolutePath() + "/"));
        push(a, "rom.gba", rom(5));
        // The status changes at once, but nothing is installed or started until 600 ms of
        // main-looper time pass; afterwards the inbox field is cleared.
        assertNotNull(find(a, "Recebido: rom.gba"));
        assertNull(started(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertArrayEquals(rom(5), installed());
        assertGameStarted(a);
        assertNull(ReflectionHelpers.getField(a, "inbox"));
    }

    @Test
    public void watchRejectsAnInvalidFile() throws Exception {
        watch();
        LauncherActivity a = launch(null);
        push(a, "junk.gba", new byte[50]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(BAD, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(RomStore.dropDir(app()), "junk.gba").exists() || RomStore.hasRom(app()));
        // The failure text is shown in the 0xFFFF7366 colour.
        assertEquals(0xFFFF7366, ((TextView) find(a, RomTransferView.failText())).getCurrentTextColor());
    }

    @Test
    public void leavingStopsTheWatchInbox() throws Exception {
        watch();
        ActivityController<LauncherActivity> c = start(null);
        // Destroying the launcher must stop the inbox, so a later event shows nothing and installs
        // nothing.
        c.pause().stop().destroy();
        push(c.get(), "rom.gba", rom(6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(find(c.get(), "Recebido"));
        assertFalse(RomStore.hasRom(app()));
    }
}
