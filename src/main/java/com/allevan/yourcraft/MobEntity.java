/*
 * Holds one mob's position, velocity, facing, health and animation timers as public fields, with
 * per-type values chosen from an integer type code. The constructor sets starting health from the
 * type, and both the constructor and getHeight use isHostile to group the hostile types.
 * getBodyColor turns the hurt, burn and fuse timers into flashing tints, which take precedence
 * over the fixed colour for the type. The timers are only read here, so whatever updates the mob
 * has to count them down.
 */
package com.allevan.yourcraft;

/**
 * MobEntity — pure data class for a mob instance.
 */
public class MobEntity {
    // Entity type IDs
    public static final int TYPE_PIG = 0;
    public static final int TYPE_SHEEP = 1;
    public static final int TYPE_COW = 2;
    public static final int TYPE_CHICKEN = 3;
    /**
     * isHostile relies on zombie, creeper and skeleton being the consecutive codes 4 to 6, so
     * renumbering them changes which mobs are hostile.
     */
    public static final int TYPE_ZOMBIE = 4;
    public static final int TYPE_CREEPER = 5;
    public static final int TYPE_SKELETON = 6;
    public static final int TYPE_ENDERMAN = 7;     // tall hostile
    public static final int TYPE_VILLAGER = 8;     // passive
    public static final int TYPE_ENDER_DRAGON = 9; // boss (custom)

    public float x, y, z;
    public float vx, vy, vz;
    public float yaw;
    public int type;
    public int health;
    public float hurtTimer = 0.0f;   // Timer to make the mob flash red
    public float aiTimer = 0.0f;     // Timer for AI decisions
    public float fuseTimer = 0.0f;   // Specific to Creeper!
    public float attackCooldown = 0.0f;
    public float walkPhase = 0.0f;   // For waddling animation
    public float burnTimer = 0.0f;   // While positive, the mob flashes orange

    public MobEntity(int type, float x, float y, float z) {
        this.type = type;
        this.x=x; this.y=y; this.z=z;
        // Enderman and dragon are also hostile, so they must be tested before the general hostile
        // case. Any code outside 0-9 falls through to 10.
        if (type == TYPE_ENDER_DRAGON) health = 200; // boss
        else if (type == TYPE_ENDERMAN) health = 32;
        else if (type == TYPE_VILLAGER) health = 20;
        else if (isHostile()) health = 20;
        else if (type == TYPE_CHICKEN) health = 6; // Chickens are wimpy!
        else health = 10; // Cow, Pig, Sheep
    }

    /**
     * Returns true if this mob type is hostile.
     */
    public boolean isHostile() {
        return (type >= TYPE_ZOMBIE && type <= TYPE_SKELETON)
                || type == TYPE_ENDERMAN
                || type == TYPE_ENDER_DRAGON;
    }

    public float getHeight() {
        // The checks follow the same order as the constructor, and unknown codes get the 0.95
        // height.
        if (type == TYPE_ENDER_DRAGON) return 3.2f;
        if (type == TYPE_ENDERMAN) return 2.75f;
        if (type == TYPE_VILLAGER) return 1.85f;
        if (isHostile()) return 1.85f;
        if (type == TYPE_CHICKEN) return 0.7f;
        return 0.95f;
    }

    public int getDropItem() {
        switch (type) {
            // Villagers and any unknown code fall to the default coal drop.
            case TYPE_PIG: case TYPE_SHEEP: case TYPE_COW: case TYPE_CHICKEN: return ItemBlock.ITEM_STEAK;
            case TYPE_CREEPER: return ItemBlock.BLK_TNT;
            case TYPE_ENDERMAN: return ItemBlock.ITEM_ENDER_PEARL;
            case TYPE_ENDER_DRAGON: return ItemBlock.ITEM_DIAMOND;
            default: return ItemBlock.ITEM_COAL; // ZOMBIE, SKELETON, VILLAGER
        }
    }

    /**
     * Returns the body color for rendering.
     */
    public float[] getBodyColor() {
        // The hurt tint overrides everything, then the burn tint, then the creeper's fuse flash.
        if (hurtTimer > 0.0f) return new float[]{1.0f, 0.25f, 0.25f};
        // (int)(burnTimer*10) changes parity every 0.1 of the timer, so the tint shows half the
        // time: 0.25 gives 2 and is tinted, while 0.15 gives 1 and shows the normal colour.
        if (burnTimer > 0.0f && ((int)(burnTimer * 10) % 2 == 0)) return new float[]{1.0f, 0.55f, 0.12f};
        // The flash toggles every 1/12 of the fuse timer: 0.2 gives 2 and turns white, while 0.1
        // gives 1 and keeps the normal colour.
        if (type == TYPE_CREEPER && fuseTimer > 0.0f && ((int)(fuseTimer * 12) % 2 == 0)) return new float[]{1.0f, 1.0f, 1.0f};

        // Each call returns a new array, so a caller can change it without affecting later
        // results.
        switch (type) {
            case TYPE_PIG: return new float[]{0.95f, 0.65f, 0.68f};
            case TYPE_SHEEP: return new float[]{0.94f, 0.94f, 0.92f};
            case TYPE_COW: return new float[]{0.38f, 0.24f, 0.16f};
            case TYPE_CHICKEN: return new float[]{0.97f, 0.97f, 0.97f};
            case TYPE_ZOMBIE: return new float[]{0.28f, 0.56f, 0.32f};
            case TYPE_CREEPER: return new float[]{0.20f, 0.72f, 0.24f};
            case TYPE_SKELETON: return new float[]{0.86f, 0.86f, 0.82f};
            case TYPE_ENDERMAN: return new float[]{0.09f, 0.09f, 0.11f};
            case TYPE_VILLAGER: return new float[]{0.56f, 0.36f, 0.22f};
            case TYPE_ENDER_DRAGON: return new float[]{0.10f, 0.08f, 0.14f};
            default: return new float[]{0.8f, 0.8f, 0.8f};
        }
    }
}
