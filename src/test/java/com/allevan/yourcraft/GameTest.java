/*
 * Drives MainActivity in Robolectric by reaching into its renderer and world manager through
 * reflection and calling the renderer's GL callbacks directly, advancing the main looper 16 ms
 * after each drawn frame. launch must run first because the helpers rely on the fields it fills;
 * close stops the multiplayer client after each test. Subclasses combine enter or settle to load
 * the world, arena to build a flat floor, and tap or key to simulate input.
 */
package com.allevan.yourcraft;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as the app does and plays the GL thread's part: surface callbacks, then one onDrawFrame per frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public abstract class GameTest {
    ActivityController<MainActivity> ctl; MainActivity act; VoxelRenderer r; WorldManager wm;

    @Before public void launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup(); act = ctl.get();
        r = field("renderer"); wm = field("worldMgr");
        // 2400x1080 matches the configured 800x360 dp at xxhdpi, which scales by 3.
        r.onSurfaceCreated(null, null); r.onSurfaceChanged(null, 2400, 1080);
    }

    @After public void close() { this.<MultiplayerClient>field("mpClient").stop(); }

    /**
     * The cast is unchecked, so a wrong type argument fails only where the caller uses the value;
     * any reflection error is rethrown unchecked.
     */
    @SuppressWarnings("unchecked") <T> T field(String name) {
        try { Field f = MainActivity.class.getDeclaredField(name); f.setAccessible(true); return (T) f.get(act); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Advancing the looper 16 ms after each draw lets posted UI work and timers run between
     * frames.
     */
    void frames(int n) { for (int i = 0; i < n; i++) { r.onDrawFrame(null); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); } }

    /** Frames until every chunk in render distance around the player is loaded and meshed. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            // floorDiv keeps negative positions in the right 16-wide chunk: px -0.5 floors to -1,
            // giving chunk -1 rather than 0.
            frames(1); boolean ready = true; int cx = Math.floorDiv((int) Math.floor(r.px), 16), cz = Math.floorDiv((int) Math.floor(r.pz), 16), rd = r.renderDistance;
            // Checks a (2rd+1) by (2rd+1) square, for example 81 chunks at rd 4; each must exist
            // with no pending mesh.
            for (int dx = -rd; dx <= rd; dx++) for (int dz = -rd; dz <= rd; dz++) { WorldManager.Chunk c = wm.chunks.get(WorldManager.chunkKey(cx + dx, cz + dz)); ready &= c != null && !c.dirtyMesh; }
            // The short sleep gives off-thread loading time to progress between the up to 3000
            // frames.
            if (ready) return; Thread.sleep(5);
        }
        throw new AssertionError("world did not load");
    }

    View find(View v, String text) {
        // Depth-first search; the first visible TextView whose text matches exactly wins.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    View find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is searched before the activity window, so its buttons take precedence.
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        return v != null ? v : find(act.getWindow().getDecorView(), text);
    }

    void tap(String text) { View v = find(text); assertNotNull(text, v); v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    void key(int code) { act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }
    void keyUp(int code) { act.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)); }

    /** Enters the first world from the worlds tab and waits for it to load. */
    void enter() throws InterruptedException { tap("开始游戏"); tap("开始游戏"); settle(); }

    /** A stone floor at y 40 with air above it around the spawn, the player standing on it facing -z. */
    void arena(boolean survival) {
        // Clears y 41 to 63 over the 16x16 chunk at the origin.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) { wm.setBlock(x, 40, z, ItemBlock.BLK_STONE); for (int y = 41; y < 64; y++) wm.setBlock(x, y, z, (byte) 0); }
        r.px = 8.5f; r.py = 41f; r.pz = 8.5f; r.yaw = 0; r.pitch = 0; r.survivalMode = survival; frames(2);
        // Cleared after the two frames, so none remain when the test starts.
        r.mobs.clear(); r.drops.clear();
    }
}
