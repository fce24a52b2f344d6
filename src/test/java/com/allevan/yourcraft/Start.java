package com.allevan.yourcraft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): MainActivity on a landscape phone screen, the GL thread's part played
 * frame by frame, the buttons named in -Dtaps tapped in order, then a PNG of the window
 * (target/start.png) and the texts on screen. Kept out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends GameTest {
    @Test public void run() throws Exception {
        int n = Integer.getInteger("frames", 60);
        frames(n);
        for (String t : System.getProperty("taps", "").split(",")) if (!t.isEmpty()) { tap(t); frames(n); }
        if (r.inGame) settle();
        View root = act.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("world: " + wm.currentMeta.name + ", in game: " + r.inGame + ", chunks: " + wm.chunks.size() + ", frames drawn");
        print(root);
    }

    private void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) System.out.println("[" + ((TextView) v).getText() + "]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
