/*
 * Runs the game on the GL thread. Each frame, onDrawFrame measures elapsed time and either
 * advances the game through update() or slowly turns a generated menu world. It then calls
 * render(). update() moves the player, resolves aiming, mining and use, and steps drops, lit TNT,
 * mobs and survival stats, all working on the same world and entity lists. render() streams chunks
 * from WorldManager and meshes at most three dirty chunks per frame into per-chunk GL buffers with
 * flood-filled light. It draws opaque terrain, the entity boxes rebuilt each frame, blended glass
 * and water, weather, the target outline and the held item, and finally the HUD. Settings and
 * input arrive through volatile fields, and UI events go back out through UiCallback.
 */
package com.allevan.yourcraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * VoxelRenderer — the heart of the game. On the GL thread it runs one game step per frame
 * (player, mining, items, mobs, survival) and draws the world, the menu panorama and the HUD with
 * OpenGL ES 2.0. MainActivity writes the input and settings fields on the UI thread.
 */
public class VoxelRenderer implements GLSurfaceView.Renderer {

    /**
     * Events the game step raises for the host UI, called from the GL thread; onPlayerDied fires
     * once per death, and use() opens the block screens when the aimed block is a crafting table,
     * furnace or chest.
     */
    public interface UiCallback {
        void onStatusChanged(String text);
        void onOpenPause();
        void onOpenInventory();
        void onOpenCraftingTable();
        void onOpenFurnace();
        void onOpenChest();
        void onPlayerDied();
    }

    private final Context context;
    private final WorldManager worldMgr;
    private final MultiplayerClient mpClient;
    private final SoundEngine soundEngine;
    private final UiCallback callback;

    // ── Settings ──
    public volatile float fovDeg = 70f, sensitivity = 1f, brightness = 0.5f, hudScale = 1f;
    /**
     * cameraMode is read modulo 3 (0 first person, 1 behind, 2 in front); render() maps
     * occlusionSamples to a per-face occlusion grid size of 1, 2, 4 or 8.
     */
    public volatile int renderDistance = 3, occlusionSamples = 3, cameraMode = 0;
    public volatile boolean splitControls, autoJump = true, viewBobbing = true, fancyClouds = true, hideTouchControls, ultraGraphics, ptgiEnabled, coloredOcclusion = true, blockReflections = true;
    // ── Input ──
    public volatile float moveX, moveY, keyTurnX, keyTurnY, touchNormX, touchNormY;
    /**
     * wantJump and wantPlaceOrUse are one-shot requests that movePlayer and interact clear after
     * reading; jumpHeld, sneaking, sprinting and miningHeld are read as held states every step.
     */
    public volatile boolean inGame, wantJump, jumpHeld, sneaking, sprinting, flying, miningHeld, wantPlaceOrUse, useScreenRay;
    public volatile int hotbarIdx;
    // ── Player and world ──
    public volatile float px = 8.5f, py = 32f, pz = 8.5f, yaw, pitch, worldTime = 0.22f;
    /**
     * Both run from 0 to 20: damage clamps health at 0, regeneration stops at 20, food caps hunger
     * at 20; health 0 is the dead state update() waits in.
     */
    public volatile int health = 20, hunger = 20;
    public volatile boolean survivalMode = true, armorEquipped, weatherRain;
    /** 0-8 the hotbar row, 9-35 the main rows. */
    public final ItemBlock.Slot[] hotbar = new ItemBlock.Slot[36], chest = new ItemBlock.Slot[27];

    /** A 3D item lying in the world. */
    static class Drop { int id, count; float x, y, z, vx, vy, vz, age, delay; }
    /**
     * Copy-on-write lists: the step removes elements while iterating (despawn, kill, pickup, fuse
     * end), and iterators see a snapshot, so those removals and explode()'s nested loop over mobs
     * do not disturb the loop in progress.
     */
    final List<MobEntity> mobs = new CopyOnWriteArrayList<>();
    final List<Drop> drops = new CopyOnWriteArrayList<>();
    /**
     * use() adds an entry with a 3 s fuse and updateTnt removes it when the fuse reaches 0.
     */
    final List<float[]> litTnt = new CopyOnWriteArrayList<>(); // x, y, z, fuse left

    /**
     * Timers in seconds: attackT, mineSoundT, statusT, lanT, spawnT and hurtT count down, hungerT,
     * regenT and envT count up; fallStart is the highest y since last touching ground.
     */
    private float vx, vy, vz, fallStart, mineProgress, mineSoundT, attackT, hungerT, regenT, envT, hurtT, statusT, lanT, spawnT, stepDist, bobPhase, panoYaw, time, aspect = 1.777f;
    private boolean onGround, deadNotified, spawnFall = true, hasTarget;
    /**
     * mineY starts at -1 so the next mine() call treats its target as a new block and restarts
     * progress; initFromWorld and enterDimension reset it for the same reason.
     */
    private int mineX, mineY = -1, mineZ;
    /**
     * Written only by raycast and kept between hits, so render() reads the last target while
     * hasTarget holds.
     */
    private final int[] hit = new int[6]; // hit block, then the empty cell before it
    private float rayDist;
    private final Random rnd = new Random();
    /**
     * -1 marks that no frame has run yet, which makes the first dt zero.
     */
    private long lastMs = -1;

    public VoxelRenderer(Context context, WorldManager worldMgr, MultiplayerClient mpClient, SoundEngine soundEngine, UiCallback callback) {
        this.context = context; this.worldMgr = worldMgr; this.mpClient = mpClient; this.soundEngine = soundEngine; this.callback = callback;
        resetDefaultInventory();
    }

    // ── Inventory ──────────────────────────────────────────────────────────
    public synchronized void resetDefaultInventory() {
        // Puts a fresh empty Slot in every position instead of zeroing counts, so Slot objects
        // handed out earlier no longer belong to the inventory.
        for (int i = 0; i < hotbar.length; i++) hotbar[i] = new ItemBlock.Slot(0, 0);
        for (int i = 0; i < chest.length; i++) chest[i] = new ItemBlock.Slot(0, 0);
        armorEquipped = false;
    }

    /**
     * Clears motion and entities; fallStart = py with spawnFall set keeps the first landing from
     * counting as a fall.
     */
    public void initFromWorld(WorldManager.WorldMeta meta) {
        px = meta.px; py = meta.py; pz = meta.pz; health = meta.health; hunger = meta.hunger; survivalMode = meta.survival;
        flying = false; vx = vy = vz = 0; fallStart = py; spawnFall = true; deadNotified = false; mineY = -1;
        mobs.clear(); drops.clear(); litTnt.clear();
    }

    /**
     * Counts over all 36 slots of hotbar (hotbar and main rows); the chest array is not included.
     */
    public synchronized int countItem(int id) {
        int n = 0;
        for (ItemBlock.Slot s : hotbar) if (s.id == id) n += s.count;
        return n;
    }

    /**
     * Takes from the earliest slots first and swaps in an empty Slot when one runs out; with fewer
     * than n present it takes all and stops.
     */
    public synchronized void consumeItem(int id, int n) {
        for (int i = 0; i < hotbar.length && n > 0; i++) {
            ItemBlock.Slot s = hotbar[i]; if (s.id != id || s.count <= 0) continue;
            int t = Math.min(n, s.count); s.count -= t; n -= t;
            if (s.count <= 0) hotbar[i] = new ItemBlock.Slot(0, 0);
        }
    }

    /** Puts items into the 36 slots (tools one per slot) and returns how many did not fit. */
    synchronized int addItem(int id, int n) {
        // First pass tops up existing stacks to 64; tools skip it so each keeps its own slot and
        // durability. Example: adding 70 with one slot at 60 puts 4 there, 64 in the first free
        // slot and 2 in the next, returning 0.
        boolean tool = ItemBlock.isTool(id);
        for (int i = 0; i < hotbar.length && n > 0 && !tool; i++) {
            ItemBlock.Slot s = hotbar[i];
            if (s.id == id && s.count > 0 && s.count < 64) { int t = Math.min(n, 64 - s.count); s.count += t; n -= t; }
        }
        // A slot counts as free when its id or its count is 0; tools go in one per slot, so three
        // tools need three free slots.
        for (int i = 0; i < hotbar.length && n > 0; i++) {
            if (hotbar[i].id != 0 && hotbar[i].count > 0) continue;
            int t = tool ? 1 : Math.min(n, 64); hotbar[i] = new ItemBlock.Slot(id, t); n -= t;
        }
        return n;
    }

    /**
     * Whatever addItem could not fit is thrown in front of the player instead of being lost.
     */
    public void giveItem(int id, int n) { int left = addItem(id, n); if (left > 0) dropFromPlayer(id, left); }

    /**
     * Spawns 0.4 blocks ahead at about chest height, thrown at 4 blocks per second along the look
     * vector plus 2 up; the 1.5 s delay stops updateDrops from picking it straight back up.
     */
    public void dropFromPlayer(int id, int n) {
        float[] f = look(yaw, pitch);
        spawnDrop(id, n, px + f[0] * 0.4f, py + eyeH() - 0.3f, pz + f[2] * 0.4f, f[0] * 4f, f[1] * 4f + 2f, f[2] * 4f, 1.5f);
    }

    private void spawnDrop(int id, int n, float x, float y, float z, float dvx, float dvy, float dvz, float delay) {
        Drop d = new Drop(); d.id = id; d.count = n; d.x = x; d.y = y; d.z = z; d.vx = dvx; d.vy = dvy; d.vz = dvz; d.delay = delay; drops.add(d);
    }

    private void useOne() { ItemBlock.Slot s = hotbar[hotbarIdx]; if (--s.count <= 0) hotbar[hotbarIdx] = new ItemBlock.Slot(0, 0); }

    /**
     * Only tools wear; the use that takes the last durability point replaces the tool with an
     * empty slot.
     */
    private void wearTool() { ItemBlock.Slot s = hotbar[hotbarIdx]; if (ItemBlock.isTool(s.id) && --s.durability <= 0) hotbar[hotbarIdx] = new ItemBlock.Slot(0, 0); }

    // ── HUD layout (NDC: x -1..1 left to right, y -1..1 bottom to top; sizes in y units) ──
    public float getHotbarH(float aspect) { return 0.16f * hudScale; }
    /**
     * Ten cells each hbH / aspect wide, so cells are square on screen; at aspect 2 and hudScale 1
     * the bar spans 0.8 x units.
     */
    public float getHotbarTotW(float aspect) { return getHotbarH(aspect) * 10f / aspect; }
    public float getDpadH(float aspect) { return 0.2f * hudScale; }
    /**
     * The centre is 1.5 pad sizes in from the -0.96 margin, so the left arrow, drawn one pad width
     * out with half-width 0.45, ends 0.05 pad widths inside the margin.
     */
    public float getDpadCx(float aspect) { return -0.96f + getDpadH(aspect) * 1.5f / aspect; }
    public float getDpadCy(float aspect) { return -0.94f + getDpadH(aspect) * 1.5f; }
    public float getJumpH(float aspect) { return 0.26f * hudScale; }
    /**
     * The centre is 0.62 button widths in from the 0.96 margin; drawHud draws the button with
     * half-width 0.5, leaving a small gap.
     */
    public float getJumpCx(float aspect) { return 0.96f - getJumpH(aspect) * 0.62f / aspect; }

    // ── Dimensions ─────────────────────────────────────────────────────────
    public void enterDimension(int dim) {
        // With no world loaded there is nothing to save or switch, so the call does nothing.
        WorldManager.WorldMeta m = worldMgr.currentMeta;
        if (m == null) return;
        // Chunks are saved under the dimension they belong to; the meta keeps the overworld position.
        worldMgr.saveWorld(px, py, pz, health, hunger, hotbar, chest);
        // Saving before the switch writes the current dimension's chunks under that dimension;
        // entities belong to the old dimension and are cleared.
        worldMgr.switchDimension(dim);
        mobs.clear(); drops.clear(); litTnt.clear();
        vx = vy = vz = 0; spawnFall = true; mineY = -1;
        if (dim == WorldManager.DIM_NETHER) { px = 7.5f; py = 25f; pz = 4.5f; }
        else if (dim == WorldManager.DIM_END) {
            // Fetches chunk (0, 0) first so the scan below reads real blocks at column (4, 4),
            // lowering py from 40 until the block below is solid or y reaches 1.
            worldMgr.getOrGenerateChunk(0, 0); px = 4.5f; pz = 4.5f; py = 40f;
            while (py > 1 && !solid(worldMgr.getBlock(4, (int) py - 1, 4))) py--;
            // A new dragon is added on every End entry, placed at height 42, the height its
            // circling path in dragon() keeps.
            mobs.add(new MobEntity(MobEntity.TYPE_ENDER_DRAGON, 0.5f, 42f, 0.5f));
        } else { px = m.px; py = m.py; pz = m.pz; }
        // With spawnFall already set, this makes arrival in any dimension not count as a fall.
        fallStart = py;
    }

    // ── GL life cycle ──────────────────────────────────────────────────────
    private int worldProg, hudProg, atlasTex;
    private final float[] proj = new float[16], view = new float[16], mvp = new float[16];
    /**
     * Chunks that currently own GL buffers, compared by identity: a chunk reloaded under the same
     * key is a different object, and render() frees the buffers of the old one.
     */
    private final Set<WorldManager.Chunk> meshed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        worldProg = program(WORLD_VS, WORLD_FS, "aPos", "aUV", "aCol", "aLight", "aMat", "aNrm", "aOcc");
        hudProg = program(HUD_VS, HUD_FS, "aPos", "aUV", "aCol");
        int[] t = new int[1]; GLES20.glGenTextures(1, t, 0); atlasTex = t[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlasTex);
        // Nearest filtering keeps atlas texels sharp and stops neighbouring tiles bleeding in,
        // since tile UVs lie exactly on tile edges.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        try (InputStream in = context.getAssets().open("atlas.png")) {
            // inScaled = false keeps the bitmap at the asset's pixel size instead of scaling it
            // for screen density.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, o);
            if (bmp != null) { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0); bmp.recycle(); }
        } catch (Exception e) { Log.e("VoxelRenderer", "atlas", e); }
        // A new context has lost every buffer.
        for (WorldManager.Chunk c : worldMgr.chunks.values()) { c.vboOpaque = c.vboTrans = c.vboWater = 0; c.dirtyMesh = true; }
        // Emptying the set stops render() from deleting buffer ids of the lost context.
        meshed.clear();
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero height falls back to 16:9, so the projection and HUD layout never divide by zero.
        GLES20.glViewport(0, 0, width, height); aspect = height > 0 ? (float) width / height : 1.777f;
    }

    @Override public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // dt is capped at 0.1 s so a long gap between frames does not push physics through one
        // huge step.
        float dt = lastMs < 0 ? 0f : Math.min(0.1f, (now - lastMs) / 1000f); lastMs = now; time += dt;
        if (!inGame) {
            // With no world loaded outside a game, a fixed-seed world with id _pano is loaded once
            // as the menu background; after that currentMeta is set and only panoYaw changes.
            if (worldMgr.currentMeta == null) {
                WorldManager.WorldMeta m = new WorldManager.WorldMeta(); m.id = m.name = "_pano"; m.seed = 20260801L;
                worldMgr.loadWorld(m, new ItemBlock.Slot[0], new ItemBlock.Slot[0]); px = 8.5f; py = 44f; pz = 8.5f;
            }
            panoYaw += dt * 0.05f;
        } else update(dt);
        render();
    }

    /**
     * Names are bound to indices 0, 1, 2 and so on in the given order before linking, which lets
     * attribs() and drawHud() address attributes by position.
     */
    private int program(String vs, String fs, String... attrs) {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vs)); GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs));
        for (int i = 0; i < attrs.length; i++) GLES20.glBindAttribLocation(p, i, attrs[i]);
        GLES20.glLinkProgram(p); return p;
    }

    /**
     * On a failed compile, the compiler's info log is written to the log.
     */
    private int shader(int type, String src) {
        int s = GLES20.glCreateShader(type); GLES20.glShaderSource(s, src); GLES20.glCompileShader(s);
        int[] ok = new int[1]; GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) Log.w("VoxelRenderer", "shader: " + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    // ── Game step ──────────────────────────────────────────────────────────
    private static int fl(float v) { return (int) Math.floor(v); }
    private static boolean liquid(byte b) { return b == ItemBlock.BLK_WATER || b == ItemBlock.BLK_LAVA; }
    /** Blocks the player and mobs collide with. */
    static boolean solid(byte b) { return b != 0 && !liquid(b) && b != ItemBlock.BLK_TORCH && b != ItemBlock.BLK_NETHER_PORTAL && b != ItemBlock.BLK_END_PORTAL; }
    /**
     * Blocks meshed into the blended list instead of the opaque one.
     */
    private static boolean transparent(byte b) { return b == ItemBlock.BLK_GLASS || ItemBlock.isStainedGlass(b) || b == ItemBlock.BLK_OAK_LEAVES || b == ItemBlock.BLK_TORCH || b == ItemBlock.BLK_NETHER_PORTAL || b == ItemBlock.BLK_END_PORTAL; }
    /**
     * Opaque blocks stop light, hide neighbour faces and count as occluders; glass, leaves,
     * torches, portals and liquids do not.
     */
    private static boolean opaque(byte b) { return b != 0 && !liquid(b) && !transparent(b); }
    private byte blockAt(float x, float y, float z) { return worldMgr.getBlock(fl(x), fl(y), fl(z)); }
    /**
     * Eye height is 1.62, or 1.35 while sneaking; aiming, thrown drops and the camera all use it.
     */
    private float eyeH() { return sneaking ? 1.35f : 1.62f; }
    /**
     * floorDiv keeps negative coordinates in the right chunk: x -1 lies in chunk -1, not 0.
     */
    private boolean loaded(float x, float z) { return worldMgr.chunks.containsKey(WorldManager.chunkKey(Math.floorDiv(fl(x), WorldManager.CHUNK_W), Math.floorDiv(fl(z), WorldManager.CHUNK_W))); }
    /**
     * Night is the half of the cycle where the sun term is below zero: worldTime 0.47 to 0.97,
     * with 0.22 the brightest point.
     */
    private boolean isNight() { return Math.cos((worldTime - 0.22f) * Math.PI * 2) < 0; }

    /**
     * Unit look vector: yaw 0 and pitch 0 face -z, positive yaw turns toward -x, positive pitch
     * looks up.
     */
    private static float[] look(float yaw, float pitch) {
        float cp = (float) Math.cos(pitch);
        return new float[]{(float) -Math.sin(yaw) * cp, (float) Math.sin(pitch), (float) -Math.cos(yaw) * cp};
    }

    private boolean boxHits(float x, float y, float z, float r, float h) {
        // Tests every cell the box overlaps; the 1e-4 shrink keeps a box that only touches a face
        // from colliding. Example: x 5.3 with r 0.3 spans 5.0001 to 5.5999, so only column 5 is
        // tested.
        for (int bx = fl(x - r + 1e-4f); bx <= fl(x + r - 1e-4f); bx++) for (int bz = fl(z - r + 1e-4f); bz <= fl(z + r - 1e-4f); bz++)
            for (int by = fl(y + 1e-4f); by <= fl(y + h - 1e-4f); by++) if (solid(worldMgr.getBlock(bx, by, bz))) return true;
        return false;
    }

    private void update(float dt) {
        // At zero health the step stops after one onPlayerDied call and keeps returning here until
        // health is raised from outside.
        if (health <= 0) { if (!deadNotified) { deadNotified = true; callback.onPlayerDied(); } return; }
        // First step after health returns: clear motion and re-arm spawnFall so the respawn drop
        // does no damage.
        if (deadNotified) { deadNotified = false; spawnFall = true; vx = vy = vz = 0; fallStart = py; }
        // A full day takes 600 s; worldTime stays in 0..1.
        worldTime = (worldTime + dt / 600f) % 1f; hurtT = Math.max(0, hurtT - dt);
        yaw -= keyTurnX * dt * 2.2f * sensitivity;
        pitch = Math.max(-1.48f, Math.min(1.48f, pitch + keyTurnY * dt * 1.6f * sensitivity));
        // Physics waits while the player's chunk is unloaded and, after spawning, until
        // groundUnder finds ground or moves the player onto it.
        if (loaded(px, pz) && (!spawnFall || groundUnder())) movePlayer(dt);
        interact(dt); updateDrops(dt); updateTnt(dt); updateMobs(dt);
        if (survivalMode) survival(dt);
        if ((statusT -= dt) <= 0) {
            statusT = 0.25f;
            callback.onStatusChanged(String.format(Locale.US, "XYZ: %.1f / %.1f / %.1f  %s  %s", px, py, pz,
                    WorldManager.getBiomeName(worldMgr.getBiomeAt(fl(px), fl(pz))), WorldManager.getDimensionName(worldMgr.currentDimension)));
        }
        if (mpClient.isActive() && (lanT -= dt) <= 0) { lanT = 0.1f; mpClient.sendPosition(px, py, pz, yaw); }
    }

    /** A player placed over a column with no block at all stands on the nearest loaded column with ground; false holds it still until that ground has loaded. */
    private boolean groundUnder() {
        // Any non-air block below the player in its own column counts as ground, liquids included.
        int x0 = fl(px), z0 = fl(pz);
        for (int y = Math.min(fl(py), WorldManager.CHUNK_H - 1); y >= 0; y--) if (worldMgr.getBlock(x0, y, z0) != 0) return true;
        // Walks square rings of growing radius: z steps by 1 on the two edge columns and by 2r
        // elsewhere, visiting only the perimeter (8 cells for r 1). The first solid column found
        // moves the player onto its top.
        for (int r = 1; r <= renderDistance * WorldManager.CHUNK_W; r++) for (int x = x0 - r; x <= x0 + r; x++) for (int z = z0 - r; z <= z0 + r; z += Math.abs(x - x0) == r ? 1 : 2 * r) {
            // An unloaded cell on the ring could still hold ground, so the player is held until it
            // loads.
            if (!loaded(x, z)) return false;
            for (int y = WorldManager.CHUNK_H - 1; y >= 0; y--) if (solid(worldMgr.getBlock(x, y, z))) { px = x + 0.5f; pz = z + 0.5f; py = fallStart = y + 1; return true; }
        }
        // Nothing solid within render distance: physics is allowed to run.
        return true;
    }

    private void movePlayer(float dt) {
        // Flying is forced off on every survival step, so only creative flies.
        if (survivalMode) flying = false;
        while (boxHits(px, py, pz, 0.3f, 1.8f) && py < WorldManager.CHUNK_H) py = fl(py) + 1; // lift out of solid blocks
        // In liquid when the feet area (0.2 up) or chest area (1.2 up) is water or lava.
        boolean inLiquid = liquid(blockAt(px, py + 0.2f, pz)) || liquid(blockAt(px, py + 1.2f, pz));
        float speed = flying ? 10.8f : sneaking ? 1.3f : sprinting ? 5.6f : 4.3f;
        if (inLiquid && !flying) speed *= 0.55f;
        // Divides by the input length only when it exceeds 1, so partial stick input keeps its
        // analog speed and diagonals are not faster: (1, 1) becomes about (0.71, 0.71).
        float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw), ml = Math.max(1f, (float) Math.hypot(moveX, moveY)), mx = moveX / ml, my = moveY / ml;
        // moveY is forward along yaw and moveX is to the right; yaw 0 with moveY 1 gives vx 0 and
        // vz -speed, matching look().
        vx = (-sy * my + cy * mx) * speed; vz = (-cy * my - sy * mx) * speed;
        // Flying has no gravity, and jump or sneak move at 7 blocks per second. In liquid gravity
        // is 9 with a -3 cap and holding jump swims up. On land gravity is 28 with a -40 cap, and
        // a jump only starts from the ground.
        if (flying) vy = jumpHeld ? 7f : sneaking ? -7f : 0f;
        else if (inLiquid) { vy = Math.max(-3f, vy - 9f * dt); if (jumpHeld) vy = 3.5f; }
        else { vy = Math.max(-40f, vy - 28f * dt); if (wantJump && onGround) vy = 8.4f; }
        // The jump request is dropped even when unused, so a mid-air tap does not fire on landing.
        wantJump = false;
        boolean wasGround = onGround; onGround = false;
        float ox = px, oz = pz;
        // Splits the step so no substep moves more than 0.3 blocks on an axis, the box half-width,
        // keeping fast falls from passing through floors; vy -40 with dt 0.1 is 4 blocks, giving n
        // = 14.
        int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(vx), Math.max(Math.abs(vy), Math.abs(vz))) * dt / 0.3f)); float s = dt / n;
        for (int i = 0; i < n; i++) {
            float nx = px + vx * s, nz = pz + vz * s, ny = py + vy * s;
            // Axes resolve one at a time, x, then z, then y, so the player slides along walls.
            // When x is blocked, auto-jump steps up if the raised box fits; otherwise the player
            // is set flush. Moving +x to nx 5.8 puts the right side at 6.0, px 5.7.
            if (!boxHits(nx, py, pz, 0.3f, 1.8f)) px = nx;
            else if (autoJump && wasGround && !flying && !boxHits(nx, fl(py) + 1, pz, 0.3f, 1.8f)) { py = fl(py) + 1; px = nx; }
            else px = vx > 0 ? fl(nx + 0.3f) - 0.3f : fl(nx - 0.3f) + 1.3f; // flush against the block
            // The same three cases for z.
            if (!boxHits(px, py, nz, 0.3f, 1.8f)) pz = nz;
            else if (autoJump && wasGround && !flying && !boxHits(px, fl(py) + 1, nz, 0.3f, 1.8f)) { py = fl(py) + 1; pz = nz; }
            else pz = vz > 0 ? fl(nz + 0.3f) - 0.3f : fl(nz - 0.3f) + 1.3f;
            // A blocked downward move snaps the feet to the block top and sets onGround; any
            // blocked vertical move zeroes vy.
            if (!boxHits(px, ny, pz, 0.3f, 1.8f)) py = ny;
            else { if (vy < 0) { py = fl(ny) + 1; onGround = true; } vy = 0; }
        }
        // fallStart follows the highest y while airborne and resets on ground, in liquid or while
        // flying, so only an uninterrupted drop counts.
        if (onGround || inLiquid || flying) {
            float fell = fallStart - py;
            // Drops over 3 blocks deal the drop minus 2.5, truncated: 6 blocks deal 3, 4 blocks
            // deal 1.
            if (onGround && !inLiquid && !flying && !spawnFall && fell > 3f) damage((int) (fell - 2.5f));
            if (onGround) spawnFall = false;
            fallStart = py;
        } else fallStart = Math.max(fallStart, py);
        float moved = (float) Math.hypot(px - ox, pz - oz);
        if (onGround && moved > 0) {
            bobPhase += moved * 2.2f;
            // A step sound for each 1.6 blocks walked, chosen by the block under the feet.
            if ((stepDist += moved) > 1.6f) { stepDist = 0; soundEngine.playStep(blockAt(px, py - 0.5f, pz)); }
        }
    }

    /**
     * Returns the look vector, or with useScreenRay the ray through the touched screen point, so
     * taps away from the crosshair aim where the finger is.
     */
    private float[] aimDir() {
        float[] f = look(yaw, pitch);
        if (!useScreenRay) return f;
        // th is the tangent of half the vertical field of view, the same fovDeg render() projects
        // with, so touchNormX and touchNormY at ±1 aim through the screen edges.
        float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw), th = (float) Math.tan(Math.toRadians(fovDeg) / 2);
        float sx = touchNormX * th * aspect, su = touchNormY * th;
        // The right vector is (cos yaw, 0, -sin yaw); up is built from it and the forward vector
        // so it tilts with pitch, giving (0, 1, 0) at yaw 0 and pitch 0.
        float[] up = {sy * f[1], -sy * f[0] - cy * f[2], cy * f[1]};
        float dx = f[0] + cy * sx + up[0] * su, dy = f[1] + up[1] * su, dz = f[2] - sy * sx + up[2] * su, l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        return new float[]{dx / l, dy / l, dz / l};
    }

    /** Marches the ray; a hit is the first block that is neither air nor liquid. */
    private boolean raycast(float ox, float oy, float oz, float[] d, float reach) {
        // The eye cell is the starting previous cell; the t > 0 test still lets it be checked once
        // at t 0.
        int lx = fl(ox), ly = fl(oy), lz = fl(oz);
        for (float t = 0; t <= reach; t += 0.02f) {
            int bx = fl(ox + d[0] * t), by = fl(oy + d[1] * t), bz = fl(oz + d[2] * t);
            // Samples every 0.02 blocks, up to 251 samples over reach 5; repeats of the same cell
            // are skipped.
            if (bx == lx && by == ly && bz == lz && t > 0) continue;
            byte b = worldMgr.getBlock(bx, by, bz);
            // Liquids do not stop the ray, so blocks under water can be mined; hit[3..5] is the
            // last cell before the hit, where use() places blocks.
            if (b != 0 && !liquid(b)) { hit[0] = bx; hit[1] = by; hit[2] = bz; hit[3] = lx; hit[4] = ly; hit[5] = lz; rayDist = t; return true; }
            lx = bx; ly = by; lz = bz;
        }
        return false;
    }

    /** Distance along the ray to the box, or -1. */
    private static float rayBox(float ox, float oy, float oz, float[] d, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Slab test: tmin starts at 0 so boxes behind the eye are ignored, and an origin inside
        // the box returns 0.
        float tmin = 0, tmax = 1e9f; float[] o = {ox, oy, oz}, lo = {x0, y0, z0}, hi = {x1, y1, z1};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to an axis misses unless its origin already lies between the box
            // faces on that axis.
            if (Math.abs(d[i]) < 1e-6f) { if (o[i] < lo[i] || o[i] > hi[i]) return -1; continue; }
            float a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            tmin = Math.max(tmin, Math.min(a, b)); tmax = Math.min(tmax, Math.max(a, b));
        }
        return tmin <= tmax ? tmin : -1;
    }

    /**
     * Half-width for aiming at and drawing a mob; collision in updateMobs uses 0.3 for every mob.
     */
    private static float mobHalfW(MobEntity m) { return m.type == MobEntity.TYPE_ENDER_DRAGON ? 1.4f : m.getHeight() > 1.5f ? 0.3f : 0.4f; }

    private void interact(float dt) {
        attackT -= dt; mineSoundT -= dt;
        float[] d = aimDir(); float ex = px, ey = py + eyeH(), ez = pz;
        hasTarget = raycast(ex, ey, ez, d, 5f);
        // A mob is chosen only if its box is nearer than the block hit, or within reach 5 with no
        // hit, so a block in front shields mobs behind it.
        MobEntity mob = null; float md = hasTarget ? rayDist : 5f;
        for (MobEntity m : mobs) {
            float w = mobHalfW(m), t = rayBox(ex, ey, ez, d, m.x - w, m.y, m.z - w, m.x + w, m.y + m.getHeight(), m.z + w);
            if (t >= 0 && t < md) { md = t; mob = m; }
        }
        // Releasing the input resets progress; an aimed mob is hit at most once per 0.45 s instead
        // of mining.
        if (!miningHeld) mineProgress = 0;
        else if (mob != null) { mineProgress = 0; if (attackT <= 0) { attackT = 0.45f; hitMob(mob); } }
        else if (hasTarget) mine(dt);
        if (wantPlaceOrUse) { wantPlaceOrUse = false; use(); }
    }

    private void mine(float dt) {
        int x = hit[0], y = hit[1], z = hit[2]; byte b = worldMgr.getBlock(x, y, z);
        // Looking at a different block restarts progress, so it never carries from one block to
        // another.
        if (x != mineX || y != mineY || z != mineZ) { mineX = x; mineY = y; mineZ = z; mineProgress = 0; }
        float dur = ItemBlock.getMiningDuration(b, hotbar[hotbarIdx].id);
        // A duration of 9999 or more marks a block that cannot be mined; explode() uses the same
        // cut-off.
        if (dur >= 9999f) return;
        if (mineSoundT <= 0) { mineSoundT = 0.25f; soundEngine.playMineHit(b); }
        mineProgress += dt;
        // Survival breaks once the held time reaches the duration for this block and tool;
        // creative breaks at once, but attackT, set to 0.25 below, limits it to one block per 0.25
        // s.
        if (survivalMode ? mineProgress < dur : attackT > 0) return;
        worldMgr.setBlock(x, y, z, ItemBlock.BLK_AIR); soundEngine.playBreak(b); sendBlock(x, y, z, ItemBlock.BLK_AIR);
        int drop = ItemBlock.getDropItem(b);
        // Only survival spawns the block's drop, at the block centre with a small upward toss.
        if (survivalMode && drop > 0) spawnDrop(drop, 1, x + 0.5f, y + 0.3f, z + 0.5f, 0, 2f, 0, 0.3f);
        wearTool(); mineProgress = 0; attackT = 0.25f;
    }

    private void sendBlock(int x, int y, int z, byte id) { if (mpClient.isActive()) mpClient.sendBlockChange(x, y, z, id); }

    /**
     * Order matters. An aimed crafting table, furnace or chest opens UI, and aimed TNT is lit.
     * Otherwise a held block is placed. Food or armor in hand is used only when none of those
     * returned.
     */
    private void use() {
        ItemBlock.Slot s = hotbar[hotbarIdx];
        if (hasTarget) {
            byte b = worldMgr.getBlock(hit[0], hit[1], hit[2]);
            if (b == ItemBlock.BLK_CRAFTING_TABLE) { callback.onOpenCraftingTable(); return; }
            if (b == ItemBlock.BLK_FURNACE) { callback.onOpenFurnace(); return; }
            if (b == ItemBlock.BLK_CHEST) { soundEngine.playChestOpen(); callback.onOpenChest(); return; }
            if (b == ItemBlock.BLK_TNT) {
                // Using TNT that is already burning does nothing, so a block is never lit twice.
                for (float[] t : litTnt) if (t[0] == hit[0] && t[1] == hit[1] && t[2] == hit[2]) return;
                litTnt.add(new float[]{hit[0], hit[1], hit[2], 3f}); return;
            }
            if (ItemBlock.isBlock(s.id) && s.count > 0) {
                int x = hit[3], y = hit[4], z = hit[5]; byte t = worldMgr.getBlock(x, y, z);
                // Overlap between the target cell and the player's box (half-width 0.3, height
                // 1.8), so a block cannot be placed inside the player.
                boolean inPlayer = x + 1 > px - 0.3f && x < px + 0.3f && z + 1 > pz - 0.3f && z < pz + 0.3f && y + 1 > py && y < py + 1.8f;
                // Blocks go only into air or liquid within world height; a blocked placement still
                // returns, so a held block never falls through to eating.
                if ((t == 0 || liquid(t)) && !inPlayer && y >= 0 && y < WorldManager.CHUNK_H) {
                    worldMgr.setBlock(x, y, z, (byte) s.id); soundEngine.playPlace((byte) s.id); sendBlock(x, y, z, (byte) s.id);
                    if (survivalMode) useOne();
                }
                return;
            }
        }
        // Eating restores 8 hunger up to 20; armor goes on only when none is worn, using up the
        // item.
        if (ItemBlock.isFood(s.id) && s.count > 0) { hunger = Math.min(20, hunger + 8); useOne(); }
        else if (ItemBlock.isArmor(s.id) && s.count > 0 && !armorEquipped) { armorEquipped = true; useOne(); }
    }

    /** Survival damage path: creative takes none and the chestplate halves it. */
    void damage(int dmg) {
        // Ignored in creative, when already dead, and for amounts of 0 or less.
        if (!survivalMode || health <= 0 || dmg <= 0) return;
        // Halving rounds down but never below 1: 9 becomes 4, 3 becomes 1, 1 stays 1.
        if (armorEquipped) dmg = Math.max(1, dmg / 2);
        health = Math.max(0, health - dmg); hurtT = 0.4f; soundEngine.playHurt();
    }

    private void survival(float dt) {
        // One hunger point every 40 s, or about every 13.3 s while sprinting with movement input,
        // since the timer then runs three times as fast.
        hungerT += dt * (sprinting && (moveX != 0 || moveY != 0) ? 3f : 1f);
        if (hungerT >= 40f) { hungerT = 0; hunger = Math.max(0, hunger - 1); }
        // Every 4 s: heal 1 when hunger is 18 or more, take 1 when it is 0, otherwise nothing.
        if ((regenT += dt) >= 4f) { regenT = 0; if (hunger >= 18 && health < 20) health++; else if (hunger == 0) damage(1); }
        // Lava at the feet or chest and being below y -8 each cost 4 health twice a second.
        if ((envT += dt) >= 0.5f) {
            envT = 0;
            if (blockAt(px, py + 0.2f, pz) == ItemBlock.BLK_LAVA || blockAt(px, py + 1.2f, pz) == ItemBlock.BLK_LAVA) damage(4);
            if (py < -8) damage(4);
        }
    }

    private void updateDrops(float dt) {
        for (Drop d : drops) {
            // Gravity 20 with a -30 cap; a drop that meets a solid block sideways stops on that
            // axis instead of bouncing.
            d.age += dt; d.vy = Math.max(-30f, d.vy - 20f * dt);
            float nx = d.x + d.vx * dt, nz = d.z + d.vz * dt, ny = d.y + d.vy * dt;
            if (solid(blockAt(nx, d.y + 0.1f, d.z))) d.vx = 0; else d.x = nx;
            if (solid(blockAt(d.x, d.y + 0.1f, nz))) d.vz = 0; else d.z = nz;
            // A landed drop sits on the block top and loses a fifth of its horizontal speed each
            // landing step, so it slides to a stop.
            if (d.vy < 0 && solid(blockAt(d.x, ny, d.z))) { d.y = fl(ny) + 1; d.vy = 0; d.vx *= 0.8f; d.vz *= 0.8f; } else d.y = ny;
            float dx = d.x - px, dy = d.y - (py + 0.9f), dz = d.z - pz;
            // Pickup needs the delay to have passed and a squared distance under 2.5 (about 1.58
            // blocks) from the player's mid-height; a partial pickup leaves the rest lying.
            if (d.age > d.delay && health > 0 && dx * dx + dy * dy + dz * dz < 2.5f) {
                int left = addItem(d.id, d.count);
                if (left < d.count) soundEngine.playPickup();
                d.count = left;
            }
            // Removed when fully taken, after 300 s, or below y -32.
            if (d.count <= 0 || d.age > 300f || d.y < -32f) drops.remove(d);
        }
    }

    private void updateTnt(float dt) {
        for (float[] t : litTnt) if ((t[3] -= dt) <= 0) { litTnt.remove(t); explode(t[0] + 0.5f, t[1] + 0.5f, t[2] + 0.5f, 3f); }
    }

    /** TNT and creepers: blocks within r become air (not those that never break), nearby players and mobs are hurt. */
    void explode(float x, float y, float z, float r) {
        soundEngine.playBreak(ItemBlock.BLK_TNT);
        for (int bx = fl(x - r); bx <= fl(x + r); bx++) for (int by = fl(y - r); by <= fl(y + r); by++) for (int bz = fl(z - r); bz <= fl(z + r); bz++) {
            float dx = bx + 0.5f - x, dy = by + 0.5f - y, dz = bz + 0.5f - z;
            // Only cells whose centre lies within r are cleared, giving a rough sphere; players
            // and mobs are hurt out to 2r.
            if (dx * dx + dy * dy + dz * dz > r * r) continue;
            byte b = worldMgr.getBlock(bx, by, bz);
            // Air, liquids and unmineable blocks survive the blast.
            if (b == 0 || liquid(b) || ItemBlock.getMiningDuration(b, 0) >= 9999f) continue;
            worldMgr.setBlock(bx, by, bz, ItemBlock.BLK_AIR); sendBlock(bx, by, bz, ItemBlock.BLK_AIR);
            int drop = ItemBlock.getDropItem(b);
            // Survival drops fly outward from the centre; TNT caught in the blast drops nothing
            // and is not lit.
            if (survivalMode && drop > 0 && b != ItemBlock.BLK_TNT) spawnDrop(drop, 1, bx + 0.5f, by + 0.3f, bz + 0.5f, dx * 1.5f, 3f, dz * 1.5f, 0.5f);
        }
        float pd = (float) Math.sqrt((px - x) * (px - x) + (py + 0.9f - y) * (py + 0.9f - y) + (pz - z) * (pz - z));
        // Damage falls off linearly to 1 at 2r: with r 3, a player 3 blocks from the centre takes
        // (1 - 0.5) * 16 + 1 = 9 before armor.
        if (pd < r * 2) damage((int) ((1 - pd / (r * 2)) * 16) + 1);
        for (MobEntity m : mobs) {
            float md = (float) Math.sqrt((m.x - x) * (m.x - x) + (m.y - y) * (m.y - y) + (m.z - z) * (m.z - z));
            // Mobs take the same falloff, measured from their feet, and die through kill() so they
            // drop loot.
            if (md < r * 2) { m.health -= (int) ((1 - md / (r * 2)) * 16) + 1; m.hurtTimer = 0.35f; if (m.health <= 0) kill(m); }
        }
    }

    // ── Mobs ───────────────────────────────────────────────────────────────
    private void updateMobs(float dt) {
        // Spawning is tried every 0.5 s; the dragon has its own path, and every other mob chases
        // or wanders, collides, attacks and may burn.
        int dim = worldMgr.currentDimension; boolean night = isNight();
        if ((spawnT -= dt) <= 0) { spawnT = 0.5f; trySpawn(dim, night); }
        for (MobEntity m : mobs) {
            m.hurtTimer = Math.max(0, m.hurtTimer - dt); m.attackCooldown -= dt; m.aiTimer -= dt;
            float dx = px - m.x, dz = pz - m.z, dist = (float) Math.sqrt(dx * dx + dz * dz), dyp = py - m.y;
            if (m.type == MobEntity.TYPE_ENDER_DRAGON) { dragon(m, dt, dist); continue; }
            // Non-dragon mobs despawn beyond 64 blocks horizontally.
            if (dist > 64f) { mobs.remove(m); continue; }
            // A mob in an unloaded chunk is frozen, since collision there would find no blocks.
            if (!loaded(m.x, m.z)) continue;
            float h = m.getHeight(), speed = 0;
            // A hurt mob keeps its knockback and damps it instead of steering.
            if (m.hurtTimer > 0) { m.vx *= 1 - 4 * dt; m.vz *= 1 - 4 * dt; }
            else {
                // Hostiles within 16 blocks face the player (atan2(dx, dz) matches the sin/cos
                // velocity below) and stop within 1 block. Other mobs pick a random heading every
                // 1.5 to 4.5 s and walk only while more than 1.2 s of it remains.
                if (m.isHostile() && dist < 16f) { m.yaw = (float) Math.atan2(dx, dz); speed = dist < 1f ? 0 : m.type == MobEntity.TYPE_CREEPER ? 1.9f : m.type == MobEntity.TYPE_ENDERMAN ? 3f : 2.3f; }
                else { if (m.aiTimer <= 0) { m.aiTimer = 1.5f + rnd.nextFloat() * 3f; m.yaw = rnd.nextFloat() * 6.283f; } if (m.aiTimer > 1.2f) speed = 1.1f; }
                m.vx = (float) Math.sin(m.yaw) * speed; m.vz = (float) Math.cos(m.yaw) * speed;
            }
            m.vy = Math.max(-30f, m.vy - 25f * dt);
            boolean grounded = boxHits(m.x, m.y - 0.05f, m.z, 0.3f, 0.04f);
            float nx = m.x + m.vx * dt, nz = m.z + m.vz * dt, ny = m.y + m.vy * dt;
            // A grounded mob blocked sideways jumps with 7.5 up, which is how it climbs one-block
            // steps.
            if (!boxHits(nx, m.y, m.z, 0.3f, h)) m.x = nx; else if (grounded) m.vy = 7.5f; // step up
            if (!boxHits(m.x, m.y, nz, 0.3f, h)) m.z = nz; else if (grounded) m.vy = 7.5f;
            // Landing snaps to the block top; any blocked vertical move zeroes vy.
            if (!boxHits(m.x, ny, m.z, 0.3f, h)) m.y = ny; else { if (m.vy < 0) m.y = fl(ny) + 1; m.vy = 0; }
            if (speed > 0) m.walkPhase += dt * speed * 4f;
            if (m.type == MobEntity.TYPE_CREEPER) {
                // A creeper within 3 blocks horizontally and vertically burns its fuse and
                // explodes with radius 3 after 1.5 s; moving out of range resets the fuse.
                if (dist < 3f && Math.abs(dyp) < 3f) { if ((m.fuseTimer += dt) >= 1.5f) { mobs.remove(m); explode(m.x, m.y + 0.9f, m.z, 3f); continue; } }
                else m.fuseTimer = 0;
            } else if (m.isHostile() && dist < 1.4f && Math.abs(dyp) < 1.8f && m.attackCooldown <= 0) {
                // Melee hostiles strike at most once per second within 1.4 blocks.
                m.attackCooldown = 1f; damage(m.type == MobEntity.TYPE_ENDERMAN ? 6 : m.type == MobEntity.TYPE_SKELETON ? 3 : 4);
            }
            // Zombies and skeletons burn in the overworld by day with no block above them.
            if ((m.type == MobEntity.TYPE_ZOMBIE || m.type == MobEntity.TYPE_SKELETON) && dim == WorldManager.DIM_OVERWORLD && !night && openSky(m)) {
                // Loses 1 health each time burnTimer passes a whole second, e.g. going from 0.98
                // to 1.01.
                float b = m.burnTimer; m.burnTimer += dt; if ((int) m.burnTimer > (int) b) m.health--;
            } else m.burnTimer = 0;
            if (m.health <= 0) kill(m);
        }
    }

    /**
     * Open sky means every cell from the top of the mob's body up to world height is air.
     */
    private boolean openSky(MobEntity m) {
        for (int y = fl(m.y + m.getHeight()); y < WorldManager.CHUNK_H; y++) if (worldMgr.getBlock(fl(m.x), y, fl(m.z)) != 0) return false;
        return true;
    }

    /** The dragon circles the island (walkPhase is its angle) and every few seconds swoops at the player. */
    private void dragon(MobEntity m, float dt, float dist) {
        float tx, ty, tz, sp;
        // aiTimer above 0 means swooping at the player. Otherwise the dragon circles at radius 22
        // and height 42, its angle gaining 0.35 rad/s. updateMobs keeps lowering aiTimer, so after
        // 8 s of circling it passes -8 and gets 3 s of swoop.
        if (m.aiTimer > 0) { tx = px; ty = py + 1; tz = pz; sp = 11f; }
        else {
            m.walkPhase += dt * 0.35f; tx = (float) Math.cos(m.walkPhase) * 22f; ty = 42f; tz = (float) Math.sin(m.walkPhase) * 22f; sp = 9f;
            if (m.aiTimer < -8f) m.aiTimer = 3f;
        }
        float ex = tx - m.x, ey = ty - m.y, ez = tz - m.z, l = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        // Flies straight at the target with speed sp and no block collision.
        if (l > 0.1f) { m.vx = ex / l * sp; m.vy = ey / l * sp; m.vz = ez / l * sp; m.yaw = (float) Math.atan2(m.vx, m.vz); }
        m.x += m.vx * dt; m.y += m.vy * dt; m.z += m.vz * dt;
        // Contact deals 8 at most every 1.5 s and ends the swoop by zeroing aiTimer.
        if (dist < 3f && Math.abs(py - m.y) < 3f && m.attackCooldown <= 0) { m.attackCooldown = 1.5f; damage(8); m.aiTimer = 0; }
        if (m.health <= 0) kill(m);
    }

    private void trySpawn(int dim, boolean night) {
        // At most 10 non-dragon mobs; each call spawns at most one, trying 4 random points 10 to
        // 24 blocks away.
        int n = 0; for (MobEntity m : mobs) if (m.type != MobEntity.TYPE_ENDER_DRAGON) n++;
        if (n >= 10) return;
        for (int tries = 0; tries < 4; tries++) {
            float a = rnd.nextFloat() * 6.283f, d = 10f + rnd.nextFloat() * 14f;
            int x = fl(px + (float) Math.cos(a) * d), z = fl(pz + (float) Math.sin(a) * d), cx = Math.floorDiv(x, WorldManager.CHUNK_W), cz = Math.floorDiv(z, WorldManager.CHUNK_W);
            if (!loaded(x, z)) continue;
            // Scans down for the first spot with a solid block below and two air cells above it.
            int y = WorldManager.CHUNK_H - 2;
            while (y > 1 && !(solid(worldMgr.getBlock(x, y - 1, z)) && worldMgr.getBlock(x, y, z) == 0 && worldMgr.getBlock(x, y + 1, z) == 0)) y--;
            if (y <= 1) continue;
            int type;
            // The End spawns endermen and the Nether one of the three types from TYPE_ZOMBIE. In
            // the overworld, chunks with both coordinates 1 mod 8 spawn villagers, nights spawn
            // hostiles, and days spawn types 0 to 3 on grass only. & 7 also works for negative
            // chunks: -7 & 7 is 1.
            if (dim == WorldManager.DIM_END) type = MobEntity.TYPE_ENDERMAN;
            else if (dim == WorldManager.DIM_NETHER) type = MobEntity.TYPE_ZOMBIE + rnd.nextInt(3);
            else if ((cx & 7) == 1 && (cz & 7) == 1) type = MobEntity.TYPE_VILLAGER;
            else if (night) type = MobEntity.TYPE_ZOMBIE + rnd.nextInt(3);
            else if (worldMgr.getBlock(x, y - 1, z) == ItemBlock.BLK_GRASS) type = rnd.nextInt(4);
            else continue;
            mobs.add(new MobEntity(type, x + 0.5f, y, z + 0.5f)); return;
        }
    }

    private void hitMob(MobEntity m) {
        // Damage comes from the held item; knockback is 5 blocks per second away from the player
        // plus a 4 hop, without the hop for the dragon.
        m.health -= ItemBlock.getAttackDamage(hotbar[hotbarIdx].id); m.hurtTimer = 0.35f;
        float dx = m.x - px, dz = m.z - pz, l = Math.max(0.01f, (float) Math.sqrt(dx * dx + dz * dz));
        m.vx = dx / l * 5f; m.vz = dz / l * 5f; if (m.type != MobEntity.TYPE_ENDER_DRAGON) m.vy = 4f;
        soundEngine.playAttack(); wearTool();
        if (m.health <= 0) kill(m);
    }

    /**
     * remove() is true only for the first caller, so a mob killed twice in one step drops one
     * item.
     */
    private void kill(MobEntity m) { if (mobs.remove(m)) spawnDrop(m.getDropItem(), 1, m.x, m.y + 0.5f, m.z, 0, 3f, 0, 0.4f); }

    // ── Drawing ────────────────────────────────────────────────────────────
    /** A growable float array that vertex data is built in. */
    static final class FloatList {
        /**
         * n counts floats: a world vertex takes 18 and a HUD vertex 8; callers reset n to reuse
         * the array across frames.
         */
        float[] a = new float[8192]; int n;
        /** s, t: the corner on the face; oa, ob: its occluder flags, four bits each (none for entities and lines). */
        void add(float x, float y, float z, float u, float v, float r, float g, float b, float sky, float torch, float mat, float nx, float ny, float nz, float s, float t, float oa, float ob) {
            // The array doubles when full, keeping appends cheap.
            if (n + 18 > a.length) a = java.util.Arrays.copyOf(a, a.length * 2);
            float[] q = a; int i = n; q[i] = x; q[i + 1] = y; q[i + 2] = z; q[i + 3] = u; q[i + 4] = v; q[i + 5] = r; q[i + 6] = g; q[i + 7] = b;
            q[i + 8] = sky; q[i + 9] = torch; q[i + 10] = mat; q[i + 11] = nx; q[i + 12] = ny; q[i + 13] = nz; q[i + 14] = s; q[i + 15] = t; q[i + 16] = oa; q[i + 17] = ob; n += 18;
        }
        /**
         * A HUD vertex holds position, UV and colour with alpha; a UV of -1 makes HUD_FS use the
         * plain colour.
         */
        void hud(float x, float y, float u, float v, float r, float g, float b, float al) {
            if (n + 8 > a.length) a = java.util.Arrays.copyOf(a, a.length * 2);
            float[] q = a; int i = n; q[i] = x; q[i + 1] = y; q[i + 2] = u; q[i + 3] = v; q[i + 4] = r; q[i + 5] = g; q[i + 6] = b; q[i + 7] = al; n += 8;
        }
    }

    /** Per face: normal, origin corner, U axis, V axis (unit cube); 0 top, 1 bottom, 2-5 sides, 4 the front. */
    private static final int[][] FACES = {
            {0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, -1}, {0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
            {1, 0, 0, 1, 0, 1, 0, 0, -1, 0, 1, 0}, {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0},
            {0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0}, {0, 0, -1, 1, 0, 0, -1, 0, 0, 0, 1, 0}};
    /**
     * Fixed shade per face index: tops full, bottoms darkest, sides between.
     */
    private static final float[] SHADE = {1f, 0.55f, 0.8f, 0.8f, 0.7f, 0.7f};
    /**
     * Two triangles covering the unit quad, as (s, t) along the face's U and V axes.
     */
    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};

    // Light region around the chunk being meshed: 8 blocks each side.
    private static final int RW = 32, RH = WorldManager.CHUNK_H, RN = RW * RW * RH;
    /**
     * rb copies the region's blocks; skyL and torchL hold light 0 to 15 per cell, and skyT and
     * torchT an RGB tint per cell.
     */
    private final byte[] rb = new byte[RN], skyL = new byte[RN], torchL = new byte[RN];
    private final float[] skyT = new float[RN * 3], torchT = new float[RN * 3];
    /**
     * Breadth-first queue for spread(); six entries per cell leave room for cells queued again
     * after their level rises.
     */
    private final int[] queue = new int[RN * 6];
    final FloatList op = new FloatList();
    private final FloatList tr = new FloatList(), wa = new FloatList(), dyn = new FloatList(), hud = new FloatList();
    private FloatBuffer fbuf;

    /**
     * y varies fastest, so a column is RH consecutive entries, the same layout as a chunk's blocks
     * array that buildMesh copies column by column.
     */
    private static int ri(int x, int y, int z) { return (x * RW + z) * RH + y; }

    /**
     * Copies the chunk plus an 8-block margin and computes sky and torch light there, so light
     * from neighbouring chunks reaches this one. It then emits faces of the inner columns into
     * opaque, transparent and water lists and uploads each to the chunk's buffer.
     */
    void buildMesh(WorldManager.Chunk c) {
        c.dirtyMesh = false;
        // The region origin is 8 blocks below the chunk's x and z; coloredOcclusion is read once
        // so one build uses one setting.
        int ox = c.cx * WorldManager.CHUNK_W - 8, oz = c.cz * WorldManager.CHUNK_W - 8; boolean colored = coloredOcclusion;
        for (int x = 0; x < RW; x++) for (int z = 0; z < RW; z++) {
            int wx = ox + x, wz = oz + z; WorldManager.Chunk k = worldMgr.chunks.get(WorldManager.chunkKey(Math.floorDiv(wx, WorldManager.CHUNK_W), Math.floorDiv(wz, WorldManager.CHUNK_W)));
            int b = ri(x, 0, z);
            // Columns of unloaded chunks count as air, so they let light in and leave border faces
            // drawn.
            if (k == null) java.util.Arrays.fill(rb, b, b + RH, (byte) 0);
            else System.arraycopy(k.blocks, (Math.floorMod(wx, WorldManager.CHUNK_W) * WorldManager.CHUNK_W + Math.floorMod(wz, WorldManager.CHUNK_W)) * RH, rb, b, RH);
            // Sky light falls straight down until an opaque block; stained glass tints it.
            float[] tint = {1, 1, 1}; byte open = 15;
            // Sky light starts at 15 at the top and, once an opaque block is met, stays 0 for the
            // rest of the column.
            for (int y = RH - 1; y >= 0; y--) {
                int i = b + y; byte v = rb[i];
                if (opaque(v)) open = 0; // opaque cells hold no light and stop it
                skyL[i] = open; skyT[i * 3] = tint[0]; skyT[i * 3 + 1] = tint[1]; skyT[i * 3 + 2] = tint[2];
                torchL[i] = 0; torchT[i * 3] = torchT[i * 3 + 1] = torchT[i * 3 + 2] = 1;
                // The tint changes after the glass cell is written, so the glass keeps the
                // incoming colour and cells below get the filtered one.
                if (colored && ItemBlock.isStainedGlass(v)) ItemBlock.mulStainedColor(v, tint);
                if (v == ItemBlock.BLK_TORCH) torchL[i] = 14; else if (v == ItemBlock.BLK_LAVA) torchL[i] = 15;
            }
        }
        // Sky darkening by time of day is not applied here; the shader multiplies sky light by
        // uDay.
        spread(skyL, skyT, colored); spread(torchL, torchT, colored);
        op.n = tr.n = wa.n = 0;
        // Light floor where torch light is lower: brightness 0.5 gives 0.2, so unlit caves are not
        // fully black.
        float floor = 0.05f + brightness * 0.3f;
        // Only the inner 16 x 16 columns become geometry; the margin serves light and occlusion
        // lookups, which reach one cell past a column.
        for (int x = 8; x < 24; x++) for (int z = 8; z < 24; z++) for (int y = 0; y < RH; y++) {
            byte b = rb[ri(x, y, z)]; if (b == 0) continue;
            FloatList out = liquid(b) ? wa : transparent(b) ? tr : op;
            // Material code for the shaders: 1 for liquids, 2 for glass, stained glass, obsidian
            // and the ore id range, 0 for the rest; 3 is used only by box() and line() for
            // untextured geometry.
            float mat = liquid(b) ? 1 : (b == ItemBlock.BLK_GLASS || ItemBlock.isStainedGlass(b) || b == ItemBlock.BLK_OBSIDIAN || (b >= ItemBlock.BLK_GOLD_ORE && b <= ItemBlock.BLK_DIAMOND_ORE)) ? 2 : 0;
            for (int f = 0; f < 6; f++) {
                int[] F = FACES[f]; int nx = x + F[0], ny = y + F[1], nz = z + F[2];
                byte nb = ny < 0 || ny >= RH ? 0 : rb[ri(nx, ny, nz)];
                // Skips faces against opaque neighbours or the same block, hiding faces between
                // two water cells or two glass blocks; faces above or below world height face air.
                if (opaque(nb) || nb == b) continue;
                int ni = ny < 0 || ny >= RH ? -1 : ri(nx, ny, nz);
                // Light comes from the cell the face looks into; outside world height sky is full
                // and torch is 0, and lava faces are fully lit.
                float sky = ni < 0 ? 1 : skyL[ni] / 15f, torch = b == ItemBlock.BLK_LAVA ? 1 : ni < 0 ? 0 : torchL[ni] / 15f;
                float w = sky + torch + 1e-4f, tr0 = 1, tg0 = 1, tb0 = 1;
                // The tint is the light-weighted mix of the sky and torch tints: sky 0.4 under red
                // glass with torch 0 gives the red tint. The 1e-4 keeps a dark cell from dividing
                // by zero.
                if (ni >= 0) { tr0 = (skyT[ni * 3] * sky + torchT[ni * 3] * torch) / w; tg0 = (skyT[ni * 3 + 1] * sky + torchT[ni * 3 + 1] * torch) / w; tb0 = (skyT[ni * 3 + 2] * sky + torchT[ni * 3 + 2] * torch) / w; }
                // The floor is applied after the tint mix, so it brightens without recolouring.
                torch = Math.max(torch, floor);
                // Occluders in the layer in front of the face, at U/V offsets -1..1: bit (du + 1) * 3 + dv + 1.
                int occ = 0;
                // Nine cells in front of the face, stepped along its U and V axes; bit 4 is the
                // cell directly in front, which passed the culling test, so it is never set.
                for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++) {
                    int ax = nx + du * F[6] + dv * F[9], ay = ny + du * F[7] + dv * F[10], az = nz + du * F[8] + dv * F[11];
                    if (ay >= 0 && ay < RH && opaque(rb[ri(ax, ay, az)])) occ |= 1 << ((du + 1) * 3 + dv + 1);
                }
                // The atlas is an 8 x 8 grid: tile 10 is column 2, row 1, u 0.25 to 0.375; t is
                // flipped because atlas rows count downward.
                int tile = ItemBlock.getTile(b, f); float tu = tile % 8, tv = tile / 8, sh = SHADE[f];
                int wx = ox + x, wz = oz + z;
                for (float[] cn : CORNERS) {
                    float s = cn[0], t = cn[1];
                    // Each corner carries the face-relative (s, t) and the occluder bits in two
                    // parts. occ & 15 holds bits 0 to 3 and occ >> 5 bits 5 to 8, skipping the
                    // always-clear bit 4. Each part is a small integer a float holds exactly.
                    out.add(wx + F[3] + s * F[6] + t * F[9], y + F[4] + s * F[7] + t * F[10], wz + F[5] + s * F[8] + t * F[11],
                            (tu + s) / 8f, (tv + 1 - t) / 8f, sh * tr0, sh * tg0, sh * tb0, sky, torch, mat, F[0], F[1], F[2], s, t, occ & 15, occ >> 5);
                }
            }
        }
        // Counts are floats / 18; an empty list keeps any old buffer, but a count of 0 skips
        // drawing it.
        c.vboOpaque = upload(c.vboOpaque, op); c.opaqueCount = op.n / 18;
        c.vboTrans = upload(c.vboTrans, tr); c.transCount = tr.n / 18;
        c.vboWater = upload(c.vboWater, wa); c.waterCount = wa.n / 18;
        meshed.add(c);
    }

    /** Light spreads to non-opaque neighbours losing 2 levels a block, carrying its tint. */
    private void spread(byte[] lv, float[] tint, boolean colored) {
        // Seeds every cell above 2 and floods outward. A torch at 14 gives 12 to its neighbours
        // and 2 at six blocks; 15 reaches 7 blocks, inside the 8-block margin.
        int h = 0, t = 0;
        for (int i = 0; i < RN; i++) if (lv[i] > 2) queue[t++] = i;
        while (h < t) {
            // Decodes the region index back to x, y, z, the reverse of ri().
            int i = queue[h++], y = i % RH, xz = i / RH, x = xz / RW, z = xz % RW, nl = lv[i] - 2;
            for (int f = 0; f < 6; f++) {
                int nx = x + FACES[f][0], ny = y + FACES[f][1], nz = z + FACES[f][2];
                if (nx < 0 || nz < 0 || ny < 0 || nx >= RW || nz >= RW || ny >= RH) continue;
                int n = ri(nx, ny, nz);
                // Raises only darker, non-opaque neighbours; the tint travels with the light that
                // wins.
                if (lv[n] >= nl || opaque(rb[n])) continue;
                lv[n] = (byte) nl; tint[n * 3] = tint[i * 3]; tint[n * 3 + 1] = tint[i * 3 + 1]; tint[n * 3 + 2] = tint[i * 3 + 2];
                if (colored && ItemBlock.isStainedGlass(rb[n])) { float[] c = {tint[n * 3], tint[n * 3 + 1], tint[n * 3 + 2]}; ItemBlock.mulStainedColor(rb[n], c); System.arraycopy(c, 0, tint, n * 3, 3); }
                // Cells at level 2 or below would pass on 0, so they are not queued; the bound
                // stops at the queue's end.
                if (nl > 2 && t < queue.length) queue[t++] = n;
            }
        }
    }

    private FloatBuffer buffer(FloatList l) {
        // One shared direct buffer in native order, at least 65536 floats and grown for larger
        // lists; each upload and client-side draw refills it, so its contents last only until the
        // next call.
        if (fbuf == null || fbuf.capacity() < l.n) fbuf = ByteBuffer.allocateDirect(Math.max(l.n, 65536) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fbuf.clear(); fbuf.put(l.a, 0, l.n); fbuf.position(0); return fbuf;
    }

    private int upload(int vbo, FloatList l) {
        // Creates the buffer on first use and replaces its data; the binding is reset to 0 so
        // later client-side draws read from memory.
        if (l.n == 0) return vbo;
        if (vbo == 0) { int[] id = new int[1]; GLES20.glGenBuffers(1, id, 0); vbo = id[0]; }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, l.n * 4, buffer(l), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return vbo;
    }

    /**
     * Float counts of the seven world attributes in binding order: position, UV, colour, sky/torch
     * light, material, normal, and (s, t, oa, ob). They sum to 18 floats, a 72-byte stride.
     */
    private static final int[] ATTR = {3, 2, 3, 2, 1, 3, 4};
    /** Points the world attributes at the bound buffer (b null) or at client memory. */
    private void attribs(FloatBuffer b) {
        // off counts floats: with a bound buffer it becomes a byte offset, otherwise the shared
        // FloatBuffer is positioned there.
        for (int i = 0, off = 0; i < ATTR.length; off += ATTR[i], i++) {
            GLES20.glEnableVertexAttribArray(i);
            if (b == null) GLES20.glVertexAttribPointer(i, ATTR[i], GLES20.GL_FLOAT, false, 72, off * 4);
            else { b.position(off); GLES20.glVertexAttribPointer(i, ATTR[i], GLES20.GL_FLOAT, false, 72, b); }
        }
    }

    private void drawVbo(int vbo, int count) {
        if (count <= 0) return;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo); attribs(null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Draws everything queued in dyn from client memory with the given mode, then empties it; no
     * array buffer may be bound.
     */
    private void flush(int mode) { if (dyn.n == 0) return; attribs(buffer(dyn)); GLES20.glDrawArrays(mode, 0, dyn.n / 18); dyn.n = 0; }

    /** A box around (cx, y0, cz) turned by rot; textured with id's tiles, or plain colour when id is 0. */
    private void box(float cx, float y0, float cz, float hw, float hd, float h, float rot, float r, float g, float b, int id) {
        // The box spans -hw..hw, 0..h and -hd..hd around its base centre before turning about y;
        // its light uses the same floor as chunk meshes, with sky at 1.
        float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot), light = 0.05f + brightness * 0.3f;
        for (int f = 0; f < 6; f++) {
            int[] F = FACES[f]; int tile = id > 0 ? ItemBlock.getTile(id, f) : 0; float sh = SHADE[f];
            for (float[] cn : CORNERS) {
                // Unit-cube corners from FACES are centred on 0 in x and z and scaled to the box
                // size.
                float lx = (F[3] + cn[0] * F[6] + cn[1] * F[9] - 0.5f) * 2 * hw, ly = (F[4] + cn[0] * F[7] + cn[1] * F[10]) * h, lz = (F[5] + cn[0] * F[8] + cn[1] * F[11] - 0.5f) * 2 * hd;
                // The normal turns with the box. id 0 gives material 3, which the shader draws
                // without sampling the atlas. The occluder fields are 0, so no occlusion applies.
                dyn.add(cx + lx * cs + lz * sn, y0 + ly, cz - lx * sn + lz * cs, (tile % 8 + cn[0]) / 8f, (tile / 8 + 1 - cn[1]) / 8f,
                        r * sh, g * sh, b * sh, 1, light, id > 0 ? 0 : 3, F[0] * cs + F[2] * sn, F[1], -F[0] * sn + F[2] * cs, cn[0], cn[1], 0, 0);
            }
        }
    }

    /**
     * A plain three-box figure 2 blocks tall, for remote players and the player's own body in
     * third person.
     */
    private void figure(float x, float y, float z, float rot) {
        box(x, y, z, 0.25f, 0.13f, 0.75f, rot, 0.22f, 0.22f, 0.66f, 0);
        box(x, y + 0.75f, z, 0.3f, 0.15f, 0.75f, rot, 0f, 0.66f, 0.66f, 0);
        box(x, y + 1.5f, z, 0.25f, 0.25f, 0.5f, rot, 0.78f, 0.56f, 0.42f, 0);
    }

    /**
     * Two near-black vertices with material 3, drawn untextured.
     */
    private void line(float x0, float y0, float z0, float x1, float y1, float z1) {
        dyn.add(x0, y0, z0, 0, 0, 0.05f, 0.05f, 0.05f, 1, 1, 3, 0, 1, 0, 0, 0, 0, 0); dyn.add(x1, y1, z1, 0, 0, 0.05f, 0.05f, 0.05f, 1, 1, 3, 0, 1, 0, 0, 0, 0, 0);
    }

    private void cubeLines(float x, float y, float z, float e) {
        // Corners are pushed out by e so the outline does not depth-fight with the block faces.
        float a = x - e, b = y - e, c = z - e, d = x + 1 + e, ex = y + 1 + e, f = z + 1 + e;
        float[][] p = {{a, b, c}, {d, b, c}, {d, b, f}, {a, b, f}, {a, ex, c}, {d, ex, c}, {d, ex, f}, {a, ex, f}};
        // Twelve edges as corner pairs: bottom ring, top ring, four verticals.
        int[] k = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};
        for (int i = 0; i < k.length; i += 2) line(p[k[i]][0], p[k[i]][1], p[k[i]][2], p[k[i + 1]][0], p[k[i + 1]][1], p[k[i + 1]][2]);
    }

    /**
     * A repeatable value in 0..1 for an integer pair, so clouds and rain stay in place from frame
     * to frame without stored state.
     */
    private static float hash(int a, int b) { int h = a * 374761393 + b * 668265263; h = (h ^ (h >>> 13)) * 1274126177; return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f; }

    private void render() {
        int dim = worldMgr.currentDimension, rd = renderDistance;
        // Overworld daylight is 1 at worldTime 0.22 and 0 at 0.72 before the remap to 0.12..1; the
        // Nether and End use fixed sky colours and light.
        float day = (float) (0.5 + 0.5 * Math.cos((worldTime - 0.22f) * Math.PI * 2)), sr, sg, sb;
        if (dim == WorldManager.DIM_NETHER) { sr = 0.32f; sg = 0.06f; sb = 0.04f; day = 0.35f; }
        else if (dim == WorldManager.DIM_END) { sr = 0.07f; sg = 0.04f; sb = 0.11f; day = 0.3f; }
        else { day = Math.max(0.12f, Math.min(1f, day * 1.3f - 0.1f)); sr = 0.02f + 0.51f * day; sg = 0.03f + 0.71f * day; sb = 0.08f + 0.92f * day; }
        // Rain dims sky, fog and daylight in every dimension.
        if (weatherRain) { sr *= 0.6f; sg *= 0.6f; sb *= 0.65f; day *= 0.75f; }
        GLES20.glClearColor(sr, sg, sb, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The sky colour is cleared even with no world, so a blank frame still shows sky.
        if (worldMgr.currentMeta == null) return;

        // Streaming: request every chunk in range, mesh the nearest dirty ones, free what left the world or lies beyond range + 1.
        int pcx = Math.floorDiv(fl(px), WorldManager.CHUNK_W), pcz = Math.floorDiv(fl(pz), WorldManager.CHUNK_W);
        // Every chunk in the square of radius rd is requested each frame; loading is up to
        // WorldManager.
        for (int dx = -rd; dx <= rd; dx++) for (int dz = -rd; dz <= rd; dz++) worldMgr.requestChunkAsync(pcx + dx, pcz + dz);
        List<WorldManager.Chunk> dirty = new ArrayList<>(), visible = new ArrayList<>();
        for (WorldManager.Chunk c : worldMgr.chunks.values()) {
            if (Math.abs(c.cx - pcx) > rd || Math.abs(c.cz - pcz) > rd) continue;
            visible.add(c); if (c.dirtyMesh) dirty.add(c);
        }
        // Nearest dirty chunks first by Manhattan distance, at most 3 per frame, so a large load
        // spreads over frames.
        dirty.sort((a, b) -> Integer.compare(Math.abs(a.cx - pcx) + Math.abs(a.cz - pcz), Math.abs(b.cx - pcx) + Math.abs(b.cz - pcz)));
        for (int i = 0; i < Math.min(3, dirty.size()); i++) buildMesh(dirty.get(i));
        for (java.util.Iterator<WorldManager.Chunk> it = meshed.iterator(); it.hasNext(); ) {
            WorldManager.Chunk c = it.next();
            // Buffers are kept one chunk past render distance so crossing a border back and forth
            // does not rebuild meshes; a chunk replaced in the map under its key has its old
            // buffers freed.
            if (Math.abs(c.cx - pcx) <= rd + 1 && Math.abs(c.cz - pcz) <= rd + 1 && worldMgr.chunks.get(WorldManager.chunkKey(c.cx, c.cz)) == c) continue;
            // GL ignores buffer id 0, so chunks with some empty lists delete cleanly.
            GLES20.glDeleteBuffers(3, new int[]{c.vboOpaque, c.vboTrans, c.vboWater}, 0); it.remove();
            // dirtyMesh is set so the chunk is meshed again if it returns to range.
            c.vboOpaque = c.vboTrans = c.vboWater = c.opaqueCount = c.transCount = c.waterCount = 0; c.dirtyMesh = true;
        }

        // Camera: first person, behind the player, or in front looking back.
        float cyaw = inGame ? yaw : yaw + panoYaw, cpitch = inGame ? pitch : -0.2f;
        // Outside a game the camera turns with panoYaw and looks slightly down at pitch -0.2.
        float[] f = look(cyaw, cpitch);
        // The panorama camera sits at y 46 whatever the player's y.
        boolean pano = "_pano".equals(worldMgr.currentMeta.id) && !inGame;
        float bob = viewBobbing && inGame && onGround ? (float) Math.sin(bobPhase) : 0;
        // View bob moves the eye along the camera's right vector by up to 0.04 and up by up to
        // 0.06, following bobPhase.
        float ex = px + (float) Math.cos(cyaw) * bob * 0.04f, ey = pano ? 46f : py + eyeH() + Math.abs(bob) * 0.06f, ez = pz - (float) Math.sin(cyaw) * bob * 0.04f;
        // Third person puts the camera 4 blocks behind along the view, or 4 in front looking back.
        int cam = inGame ? cameraMode % 3 : 0;
        float cx = ex, cy = ey, cz = ez, dx = f[0], dy = f[1], dz = f[2];
        if (cam == 1) { cx -= f[0] * 4; cy -= f[1] * 4; cz -= f[2] * 4; }
        else if (cam == 2) { cx += f[0] * 4; cy += f[1] * 4; cz += f[2] * 4; dx = -dx; dy = -dy; dz = -dz; }
        // fovDeg is the vertical field of view, the same angle aimDir uses.
        Matrix.perspectiveM(proj, 0, fovDeg, aspect, 0.08f, 500f);
        Matrix.setLookAtM(view, 0, cx, cy, cz, cx + dx, cy + dy, cz + dz, 0, 1, 0);
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0);

        GLES20.glUseProgram(worldProg);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(worldProg, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(worldProg, "uTex"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(worldProg, "uDay"), day);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(worldProg, "uTime"), time);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(worldProg, "uCam"), cx, cy, cz);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(worldProg, "uFog"), sr, sg, sb);
        // Fog starts at 55% and is full at 95% of the render distance in blocks, hiding where
        // chunks stop.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(worldProg, "uFogR"), rd * WorldManager.CHUNK_W * 0.55f, rd * WorldManager.CHUNK_W * 0.95f);
        float sa = (float) ((worldTime - 0.22f) * Math.PI * 2);
        // Sun direction for reflections: at worldTime 0.22 it is (0, 0.97, 0.243), straight up
        // with a fixed slight tilt in z, about unit length.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(worldProg, "uSun"), (float) Math.sin(sa) * 0.97f, (float) Math.cos(sa) * 0.97f, 0.243f);
        // Flags read in the shaders. x turns on water waves, view-dependent water alpha and light
        // tinting. y adds a bounce term and a tone curve. z adds sky and sun reflection on
        // material 2.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(worldProg, "uFx"), ultraGraphics ? 1 : 0, ptgiEnabled ? 1 : 0, blockReflections ? 1 : 0);
        // Occlusion grid per face: fewer than 2 samples give 1, 2 to 4 give 2, 5 to 15 give 4, 16
        // and up give 8; larger grids shade toward corners more smoothly.
        int os = occlusionSamples; GLES20.glUniform1f(GLES20.glGetUniformLocation(worldProg, "uAO"), os >= 16 ? 8 : os >= 5 ? 4 : os >= 2 ? 2 : 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlasTex);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDisable(GLES20.GL_BLEND);
        // Opaque chunks first, with depth writes and no blending, so later blended passes are
        // depth-tested against them.
        for (WorldManager.Chunk c : visible) drawVbo(c.vboOpaque, c.opaqueCount);

        // Entities: mobs, dropped items, lit TNT, remote players and the player's own body.
        for (MobEntity m : mobs) {
            float[] col = m.getBodyColor(); float h = m.getHeight(), w = mobHalfW(m);
            // Mobs are plain boxes bobbing up to 0.06 with their walk phase; the half-depth is 2.5
            // for the dragon, 0.3 for tall mobs and 1.4 times the width for short ones.
            box(m.x, m.y + (float) Math.abs(Math.sin(m.walkPhase)) * 0.06f, m.z, w, m.type == MobEntity.TYPE_ENDER_DRAGON ? 2.5f : h > 1.5f ? 0.3f : w * 1.4f, h, m.yaw, col[0], col[1], col[2], 0);
        }
        // Drops float and spin as small boxes with their item's tiles.
        for (Drop d : drops) box(d.x, d.y + 0.1f + (float) Math.sin(time * 3 + d.x) * 0.05f, d.z, 0.125f, 0.125f, 0.25f, time * 2 + d.z, 1, 1, 1, d.id);
        // A slightly larger white box covers lit TNT every other quarter second, making it blink.
        for (float[] t : litTnt) if ((int) (t[3] * 4) % 2 == 0) box(t[0] + 0.5f, t[1] - 0.01f, t[2] + 0.5f, 0.51f, 0.51f, 1.02f, 0, 1, 1, 1, 0);
        long now = System.currentTimeMillis();
        // Remote players silent for 5 s are not drawn; figures face yaw plus pi, as the player's
        // own body does.
        for (MultiplayerClient.RemotePlayer p : mpClient.remotePlayers.values()) if (now - p.lastSeenMs < 5000) figure(p.x, p.y, p.z, p.yaw + (float) Math.PI);
        if (cam != 0) figure(px, py, pz, yaw + (float) Math.PI);
        flush(GLES20.GL_TRIANGLES);

        // Clouds and rain or snow.
        if (fancyClouds && dim == WorldManager.DIM_OVERWORLD) {
            // Clouds lie on a 12-block grid at y 72, drifting 1.2 blocks per second toward -x. A
            // cell has a cloud when its hash is under 0.3, out to rd + 4 cells from the player.
            float drift = time * 1.2f; int ci = fl((px + drift) / 12f), cj = fl(pz / 12f), cr = rd + 4;
            for (int i = ci - cr; i <= ci + cr; i++) for (int j = cj - cr; j <= cj + cr; j++)
                if (hash(i, j) < 0.3f) box(i * 12f + 6 - drift, 72f, j * 12f + 6, 6f, 6f, 2.5f, 0, 0.95f, 0.95f, 0.97f, 0);
            flush(GLES20.GL_TRIANGLES);
        }
        GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (WorldManager.Chunk c : visible) drawVbo(c.vboTrans, c.transCount);
        // Water writes no depth, so overlapping water surfaces do not hide each other; glass drawn
        // before it still writes depth.
        GLES20.glDepthMask(false);
        for (WorldManager.Chunk c : visible) drawVbo(c.vboWater, c.waterCount);
        GLES20.glDepthMask(true);
        // 300 particles in a 24-block square around the player, placed by hash.
        if (weatherRain && dim == WorldManager.DIM_OVERWORLD) {
            boolean snow = worldMgr.getBiomeAt(fl(px), fl(pz)) == WorldManager.BIOME_TAIGA;
            for (int k = 0; k < 300; k++) {
                // Snow in taiga falls at 2 blocks per second, rain at 14.
                float rx = px + (hash(k, 1) - 0.5f) * 24, rz = pz + (hash(k, 2) - 0.5f) * 24, fall = snow ? 2f : 14f;
                // Height wraps every 24 blocks, so each particle loops from 14 above the player to
                // 10 below.
                float ry = py + 14 - ((time * fall + hash(k, 3) * 24) % 24);
                if (snow) box(rx, ry, rz, 0.05f, 0.05f, 0.1f, 0, 1, 1, 1, 0); else box(rx, ry, rz, 0.015f, 0.015f, 0.6f, 0, 0.55f, 0.65f, 0.95f, 0);
            }
            flush(GLES20.GL_TRIANGLES);
        }
        if (inGame && hasTarget) {
            cubeLines(hit[0], hit[1], hit[2], 0.005f); flush(GLES20.GL_LINES);
            if (mineProgress > 0 && survivalMode) {
                // Crack marker: a dark cube at the block centre growing to full block size as
                // progress reaches the duration; depth test is off so it shows from inside the
                // block.
                float dur = ItemBlock.getMiningDuration(worldMgr.getBlock(hit[0], hit[1], hit[2]), hotbar[hotbarIdx].id), p = Math.min(1, mineProgress / dur) * 0.5f;
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                box(hit[0] + 0.5f, hit[1] + 0.5f - p, hit[2] + 0.5f, p, p, p * 2, 0, 0.1f, 0.1f, 0.1f, 0); flush(GLES20.GL_TRIANGLES);
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        // The held item, drawn over the world in first person.
        int held = hotbar[hotbarIdx].id;
        if (inGame && cam == 0 && held > 0) {
            // Clearing depth lets the held item draw over walls it would otherwise poke into.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            float sy = (float) Math.sin(cyaw), cyw = (float) Math.cos(cyaw), sway = bob * 0.03f;
            // Held item 0.7 ahead, 0.38 right and down, turned 0.6 rad, swaying with the view bob.
            box(ex + f[0] * 0.7f + cyw * (0.38f + sway), ey + f[1] * 0.7f - 0.38f + Math.abs(sway), ez + f[2] * 0.7f - sy * (0.38f + sway), 0.11f, 0.11f, 0.22f, cyaw + 0.6f, 1, 1, 1, held);
            flush(GLES20.GL_TRIANGLES);
        }
        // Attributes 3 to 6 are disabled before the HUD pass, whose program uses only 0 to 2.
        for (int i = 3; i < ATTR.length; i++) GLES20.glDisableVertexAttribArray(i);
        if (inGame) drawHud();
    }

    /**
     * Tile -1 gives UVs of -1, which HUD_FS draws as plain colour.
     */
    private void rect(float x0, float y0, float x1, float y1, float r, float g, float b, float a) { tile(x0, y0, x1, y1, -1, r, g, b, a); }

    private void tile(float x0, float y0, float x1, float y1, int t, float r, float g, float b, float a) {
        // Same atlas cells as the chunk meshes; v1 is the bottom edge because atlas rows count
        // downward.
        float u0 = t < 0 ? -1 : (t % 8) / 8f, v0 = t < 0 ? -1 : (t / 8) / 8f, u1 = t < 0 ? -1 : u0 + 0.125f, v1 = t < 0 ? -1 : v0 + 0.125f;
        hud.hud(x0, y0, u0, v1, r, g, b, a); hud.hud(x1, y0, u1, v1, r, g, b, a); hud.hud(x1, y1, u1, v0, r, g, b, a);
        hud.hud(x0, y0, u0, v1, r, g, b, a); hud.hud(x1, y1, u1, v0, r, g, b, a); hud.hud(x0, y1, u0, v0, r, g, b, a);
    }

    private void drawHud() {
        float as = aspect;
        // Hotbar: nine slots and the inventory cell.
        float hbH = getHotbarH(as), hbW = getHotbarTotW(as), slW = hbW / 10f, x0 = -hbW / 2, y0 = -0.97f;
        // Ten cells: 0 to 8 show hotbar items and cell 9 is the inventory cell drawn as three
        // dots.
        for (int i = 0; i < 10; i++) {
            float a = x0 + i * slW, e = slW * 0.06f;
            // The selected cell gets a white border; its margin is multiplied by aspect in y so it
            // looks equally thick on both axes.
            if (i == hotbarIdx) rect(a - e, y0 - e * as, a + slW + e, y0 + hbH + e * as, 1, 1, 1, 0.95f);
            rect(a + e, y0 + e * as, a + slW - e, y0 + hbH - e * as, 0.2f, 0.2f, 0.2f, 0.7f);
            if (i == 9) { for (int k = 0; k < 3; k++) rect(a + slW * (0.22f + k * 0.22f), y0 + hbH * 0.45f, a + slW * (0.34f + k * 0.22f), y0 + hbH * 0.57f, 1, 1, 1, 1); continue; }
            ItemBlock.Slot s = hotbar[i];
            if (s.id <= 0 || s.count <= 0) continue;
            tile(a + slW * 0.18f, y0 + hbH * 0.18f, a + slW * 0.82f, y0 + hbH * 0.82f, ItemBlock.getTile(s.id, 4), 1, 1, 1, 1);
            int max = ItemBlock.getMaxDurability(s.id);
            // A durability bar appears only on worn tools, shrinking and turning from green to red
            // as p falls.
            if (ItemBlock.isTool(s.id) && max > 0 && s.durability < max) { float p = (float) s.durability / max; rect(a + slW * 0.15f, y0 + hbH * 0.1f, a + slW * (0.15f + 0.7f * p), y0 + hbH * 0.16f, 1 - p, p, 0.1f, 1); }
        }
        // Health and hunger above the hotbar in survival.
        if (survivalMode) for (int i = 0; i < 10; i++) {
            // Ten health icons from the left over half the bar width and ten hunger icons from the
            // right, 2 points each.
            float w = hbW / 2 / 10f, hy = y0 + hbH + 0.02f, hh = w * as * 0.8f;
            // An icon is full at health 2i + 2 or more, half at exactly 2i + 1, else dark; health
            // 7 shows three full icons and one half.
            float hx = x0 + i * w, hr = health >= i * 2 + 2 ? 0.9f : health == i * 2 + 1 ? 0.95f : 0.25f;
            rect(hx + w * 0.1f, hy, hx + w * 0.9f, hy + hh, hr, health == i * 2 + 1 ? 0.5f : 0.08f, health == i * 2 + 1 ? 0.5f : 0.08f, 1);
            // Hunger icons count from the right and light at 2i + 1 or more, so hunger 7 lights
            // four.
            float gx = x0 + hbW - (i + 1) * w; boolean full = hunger >= i * 2 + 1;
            rect(gx + w * 0.1f, hy, gx + w * 0.9f, hy + hh, full ? 0.65f : 0.25f, full ? 0.4f : 0.2f, full ? 0.15f : 0.15f, 1);
        }
        if (!hideTouchControls) {
            // Sizes in y units are divided by aspect for x, so pad cells are square on screen.
            float s = getDpadH(as), sw = s / as, cx = getDpadCx(as), cy = getDpadCy(as);
            float[][] arrows = {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};
            // Four arrows one cell from the centre; the centre cell turns green while sneaking.
            for (float[] d : arrows) rect(cx + d[0] * sw - sw * 0.45f, cy + d[1] * s - s * 0.45f, cx + d[0] * sw + sw * 0.45f, cy + d[1] * s + s * 0.45f, 0.8f, 0.8f, 0.8f, 0.45f);
            rect(cx - sw * 0.3f, cy - s * 0.3f, cx + sw * 0.3f, cy + s * 0.3f, sneaking ? 0.3f : 0.8f, sneaking ? 0.8f : 0.8f, sneaking ? 0.3f : 0.8f, 0.45f);
            float j = getJumpH(as), jx = getJumpCx(as);
            // The jump button sits level with the d-pad centre and turns blue while flying.
            rect(jx - j / as * 0.5f, cy - j * 0.5f, jx + j / as * 0.5f, cy + j * 0.5f, flying ? 0.5f : 0.8f, 0.8f, flying ? 1f : 0.8f, 0.45f);
            rect(jx - j / as * 0.15f, cy - j * 0.05f, jx + j / as * 0.15f, cy + j * 0.25f, 1, 1, 1, 0.8f);
        }
        // Top-right buttons where MainActivity hit-tests them: camera, command, pause (right to left).
        float bw = 0.17f / as, by0 = 0.78f, by1 = 0.95f;
        // Button centres step left from the right edge, spaced about one width plus a small gap.
        float[] centres = {0.94f - bw / 2, 0.93f - 1.5f * bw - 0.0225f, 0.93f - 2.5f * bw - 0.045f};
        for (int i = 0; i < 3; i++) {
            float c = centres[i]; rect(c - bw / 2, by0, c + bw / 2, by1, 0.15f, 0.15f, 0.15f, 0.6f);
            if (i == 0) { rect(c - bw * 0.25f, by0 + 0.04f, c - bw * 0.08f, by1 - 0.04f, 1, 1, 1, 1); rect(c + bw * 0.08f, by0 + 0.04f, c + bw * 0.25f, by1 - 0.04f, 1, 1, 1, 1); }
            else if (i == 1) { rect(c - bw * 0.3f, by1 - 0.07f, c + bw * 0.3f, by1 - 0.04f, 1, 1, 1, 1); rect(c - bw * 0.07f, by0 + 0.04f, c + bw * 0.07f, by1 - 0.07f, 1, 1, 1, 1); }
            else { rect(c - bw * 0.3f, by0 + 0.05f, c + bw * 0.3f, by1 - 0.05f, 1, 1, 1, 1); rect(c - bw * 0.12f, by0 + 0.08f, c + bw * 0.12f, by1 - 0.08f, 0.15f, 0.15f, 0.15f, 1); }
        }
        // Crosshair in first person or with split controls; x sizes divided by aspect keep both
        // arms the same length.
        if (splitControls || cameraMode % 3 == 0) { rect(-0.03f / as, -0.004f, 0.03f / as, 0.004f, 1, 1, 1, 0.9f); rect(-0.004f / as, -0.03f, 0.004f / as, 0.03f, 1, 1, 1, 0.9f); }
        // A red flash fades with hurtT, capped at 0.35 alpha.
        if (hurtT > 0) rect(-1, -1, 1, 1, 0.8f, 0, 0, Math.min(0.35f, hurtT));
        GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(hudProg);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(hudProg, "uTex"), 0);
        // All HUD rects go out in one draw from client memory: 8 floats per vertex, a 32-byte
        // stride.
        FloatBuffer b = buffer(hud); int[] sz = {2, 2, 4};
        for (int i = 0, off = 0; i < 3; off += sz[i], i++) { GLES20.glEnableVertexAttribArray(i); b.position(off); GLES20.glVertexAttribPointer(i, sz[i], GLES20.GL_FLOAT, false, 32, b); }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, hud.n / 8); hud.n = 0;
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    // ── Shaders ────────────────────────────────────────────────────────────
    private static final String WORLD_VS =
            "uniform mat4 uMVP; uniform vec3 uCam; uniform float uTime; uniform mediump vec3 uFx;\n" +
            "attribute vec3 aPos; attribute vec2 aUV; attribute vec3 aCol; attribute vec2 aLight; attribute float aMat; attribute vec3 aNrm; attribute vec4 aOcc;\n" +
            "varying vec2 vUV; varying vec3 vCol; varying vec2 vLight; varying float vMat; varying vec3 vNrm; varying vec3 vView; varying vec4 vOcc;\n" +
            "void main() { vec3 p = aPos;\n" +
            "  if (aMat > 0.5 && aMat < 1.5 && uFx.x > 0.5 && aNrm.y > 0.5) p.y += sin(uTime * 2.0 + p.x * 1.7 + p.z * 1.3) * 0.05 - 0.08;\n" +
            "  vUV = aUV; vCol = aCol; vLight = aLight; vMat = aMat; vNrm = aNrm; vView = p - uCam; vOcc = aOcc; gl_Position = uMVP * vec4(p, 1.0); }\n";
    // Occlusion per pixel: the centre of the point's cell in the uAO x uAO grid; each occupied neighbour (flag bits in vOcc.zw) darkens within half a block of it.
    private static final String WORLD_FS =
            "precision mediump float;\n" +
            "uniform sampler2D uTex; uniform float uDay; uniform vec3 uFog; uniform vec2 uFogR; uniform vec3 uSun; uniform vec3 uFx; uniform float uAO;\n" +
            "varying vec2 vUV; varying vec3 vCol; varying vec2 vLight; varying float vMat; varying vec3 vNrm; varying vec3 vView; varying vec4 vOcc;\n" +
            "void main() { vec4 t = vMat > 2.5 ? vec4(1.0) : texture2D(uTex, vUV); if (t.a < 0.1) discard;\n" +
            "  vec2 q = (min(floor(vOcc.xy * uAO), uAO - 1.0) + 0.5) / uAO; vec4 p = vec4(1.0, 2.0, 4.0, 8.0);\n" +
            "  vec4 d1 = vec4(max(q.x, q.y), q.x, max(q.x, 1.0 - q.y), q.y), d2 = vec4(1.0 - q.y, max(1.0 - q.x, q.y), 1.0 - q.x, max(1.0 - q.x, 1.0 - q.y));\n" +
            "  float o = dot(mod(floor((vOcc.z + 0.5) / p), 2.0) * vec4(0.5, 1.0, 0.5, 1.0), max(1.0 - d1 * 2.0, 0.0)) + dot(mod(floor((vOcc.w + 0.5) / p), 2.0) * vec4(1.0, 0.5, 1.0, 0.5), max(1.0 - d2 * 2.0, 0.0));\n" +
            "  float sky = vLight.x * uDay; vec3 l = max(vec3(sky), vLight.y * vec3(1.0, 0.82, 0.6));\n" +
            "  if (uFx.x > 0.5) l *= mix(vec3(0.8, 0.88, 1.08), vec3(1.1, 1.0, 0.86), sky);\n" +
            "  if (uFx.y > 0.5) l += 0.15 * (1.0 - l) * t.rgb;\n" +
            "  vec3 c = t.rgb * vCol * l * (1.0 - 0.45 * min(1.0, o)); float a = t.a; vec3 v = normalize(vView);\n" +
            "  if (vMat > 0.5 && vMat < 1.5 && uFx.x > 0.5) a = mix(0.55, 0.95, pow(1.0 - abs(v.y), 3.0));\n" +
            "  if (vMat > 1.5 && vMat < 2.5 && uFx.z > 0.5) { vec3 r = reflect(v, vNrm); c = mix(c, uFog * uDay, 0.3) + pow(max(dot(r, uSun), 0.0), 24.0) * 0.6 * uDay; }\n" +
            "  if (uFx.y > 0.5) c = clamp((c * (2.51 * c + 0.03)) / (c * (2.43 * c + 0.59) + 0.14), 0.0, 1.0);\n" +
            "  float f = clamp((length(vView) - uFogR.x) / (uFogR.y - uFogR.x), 0.0, 1.0);\n" +
            "  gl_FragColor = vec4(mix(c, uFog, f), a); }\n";
    /**
     * HUD positions are already in NDC, so no matrix is applied.
     */
    private static final String HUD_VS =
            "attribute vec2 aPos; attribute vec2 aUV; attribute vec4 aCol; varying vec2 vUV; varying vec4 vCol;\n" +
            "void main() { vUV = aUV; vCol = aCol; gl_Position = vec4(aPos, 0.0, 1.0); }\n";
    private static final String HUD_FS =
            "precision mediump float; uniform sampler2D uTex; varying vec2 vUV; varying vec4 vCol;\n" +
            "void main() { gl_FragColor = vUV.x < 0.0 ? vCol : texture2D(uTex, vUV) * vCol; }\n";
}
