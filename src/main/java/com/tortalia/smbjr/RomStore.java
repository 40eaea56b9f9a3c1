package com.tortalia.smbjr;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The installed ROM, kept in the app's private storage and never in the APK, and the drop
 * folder that a watch receives it through. Replacing the ROM touches nothing else, so the save
 * stays.
 */
final class RomStore {
    private static final int HEADER = 192;

    private RomStore() {}

    static File romFile(Context ctx) {
        return new File(ctx.getFilesDir(), "rom.gba");
    }

    static boolean hasRom(Context ctx) {
        return romFile(ctx).isFile();
    }

    /** In the app's external files area: adb can push into it and no permission is needed. */
    static File dropDir(Context ctx) {
        return ctx.getExternalFilesDir("drop");
    }

    static File findDropped(Context ctx) {
        File[] files = dropDir(ctx).listFiles();
        if(files != null)
            for(File f : files)
                if(f.isFile() && f.getName().toLowerCase().endsWith(".gba")) return f;
        return null;
    }

    static void deleteDropped(Context ctx) {
        File[] files = dropDir(ctx).listFiles();
        if(files != null)
            for(File f : files) f.delete();
    }

    static String importFrom(Context ctx, File f) throws IOException {
        try(InputStream in = new FileInputStream(f)) {
            return importFrom(ctx, in);
        }
    }

    static String importFrom(Context ctx, Uri uri) throws IOException {
        try(InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return importFrom(ctx, in);
        }
    }

    /**
     * Copies to a temporary file and only then replaces the ROM, so a rejected or failed file
     * leaves the installed one as it was. Returns null, or the message for the user.
     */
    private static String importFrom(Context ctx, InputStream in) throws IOException {
        File tmp = new File(ctx.getFilesDir(), "rom.tmp");
        byte[] head = new byte[HEADER];
        int n = 0;
        try {
            try(OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[1 << 16];
                for(int r; (r = in.read(buf)) > 0; n += r) {
                    if(n < HEADER) System.arraycopy(buf, 0, head, n, Math.min(r, HEADER - n));
                    out.write(buf, 0, r);
                }
            }
            if(n < HEADER || !validHeader(head)) return "O arquivo nao e uma ROM .gba valida";
            if(!tmp.renameTo(romFile(ctx))) throw new IOException("nao foi possivel gravar a ROM");
            return null;
        } finally {
            tmp.delete();
        }
    }

    /** The cartridge header's fixed byte 0x96 at 0xB2 and its complement check at 0xBD. */
    private static boolean validHeader(byte[] h) {
        int sum = 0;
        for(int i = 0xA0; i <= 0xBC; i++) sum -= h[i];
        return h[0xB2] == (byte) 0x96 && (byte) (sum - 0x19) == h[0xBD];
    }
}
