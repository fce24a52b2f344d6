/*
 * Spawns `MobEntity` instances straight into the renderer's mob list, and checks chasing, melee,
 * creeper fuses, weapon damage, drops and pickup by stepping frames. It also checks which mob
 * types spawn by day and by night, and that undead burn in daylight. Throughout, a `worldTime` of
 * 0.72 stands for night and 0.22 for day.
 */
package com.allevan.yourcraft;

import static org.junit.Assert.*;

import org.junit.Test;

public class MobTest extends GameTest {
    /**
     * Adding to `r.mobs` is what makes the game loop tick the mob.
     */
    MobEntity mob(int type, float x, float y, float z) { MobEntity m = new MobEntity(type, x, y, z); r.mobs.add(m); return m; }

    @Test public void zombiesChaseAndHitSurvivalPlayersOnly() throws Exception {
        enter(); arena(true); r.worldTime = 0.72f; r.hunger = 17;
        MobEntity far = mob(MobEntity.TYPE_ZOMBIE, 8.5f, 41f, 0.5f); frames(30);
        // A zombie starting at z 0.5 has moved toward the player after 30 frames and is then
        // removed.
        assertTrue(far.z > 1.2f); r.mobs.remove(far);
        // A nearby zombie takes 4 health within 10 frames.
        mob(MobEntity.TYPE_ZOMBIE, 8.5f, 41f, 7.5f); frames(10); assertEquals(16, r.health);
        // Worn armour cuts the next hit to 2.
        r.health = 20; r.armorEquipped = true; frames(65); assertEquals(18, r.health);
        // Creative players take no hits.
        r.survivalMode = false; r.health = 20; frames(65); assertEquals(20, r.health);
    }

    @Test public void creeperFuseResetsThenExplodes() throws Exception {
        enter(); arena(true); r.worldTime = 0.72f;
        MobEntity c = mob(MobEntity.TYPE_CREEPER, 8.5f, 41f, 6.5f); frames(30);
        // Stepping out of range resets the fuse to 0 within a single frame.
        assertTrue(c.fuseTimer > 0); r.pz = 14.5f; frames(1); assertEquals(0f, c.fuseTimer, 0);
        r.pz = 8.5f; c.z = 6.5f; frames(100);
        // The blast removes the creeper and the floor block under it, and hurts the player.
        assertFalse(r.mobs.contains(c)); assertEquals(0, wm.getBlock(8, 40, 6)); assertTrue(r.health < 20);
    }

    @Test public void weaponDamageKillsAndTheDropIsPickedUp() throws Exception {
        enter(); arena(true); r.pitch = -0.5f;
        MobEntity pig = mob(MobEntity.TYPE_PIG, 8.5f, 41f, 6.5f); r.miningHeld = true; frames(1); r.miningHeld = false;
        // A bare-hand hit leaves the pig at 8 health.
        assertEquals(8, pig.health);
        frames(30); r.mobs.clear(); r.hotbar[0] = new ItemBlock.Slot(ItemBlock.ITEM_IRON_SWORD, 1); pig = mob(MobEntity.TYPE_PIG, 8.5f, 41f, 6.5f);
        r.miningHeld = true; frames(1); r.miningHeld = false;
        // An iron sword leaves it at 3 and loses one point of durability, ending at 250.
        assertEquals(3, pig.health); assertEquals(250, r.hotbar[0].durability);
        frames(30); r.mobs.clear(); r.hotbar[0] = new ItemBlock.Slot(ItemBlock.ITEM_DIAMOND_SWORD, 1); mob(MobEntity.TYPE_PIG, 8.5f, 41f, 6.5f);
        r.miningHeld = true; frames(1); r.miningHeld = false;
        // A diamond sword kills the pig outright, and its steak drop enters `r.drops`.
        assertTrue(r.mobs.isEmpty()); assertEquals(ItemBlock.ITEM_STEAK, r.drops.get(0).id);
        // Walking onto the drop collects it.
        r.pz = 6.5f; frames(40); assertEquals(1, r.countItem(ItemBlock.ITEM_STEAK));
    }

    /** A grass deck at y 60 around the player, away from the village chunks. */
    void deck() throws Exception {
        // Covers x and z from -34 to 14, a 49 × 49 square, and clears two blocks of air above it.
        enter(); for (int x = -34; x <= 14; x++) for (int z = -34; z <= 14; z++) { wm.setBlock(x, 60, z, ItemBlock.BLK_GRASS); wm.setBlock(x, 61, z, (byte) 0); wm.setBlock(x, 62, z, (byte) 0); }
        r.px = -9.5f; r.py = 61f; r.pz = -9.5f; settle(); r.mobs.clear();
    }

    @Test public void dayBringsPassiveMobsNightHostileOnes() throws Exception {
        deck(); r.worldTime = 0.22f;
        // Waits up to 600 frames, or until three mobs exist.
        for (int i = 0; i < 600 && r.mobs.size() < 3; i++) frames(1);
        // Passive types are numbered up to `TYPE_CHICKEN`, and hostile ones from `TYPE_ZOMBIE` to
        // `TYPE_SKELETON`.
        assertFalse(r.mobs.isEmpty()); for (MobEntity m : r.mobs) assertTrue(m.type <= MobEntity.TYPE_CHICKEN);
        r.mobs.clear(); r.worldTime = 0.72f;
        for (int i = 0; i < 600 && r.mobs.size() < 3; i++) frames(1);
        assertTrue(r.mobs.size() >= 3);
        for (MobEntity m : r.mobs) assertTrue(m.type >= MobEntity.TYPE_ZOMBIE && m.type <= MobEntity.TYPE_SKELETON);
    }

    @Test public void undeadBurnInDaylight() throws Exception {
        deck(); r.worldTime = 0.22f;
        MobEntity z = mob(MobEntity.TYPE_SKELETON, -20.5f, 61f, -20.5f); frames(130);
        // A skeleton left in daylight is burning after 130 frames and has dropped to at most 18
        // health.
        assertTrue(z.burnTimer > 0); assertTrue(z.health <= 18);
    }
}
