/*
 * Checks the world simulation end to end through real frames: chunk streaming, meshing and
 * lighting, and player movement and collision. It also covers mining, placing and item use, damage
 * sources, dimension changes, where HUD controls sit relative to touches, and which events play
 * sounds. `top` reads vertex data from the renderer's last built mesh. The `touch` helpers map
 * normalized device coordinates to view pixels, so tests can hit controls by the renderer's own
 * layout getters.
 */
package com.allevan.yourcraft;

import static org.junit.Assert.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WorldTest extends GameTest {
    @Test public void enteringStreamsTerrainAroundThePlayer() throws Exception {
        enter(); frames(30);
        float y = r.py, t = r.worldTime; frames(30);
        // Standing still keeps y steady while time advances.
        assertEquals(y, r.py, 0.01); assertTrue(r.worldTime > t);
        String status = ((TextView) field("statusText")).getText().toString();
        // The status line starts with the x coordinate 8.5 and ends with the dimension name.
        assertTrue(status, status.startsWith("XYZ: 8.5 / ") && status.endsWith("主世界"));
        r.px += 80; settle();
        // Moving 80 blocks along x loads the chunk keyed (8, 0).
        assertTrue(wm.chunks.containsKey(WorldManager.chunkKey(8, 0)));
        // Chunk key 0L, the same key as `chunkKey(0, 0)`, now out of range, has zero opaque faces
        // and a pending mesh rebuild.
        WorldManager.Chunk c = wm.chunks.get(0L); assertEquals(0, c.opaqueCount); assertTrue(c.dirtyMesh);
        // Returning rebuilds that chunk's mesh.
        r.px -= 80; settle(); assertTrue(c.opaqueCount > 0);
    }

    /**
     * One frame lets the dirty chunk rebuild before the count is read.
     */
    int opaque() { frames(1); return wm.chunks.get(WorldManager.chunkKey(0, 0)).opaqueCount; }

    @Test public void meshesHideSharedFacesAndFlagOccluders() throws Exception {
        enter(); arena(true); r.occlusionSamples = 1; wm.chunks.get(0L).dirtyMesh = true;
        int base = opaque();
        // A lone stone block adds 6 faces × 6 vertices = 36.
        wm.setBlock(8, 46, 4, ItemBlock.BLK_STONE); assertEquals(base + 36, opaque());
        // Glass beside the stone hides none of its faces and adds no opaque faces.
        wm.setBlock(9, 46, 4, ItemBlock.BLK_GLASS); assertEquals(base + 36, opaque());
        // Two touching stones give 12 faces, minus the 2 shared ones, leaving 10 × 6 = 60.
        wm.setBlock(9, 46, 4, ItemBlock.BLK_STONE); assertEquals(base + 60, opaque());
        // Raising the occlusion sampling does not change the face count.
        r.occlusionSamples = 16; wm.chunks.get(0L).dirtyMesh = true; assertEquals(base + 60, opaque());
        wm.setBlock(8, 41, 7, ItemBlock.BLK_STONE); r.buildMesh(wm.chunks.get(0L)); float[] v = top(8, 40, 8); assertEquals(0, v[16], 0); assertEquals(1, v[17], 0);
    }

    /** The vertex data of the top face of block (x, y, z), as the last mesh built holds it. */
    float[] top(int x, int y, int z) {
        // Faces are stored as 6 vertices of 18 floats each, so each face starts every 108 floats.
        float[] a = r.op.a;
        // Matches a face whose first vertex sits at (x, y + 1, z + 1) and whose float 12 is 1,
        // then returns that vertex's 18 floats.
        for (int i = 0; i < r.op.n; i += 18 * 6) if (a[i] == x && a[i + 1] == y + 1 && a[i + 2] == z + 1 && a[i + 12] == 1) return java.util.Arrays.copyOfRange(a, i, i + 18);
        throw new AssertionError("no face");
    }

    @Test public void lightSpreadsFromSkyAndTorchesThroughTintingGlass() throws Exception {
        enter(); arena(true); r.occlusionSamples = 1; WorldManager.Chunk c = wm.chunks.get(0L);
        // Under open sky, float 8 of the top face is 1.
        r.buildMesh(c); assertEquals(1f, top(8, 40, 8)[8], 0);
        for (int x = 4; x <= 12; x++) for (int z = 4; z <= 12; z++) wm.setBlock(x, 45, z, ItemBlock.BLK_STONE);
        // A 9 × 9 stone roof at y 45 drops float 8 to 5/15. With no torch, float 9 stays at 0.05
        // plus 0.3 times the brightness.
        r.buildMesh(c); assertEquals(5 / 15f, top(8, 40, 8)[8], 1e-4); assertEquals(0.05f + r.brightness * 0.3f, top(8, 40, 8)[9], 1e-4);
        // A torch two blocks away raises float 9 to 10/15.
        wm.setBlock(8, 41, 6, ItemBlock.BLK_TORCH); r.buildMesh(c); assertEquals(10 / 15f, top(8, 40, 8)[9], 1e-4);
        wm.setBlock(8, 45, 8, ItemBlock.BLK_GLASS_RED); r.buildMesh(c); float[] v = top(8, 40, 8);
        // A red glass roof cell lets float 8 back up to 1, and makes float 5 more than twice float
        // 6.
        assertEquals(1f, v[8], 0); assertTrue(v[5] > 2 * v[6]);
        // With coloured occlusion off, floats 5 and 6 match.
        r.coloredOcclusion = false; r.buildMesh(c); v = top(8, 40, 8); assertEquals(v[5], v[6], 1e-4);
    }

    @Test public void movesJumpsCollidesAndStepsUp() throws Exception {
        enter(); arena(true);
        key(KeyEvent.KEYCODE_W); frames(30); keyUp(KeyEvent.KEYCODE_W);
        // W walks toward −z and leaves x unchanged.
        float walk = 8.5f - r.pz; assertTrue(walk > 1.5f); assertEquals(8.5f, r.px, 0.01);
        r.pz = 8.5f; r.moveX = r.moveY = 1; frames(30); r.moveX = r.moveY = 0;
        // Diagonal input covers the same distance as straight input, so movement is normalized.
        assertEquals(walk, Math.hypot(r.px - 8.5f, r.pz - 8.5f), 0.05);
        GLSurfaceView gv = field("glView"); float as = (float) gv.getWidth() / gv.getHeight(), fy = r.getDpadCy(as) + r.getDpadH(as);
        // A tap followed at once by a press on the top of the D-pad counts as a double tap and
        // starts sprinting.
        r.px = r.pz = 8.5f; touch(r.getDpadCx(as), fy); touch(MotionEvent.ACTION_DOWN, r.getDpadCx(as), fy); assertTrue(r.sprinting);
        // After a 400 ms gap, a press is no longer a double tap.
        touch(MotionEvent.ACTION_UP, r.getDpadCx(as), fy); Thread.sleep(400); touch(MotionEvent.ACTION_DOWN, r.getDpadCx(as), fy); frames(30); touch(MotionEvent.ACTION_UP, r.getDpadCx(as), fy);
        // So that press walks the plain distance again.
        assertEquals(walk, 8.5f - r.pz, 0.05); r.pz = 8.5f;
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_UP); frames(10); keyUp(KeyEvent.KEYCODE_DPAD_RIGHT); keyUp(KeyEvent.KEYCODE_DPAD_UP);
        // The right arrow turns yaw negative and the up arrow raises pitch.
        assertTrue(r.yaw < -0.2f && r.pitch > 0.2f); r.yaw = 0; r.pitch = 0;
        r.pz = 8.5f; r.autoJump = false;
        for (int x = 6; x < 11; x++) for (int z = 1; z < 5; z++) wm.setBlock(x, 41, z, ItemBlock.BLK_STONE);
        key(KeyEvent.KEYCODE_W); frames(120);
        // The step face is at z 5, and the player stops at 5 + 0.3 = 5.3 without climbing.
        assertEquals(5.3f, r.pz, 0.01); assertEquals(41f, r.py, 0.01);
        r.autoJump = true; frames(20); keyUp(KeyEvent.KEYCODE_W);
        // Auto-jump lifts the player one block onto the step.
        assertEquals(42f, r.py, 0.01); assertTrue(r.pz < 5f);
        key(KeyEvent.KEYCODE_SPACE); frames(10); keyUp(KeyEvent.KEYCODE_SPACE);
        // A jump clears 42.8 and lands back on 42 within 60 frames.
        assertTrue(r.py > 42.8f); frames(60); assertEquals(42f, r.py, 0.01);
        float z0 = r.pz; r.sneaking = true; r.moveY = 1; frames(20); float sneak = z0 - r.pz;
        // Sneaking for 20 frames covers only 0.2 to 0.6 blocks.
        assertTrue(sneak > 0.2f && sneak < 0.6f); r.sneaking = false; r.moveY = 0;
        // Flying does nothing in survival mode.
        r.flying = true; r.jumpHeld = true; frames(20); assertEquals(42f, r.py, 0.01);
        r.survivalMode = false; r.flying = true; frames(20); r.jumpHeld = false; float up = r.py; frames(20);
        // In creative, holding jump rises while flying, and releasing it hovers at a fixed height.
        assertTrue(up > 43.5f); assertEquals(up, r.py, 0.01);
    }

    @Test public void miningTakesTheToolsTimeAndDropsTheBlock() throws Exception {
        enter(); arena(true);
        wm.setBlock(8, 42, 6, ItemBlock.BLK_STONE); key(KeyEvent.KEYCODE_J); frames(120);
        // Bare-hand stone still stands after 120 frames.
        assertEquals(ItemBlock.BLK_STONE, wm.getBlock(8, 42, 6));
        frames(40); keyUp(KeyEvent.KEYCODE_J);
        // It breaks within 160 frames and drops cobblestone.
        assertEquals(0, wm.getBlock(8, 42, 6)); assertEquals(ItemBlock.BLK_COBBLESTONE, r.drops.get(0).id);
        // A drop a block away is not collected.
        frames(60); assertEquals(0, r.countItem(4));
        // Stepping next to the drop adds one item 4 and empties `drops`.
        r.pz = 6.8f; frames(30); assertEquals(1, r.countItem(4)); assertTrue(r.drops.isEmpty());
        r.pz = 8.5f; r.hotbar[0] = new ItemBlock.Slot(ItemBlock.ITEM_DIAMOND_PICK, 1);
        wm.setBlock(8, 42, 6, ItemBlock.BLK_STONE); key(KeyEvent.KEYCODE_J); frames(40); keyUp(KeyEvent.KEYCODE_J);
        // A diamond pick breaks stone within 40 frames and loses one point of durability, ending
        // at 1560.
        assertEquals(0, wm.getBlock(8, 42, 6)); assertEquals(1560, r.hotbar[0].durability);
        r.giveItem(ItemBlock.ITEM_DIAMOND_SWORD, 2); assertEquals(ItemBlock.ITEM_DIAMOND_SWORD, r.hotbar[2].id);
        wm.setBlock(8, 42, 6, ItemBlock.BLK_BEDROCK); key(KeyEvent.KEYCODE_J); frames(30);
        // Bedrock survives 30 frames of mining.
        assertEquals(ItemBlock.BLK_BEDROCK, wm.getBlock(8, 42, 6));
        r.survivalMode = false; r.hotbar[0].durability = 1; wm.setBlock(8, 42, 6, ItemBlock.BLK_DIAMOND_ORE); r.drops.clear(); frames(2); keyUp(KeyEvent.KEYCODE_J);
        // In creative the block goes within 2 frames with no drop, and the pick at durability 1 is
        // used up.
        assertEquals(0, wm.getBlock(8, 42, 6)); assertEquals(0, r.hotbar[0].id); assertTrue(r.drops.isEmpty());
    }

    @Test public void placesUsesEatsAndWears() throws Exception {
        enter(); arena(true); r.hotbar[0] = new ItemBlock.Slot(ItemBlock.BLK_DIRT, 5);
        wm.setBlock(8, 42, 6, ItemBlock.BLK_STONE); key(KeyEvent.KEYCODE_F); frames(1);
        // Using the item against the stone at z 6 places dirt on its face at z 7 and uses up one
        // block.
        assertEquals(ItemBlock.BLK_DIRT, wm.getBlock(8, 42, 7)); assertEquals(4, r.hotbar[0].count);
        r.pitch = -1.48f; key(KeyEvent.KEYCODE_F); frames(1);
        // Looking almost straight down targets the player's own cell, so nothing is placed and the
        // count stays at 4.
        assertEquals(0, wm.getBlock(8, 41, 8)); assertEquals(4, r.hotbar[0].count);
        r.pitch = 0; View menu = field("menuContainer");
        String[] screens = {"工作台", "熔炉", "箱子 (27格)"};
        for (int i = 0; i < 3; i++) {
            // The crafting table, furnace and chest ids are consecutive. Using each one opens its
            // own screen.
            wm.setBlock(8, 42, 7, (byte) (ItemBlock.BLK_CRAFTING_TABLE + i)); key(KeyEvent.KEYCODE_F); frames(1);
            assertNotNull(screens[i], find(screens[i])); menu.setVisibility(View.GONE);
        }
        r.pitch = 1.4f; r.hunger = 10; r.hotbar[1] = new ItemBlock.Slot(ItemBlock.ITEM_STEAK, 2); r.hotbar[2] = new ItemBlock.Slot(ItemBlock.ITEM_IRON_CHESTPLATE, 1);
        key(KeyEvent.KEYCODE_2); key(KeyEvent.KEYCODE_F); frames(1);
        // Looking up at nothing, using the item eats one steak and raises hunger from 10 to 18.
        // Key 2 selects hotbar slot 1.
        assertEquals(18, r.hunger); assertEquals(1, r.hotbar[1].count);
        key(KeyEvent.KEYCODE_3); key(KeyEvent.KEYCODE_F); frames(1);
        // Using the chestplate equips it and empties the slot.
        assertTrue(r.armorEquipped); assertEquals(0, r.hotbar[2].id);
        r.pitch = 0; r.armorEquipped = false; wm.setBlock(8, 42, 7, ItemBlock.BLK_TNT); key(KeyEvent.KEYCODE_F); frames(1);
        // Using TNT lights it.
        assertEquals(1, r.litTnt.size()); frames(200);
        // After 200 frames the TNT cell and the floor two blocks below it are gone, and the player
        // is hurt.
        assertEquals(0, wm.getBlock(8, 42, 7)); assertEquals(0, wm.getBlock(8, 40, 7)); assertTrue(r.health < 20);
    }

    @Test public void fallDamageArmourCreativeAndLava() throws Exception {
        enter(); arena(true); r.hunger = 17; frames(10);
        // A drop from y 47 to the arena floor at 41, six blocks, costs 3 health.
        r.py = 47f; frames(60); assertEquals(17, r.health);
        // Armour reduces the same fall to 1 damage.
        r.health = 20; r.armorEquipped = true; r.py = 47f; frames(60); assertEquals(19, r.health);
        r.survivalMode = false; r.py = 47f; frames(60); assertEquals(19, r.health);
        // Lava in the player's cell keeps hurting.
        r.survivalMode = true; wm.setBlock(8, 41, 8, ItemBlock.BLK_LAVA); frames(40); assertTrue(r.health < 19);
    }

    @Test public void dimensionsKeepTheOverworldOnDisk() throws Exception {
        enter(); frames(30); wm.setBlock(8, 62, 8, ItemBlock.BLK_GLASS); float x = r.px, y = r.py;
        r.enterDimension(WorldManager.DIM_NETHER);
        // Leaving the overworld writes its chunk (0, 0) under dim0.
        assertTrue(new File(act.getFilesDir(), "worlds/" + wm.currentMeta.id + "/dim0/c_0_0.bin").exists());
        // The Nether spawn lands at y 25.
        settle(); frames(30); assertEquals(25f, r.py, 0.01);
        assertTrue(((TextView) field("statusText")).getText().toString().endsWith("下界"));
        r.enterDimension(WorldManager.DIM_END); settle(); frames(30);
        // The End's first mob is the ender dragon.
        assertEquals(MobEntity.TYPE_ENDER_DRAGON, r.mobs.get(0).type); assertTrue(r.py > 20);
        r.enterDimension(WorldManager.DIM_OVERWORLD); settle();
        // Coming back restores the edited block and the saved position.
        assertEquals(ItemBlock.BLK_GLASS, wm.getBlock(8, 62, 8)); assertEquals(x, r.px, 0.01); assertEquals(y, r.py, 0.01);
    }

    void touch(int action, float nx, float ny) {
        // nx and ny run from −1 to 1; y is flipped because screen pixels grow downward.
        GLSurfaceView v = field("glView"); v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (nx + 1) / 2 * v.getWidth(), (1 - ny) / 2 * v.getHeight(), 0));
    }

    void touch(float nx, float ny) { touch(MotionEvent.ACTION_DOWN, nx, ny); touch(MotionEvent.ACTION_UP, nx, ny); }

    @Test public void hudControlsSitWhereTouchesLand() throws Exception {
        enter(); GLSurfaceView v = field("glView"); float as = (float) v.getWidth() / v.getHeight();
        float hbW = r.getHotbarTotW(as), hy = -0.97f + r.getHotbarH(as) / 2;
        // 0.35 of the hotbar width falls in the fourth of nine cells, index 3.
        touch(-hbW / 2 + hbW * 0.35f, hy); assertEquals(3, r.hotbarIdx);
        touch(r.getJumpCx(as), r.getDpadCy(as)); assertTrue(r.wantJump);
        touch(r.getDpadCx(as), r.getDpadCy(as)); assertTrue(r.sneaking);
        touch(MotionEvent.ACTION_DOWN, r.getJumpCx(as), r.getDpadCy(as)); touch(MotionEvent.ACTION_POINTER_DOWN, r.getDpadCx(as), r.getDpadCy(as) + r.getDpadH(as));
        // Cancel releases every held control, even with two pointers down.
        touch(MotionEvent.ACTION_CANCEL, 0, 0); assertFalse(r.jumpHeld || r.moveY != 0);
        // This spot sits inside the top-right button, which opens the game menu.
        touch(0.94f - 0.085f / as, 0.86f); assertNotNull(find("游戏菜单")); ((View) field("menuContainer")).setVisibility(View.GONE);
        // The rightmost hotbar cell opens the inventory.
        touch(hbW / 2 - hbW * 0.05f, hy); assertNotNull(find("生存背包"));
    }

    /**
     * Records event names instead of playing audio.
     */
    static class SoundSpy extends SoundEngine {
        final List<String> calls = new ArrayList<>();
        SoundSpy(Context c) { super(c); }
        @Override public void playStep(byte b) { calls.add("step"); }
        @Override public void playMineHit(byte b) { calls.add("mine"); }
        @Override public void playBreak(byte b) { calls.add("break"); }
        @Override public void playPlace(byte b) { calls.add("place"); }
        @Override public void playPickup() { calls.add("pickup"); }
        @Override public void playHurt() { calls.add("hurt"); }
        @Override public void playChestOpen() { calls.add("chest"); }
    }

    @Test public void soundsPlayWhereTheirEventsHappen() throws Exception {
        // Each required effect file must exist and be more than 1000 bytes long.
        for (String n : new String[]{"button", "chest_open", "chest_close", "dig", "wood", "attack"}) assertTrue(act.getAssets().openFd("sfx/sfx_" + n + ".wav").getLength() > 1000);
        enter(); arena(true); SoundSpy spy = new SoundSpy(act);
        Field f = VoxelRenderer.class.getDeclaredField("soundEngine"); f.setAccessible(true); f.set(r, spy);
        r.moveY = 1; frames(30); r.moveY = 0; r.pz = 8.5f;
        wm.setBlock(8, 42, 6, ItemBlock.BLK_DIRT); r.miningHeld = true; frames(70); r.miningHeld = false;
        frames(10); r.pz = 6.8f; frames(20); r.pz = 8.5f;
        r.hotbar[1] = new ItemBlock.Slot(ItemBlock.BLK_CHEST, 1); r.hotbarIdx = 1; wm.setBlock(8, 42, 6, ItemBlock.BLK_STONE); r.wantPlaceOrUse = true; frames(1);
        // The first use places the chest, and the second use on it opens it.
        r.wantPlaceOrUse = true; frames(1); r.damage(2);
        // The `LinkedHashSet` drops repeats but keeps the order of first occurrence, so the check
        // covers first-play order.
        assertEquals(List.of("step", "mine", "break", "pickup", "place", "chest", "hurt"), new ArrayList<>(new java.util.LinkedHashSet<>(spy.calls)));
    }
}
