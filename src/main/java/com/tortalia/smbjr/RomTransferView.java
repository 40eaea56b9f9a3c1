package com.tortalia.smbjr;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The watch's waiting screen: how to send the ROM to the drop folder, and a status line.
 * Padded so the text stays inside a small round screen.
 */
class RomTransferView extends LinearLayout {
    private final TextView info;
    private final TextView status;

    RomTransferView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF000000);
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        setPadding(p, p, p, p);
        info = text(0xFFFAC72E);
        status = text(0xFFFFFFFF);
        status.setText("Aguardando a ROM...");
    }

    private TextView text(int color) {
        TextView t = new TextView(getContext());
        t.setTextColor(color);
        t.setTextSize(12);
        t.setGravity(Gravity.CENTER);
        addView(t);
        return t;
    }

    static String failText() {
        return "O arquivo recebido nao e uma ROM .gba valida. Envie outro.";
    }

    void bind(RomInbox inbox) {
        info.setText("Envie a sua ROM (.gba) para o relogio:\n\nadb push rom.gba " + inbox.dir.getAbsolutePath() + "/");
    }

    /** The inbox's listener: says on screen that a file arrived, then hands it on. */
    RomInbox.Listener listener(RomInbox.Listener then) {
        return f -> {
            setStatus("Recebido: " + f.getName() + "\nVerificando...", 0xFFFFFFFF);
            then.onFile(f);
        };
    }

    void setStatus(String text, int color) {
        status.setText(text);
        status.setTextColor(color);
    }
}
