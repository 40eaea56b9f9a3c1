package com.tortalia.smbjr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * First launch: get a cart .gba (dropped into the watch's drop folder, or
 * picked with the system document picker) and start the game once a ROM is
 * installed. The same screen also allows replacing the installed ROM later
 * ("Trocar ROM") - see {@link RomStore}.
 */
public class LauncherActivity extends Activity {
    private static final int REQ_PICK = 4242;

    /**
     * Action used by the "Trocar ROM" shortcut to pick a replacement ROM.
     * In this mode the game is not started automatically on launch or resume.
     */
    public static final String ACTION_CHOOSE_ROM = "com.tortalia.smbjr.action.CHOOSE_ROM";

    private TextView status;
    private RomTransferView transfer;
    private RomInbox inbox;
    private boolean launched;
    private boolean choosing;

    static boolean isWatch(Activity a) {
        return a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Choose mode never applies on watches, which always use the drop-folder flow.
        choosing = !isWatch(this) && getIntent() != null
            && ACTION_CHOOSE_ROM.equals(getIntent().getAction());
        // ROM already installed? go straight to the game, unless we were
        // asked to choose a different ROM to replace it.
        if(choosing) {
            buildUi();
            return;
        }
        if(!tryStart()) {
            if(isWatch(this)) showTransfer();
            else buildUi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In choose mode, resuming never starts the game, so a cancelled picker leaves this screen
        // up.
        if(choosing) return;
        // Neither view exists only when onCreate already launched the game, so there is nothing to
        // re-check. After returning from the picker or an adb push, this is what picks up the new
        // ROM.
        if(status != null || transfer != null) tryStart();
    }

    @Override
    protected void onDestroy() {
        if(inbox != null) inbox.stop();
        super.onDestroy();
    }

    private void showTransfer() {
        transfer = new RomTransferView(this);
        setContentView(transfer);
        inbox = new RomInbox(this, RomStore.dropDir(this), transfer.listener(f -> {
            // check for the received ROM after a short delay
            transfer.postDelayed(() -> {
                // If there is still no ROM, the transfer view shows the failure text instead of
                // leaving the previous status.
                if(!tryStart()) transfer.setStatus(RomTransferView.failText(), 0xFFFF7366);
            }, 600);
        }));
        transfer.bind(inbox);
        inbox.start();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Forwards the result so the inbox can continue after a permission prompt it raised.
        if(inbox != null) inbox.onRequestPermissionsResult(req, perms, results);
    }

    private boolean tryStart() {
        // Resume, button, delayed checks and the picker result can all call this; the flag keeps
        // GameActivity from being started twice.
        if(launched) return true;
        if(!RomStore.hasRom(this)) {
            File drop = RomStore.findDropped(this);
            if(drop != null) {
                try {
                    String err = RomStore.importFrom(this, drop);
                    if(err != null) { toast(err); }
                    // The dropped file is deleted whether it was accepted or rejected, so a
                    // rejected file is not imported again on every resume.
                    drop.delete();
                } catch(Exception e) {
                    if(status != null) setStatus("Erro ao importar: " + e.getMessage());
                    drop.delete();
                    // On watches status is null, so nothing is shown here; the caller decides what
                    // to display on false.
                    return false;
                }
            }
        }
        if(!RomStore.hasRom(this)) return false;
        // Once a ROM is installed, any leftover files in the drop folder are cleared.
        RomStore.deleteDropped(this);
        if(inbox != null) {
            // The inbox is stopped before finishing, so it does not keep listening after the game
            // starts.
            inbox.stop();
            inbox = null;
        }
        launched = true;
        Intent it = new Intent(this, GameActivity.class);
        // Extras are forwarded unchanged, for example the "rect" flag read by
        // GameActivity.getArguments.
        if(getIntent() != null && getIntent().getExtras() != null)
            it.putExtras(getIntent().getExtras());
        startActivity(it);
        finish();
        return true;
    }

    /**
     * This does nothing on watches, where buildUi was never run and status stays null.
     */
    private void setStatus(String msg) { if(status != null) status.setText(msg); }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }

    private int dp(float v) {
        // The result is truncated to whole pixels: at density 2.0, dp(48) gives 96, and at 1.5,
        // dp(7) gives 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private Button button(String txt, View.OnClickListener h) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setMinHeight(dp(48));
        b.setOnClickListener(h);
        return b;
    }

    // Builds the ROM prompt screen in code.
    private void buildUi() {
        boolean w = isWatch(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = dp(w ? 28 : 24);
        root.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFFFAC72E);
        title.setTextSize(w ? 16 : 22);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setTextSize(w ? 12 : 15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(10), 0, dp(10));
        if(w) {
            String dir = RomStore.dropDir(this).getAbsolutePath();
            status.setText(
                "Envie a sua ROM (.gba) para o relogio:\n\n" +
                "adb push rom.gba " + dir + "/\n\n" +
                "Depois toque em Verificar."
            );
        } else if(choosing && RomStore.hasRom(this)) {
            status.setText(
                "Escolha outro arquivo .gba de Super Monkey Ball Jr. para " +
                "substituir a ROM atual. O save continua o mesmo."
            );
        } else {
            status.setText(
                "Selecione o arquivo .gba do seu cartucho de Super Monkey Ball Jr. (USA). " +
                "A ROM fica so neste aparelho.\n\n" +
                "Para trocar a ROM depois: toque e segure o icone do app > Trocar ROM."
            );
        }
        root.addView(status);

        if(!w)
            root.addView(button("Escolher ROM", v -> {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                startActivityForResult(pick, REQ_PICK);
            }));
        // In choose mode with a ROM already installed, offer a way out back to
        // the game (nothing changes). Otherwise the usual re-check path.
        if(choosing && RomStore.hasRom(this))
            root.addView(button("Voltar ao jogo", v -> { choosing = false; tryStart(); }));
        else
            root.addView(button("Verificar novamente", v -> {
                if(!tryStart()) Toast.makeText(this, "ROM ainda nao encontrada", Toast.LENGTH_SHORT).show();
            }));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF000000);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, a cancelled picker and a result without a URI are all ignored.
        if(req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            String err = RomStore.importFrom(this, data.getData());
            if(err != null) {
                // rejected file: stay on this screen so another file can be picked
                setStatus(err);
                toast(err);
                return;
            }
        } catch(Exception e) {
            setStatus("Erro ao importar: " + e.getMessage());
            return;
        }
        if(choosing) {
            // Replacing the ROM: stop any running :game process, then start
            // the game on the new file.
            LauncherActivity.killGameProcess(this);
            Toast.makeText(this, "ROM trocada", Toast.LENGTH_SHORT).show();
            // let the process kill settle before relaunching the game; choose mode stays on until
            // then, so the onResume that follows this result doesn't start it early
            getWindow().getDecorView().postDelayed(() -> { choosing = false; tryStart(); }, 400);
        } else {
            tryStart();
        }
    }

    /**
     * Kills this package's ":game" process, if running, unless it is the
     * current process.
     */
    static void killGameProcess(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am != null ? am.getRunningAppProcesses() : null;
        // Returns when the service or its process list is unavailable.
        if(procs == null) return;
        String target = ctx.getPackageName() + ":game";
        // The pid check keeps this from killing the calling process when it is itself the :game
        // process.
        for(ActivityManager.RunningAppProcessInfo p : procs)
            if(target.equals(p.processName) && p.pid != android.os.Process.myPid())
                android.os.Process.killProcess(p.pid);
    }
}
