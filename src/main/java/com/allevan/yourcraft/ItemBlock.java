/*
 * Defines the numeric ids for blocks (bytes 0–35) and items (ints from 100), with static lookups
 * that turn an id into a display name, texture tile, hardness, preferred tool, mining time, drop,
 * attack damage and maximum durability. Block and item ids share one int space, and isBlock tells
 * them apart. getMiningDuration divides the value from getHardness by a speed picked from
 * getPreferredTool and the held tool. Slot pairs an id with a count and starts its durability from
 * getMaxDurability. Nothing here keeps mutable state; mulStainedColor is the only method that
 * changes its argument.
 */
package com.allevan.yourcraft;

/**
 * 物品与方块系统 - 类似于 Minecraft 的物品ID与方块数据映射体系。
 */
public class ItemBlock {
    // ---- 方块 ID (0 - 99)
    public static final byte BLK_AIR = 0;
    /**
     * Block ids are bytes but widen to int when compared with item ids, so the int-based lookups
     * below also accept them; 0 (air) counts as neither a block nor an item in isBlock.
     */
    public static final byte BLK_GRASS = 1;
    public static final byte BLK_DIRT = 2;
    public static final byte BLK_STONE = 3;
    public static final byte BLK_COBBLESTONE = 4;
    public static final byte BLK_OAK_PLANK = 5;
    public static final byte BLK_OAK_BARK = 6;
    public static final byte BLK_OAK_LEAVES = 7;
    public static final byte BLK_SAND = 8;
    public static final byte BLK_BRICK = 9;
    public static final byte BLK_WATER = 10;
    public static final byte BLK_GLASS = 11;
    public static final byte BLK_BEDROCK = 12;
    public static final byte BLK_SNOW_GRASS = 13;
    public static final byte BLK_GOLD_ORE = 14;
    public static final byte BLK_COAL_ORE = 15;
    public static final byte BLK_IRON_ORE = 16;
    public static final byte BLK_DIAMOND_ORE = 17;
    public static final byte BLK_CRAFTING_TABLE = 18;
    public static final byte BLK_FURNACE = 19;
    public static final byte BLK_CHEST = 20;
    public static final byte BLK_TORCH = 21;
    public static final byte BLK_TNT = 22;
    public static final byte BLK_OBSIDIAN = 23;
    public static final byte BLK_NETHER_PORTAL = 24;
    public static final byte BLK_NETHERRACK = 25;
    public static final byte BLK_NETHER_BRICK = 26;
    public static final byte BLK_LAVA = 27;
    public static final byte BLK_END_STONE = 28;
    public static final byte BLK_END_FRAME = 29;
    public static final byte BLK_END_PORTAL = 30;
    public static final byte BLK_GLASS_RED = 31;
    public static final byte BLK_GLASS_BLUE = 32;
    public static final byte BLK_GLASS_GREEN = 33;
    public static final byte BLK_GLASS_YELLOW = 34;
    public static final byte BLK_GLASS_PURPLE = 35;

    /**
     * This is a range test, so it holds only while the five colored glass ids stay consecutive,
     * from BLK_GLASS_RED to BLK_GLASS_PURPLE. A new color outside that range would not count as
     * stained glass.
     */
    public static boolean isStainedGlass(byte blk) { return blk >= BLK_GLASS_RED && blk <= BLK_GLASS_PURPLE; }
    /**
     * Tints the first three entries of c in place, so c needs at least three elements. Each factor
     * is at most 1, so it can only darken. For example, white (1, 1, 1) under BLK_GLASS_BLUE
     * becomes (0.14, 0.42, 1.0). Ids that are not stained glass leave c unchanged.
     */
    public static void mulStainedColor(byte blk, float[] c) {
        switch (blk) {
            case BLK_GLASS_RED:    c[0] *= 1.0f; c[1] *= 0.14f; c[2] *= 0.14f; break;
            case BLK_GLASS_BLUE:   c[0] *= 0.14f; c[1] *= 0.42f; c[2] *= 1.0f; break;
            case BLK_GLASS_GREEN:  c[0] *= 0.16f; c[1] *= 1.0f; c[2] *= 0.22f; break;
            case BLK_GLASS_YELLOW: c[0] *= 1.0f; c[1] *= 0.9f; c[2] *= 0.14f; break;
            case BLK_GLASS_PURPLE: c[0] *= 0.8f; c[1] *= 0.18f; c[2] *= 1.0f; break;
        }
    }

    // ---- 物品 ID (100+)
    // 工具
    public static final int ITEM_WOOD_PICK = 100;
    /**
     * Item ids start at 100, above every block id, so isBlock's id < 100 test separates them in
     * the shared id space used by getName, getTile and Slot.
     */
    public static final int ITEM_STONE_PICK = 101;
    public static final int ITEM_IRON_PICK = 102;
    public static final int ITEM_WOOD_AXE = 103;
    public static final int ITEM_WOOD_SHOVEL = 104;
    public static final int ITEM_IRON_SWORD = 105;

    // 材料
    public static final int ITEM_COAL = 106;
    public static final int ITEM_IRON_INGOT = 107;
    public static final int ITEM_DIAMOND = 108;
    public static final int ITEM_STICK = 109;

    // 其他物品
    public static final int ITEM_STEAK = 110;
    public static final int ITEM_IRON_CHESTPLATE = 111;
    public static final int ITEM_ENDER_PEARL = 112;
    /**
     * The diamond tools come after the steak and armor ids, outside the 100–105 range that isTool
     * tests.
     */
    public static final int ITEM_DIAMOND_PICK = 113;
    public static final int ITEM_DIAMOND_SWORD = 114;

    /**
     * Air (0), negative ids and every item id return false; for example, isBlock(35) is true and
     * isBlock(100) is false.
     */
    public static boolean isBlock(int id) { return id > 0 && id < 100; }
    /**
     * Tools: the wooden pickaxe through the iron sword (100-105) and the diamond pickaxe and sword.
     */
    public static boolean isTool(int id) { return (id >= ITEM_WOOD_PICK && id <= ITEM_IRON_SWORD) || id == ITEM_DIAMOND_PICK || id == ITEM_DIAMOND_SWORD; }
    public static boolean isFood(int id) { return id == ITEM_STEAK; }
    public static boolean isArmor(int id) { return id == ITEM_IRON_CHESTPLATE; }

    /**
     * Any id not listed deals the base damage of 2. That includes blocks, the empty id 0, the
     * wooden shovel and the diamond pickaxe.
     */
    public static int getAttackDamage(int id) {
        if (id == ITEM_DIAMOND_SWORD) return 10;
        if (id == ITEM_IRON_SWORD) return 7;
        if (id == ITEM_IRON_PICK || id == ITEM_WOOD_AXE) return 5;
        if (id == ITEM_STONE_PICK || id == ITEM_WOOD_PICK) return 4;
        return 2;
    }

    /**
     * Only tools get a nonzero value. Any other id returns 0, and the Slot constructor stores that
     * as its starting durability.
     */
    public static int getMaxDurability(int id) {
        switch (id) {
            case ITEM_IRON_SWORD: case ITEM_IRON_PICK: return 251;
            case ITEM_STONE_PICK: return 132;
            case ITEM_WOOD_PICK: case ITEM_WOOD_AXE: case ITEM_WOOD_SHOVEL: return 60;
            case ITEM_DIAMOND_SWORD: case ITEM_DIAMOND_PICK: return 1561;
            default: return 0;
        }
    }

    // 名称配置
    public static String getName(int id) {
        switch (id) {
            case ITEM_WOOD_PICK: return "木镐";
            case ITEM_STONE_PICK: return "石镐";
            case ITEM_IRON_PICK: return "铁镐";
            case ITEM_WOOD_AXE: return "木斧";
            case ITEM_WOOD_SHOVEL: return "木锹";
            case ITEM_IRON_SWORD: return "铁剑";
            case ITEM_COAL: return "煤炭";
            case ITEM_IRON_INGOT: return "铁锭";
            case ITEM_DIAMOND: return "钻石";
            case ITEM_STICK: return "木棍";
            case ITEM_STEAK: return "烤牛排";
            case ITEM_IRON_CHESTPLATE: return "铁胸甲";
            case ITEM_ENDER_PEARL: return "末影珍珠";
            case ITEM_DIAMOND_PICK: return "钻石镐";
            case ITEM_DIAMOND_SWORD: return "钻石剑";

            case BLK_GRASS: return "草方块";
            case BLK_DIRT: return "泥土";
            case BLK_STONE: return "石头";
            case BLK_COBBLESTONE: return "圆石";
            case BLK_OAK_PLANK: return "橡木板";
            case BLK_OAK_BARK: return "橡木原木";
            case BLK_OAK_LEAVES: return "树叶";
            case BLK_SAND: return "沙子";
            case BLK_BRICK: return "砖块";
            case BLK_WATER: return "水";
            case BLK_GLASS: return "玻璃";
            case BLK_BEDROCK: return "基岩";
            case BLK_SNOW_GRASS: return "雪地草方块";
            case BLK_GOLD_ORE: return "金矿石";
            case BLK_COAL_ORE: return "煤矿石";
            case BLK_IRON_ORE: return "铁矿石";
            case BLK_DIAMOND_ORE: return "钻石矿石";
            case BLK_CRAFTING_TABLE: return "工作台";
            case BLK_FURNACE: return "熔炉";
            case BLK_CHEST: return "箱子";
            case BLK_TORCH: return "火把";
            case BLK_TNT: return "TNT炸药";
            case BLK_OBSIDIAN: return "黑曜石";
            case BLK_NETHER_PORTAL: return "下界传送门";
            case BLK_NETHERRACK: return "地狱岩";
            case BLK_NETHER_BRICK: return "地狱砖";
            case BLK_LAVA: return "岩浆";
            case BLK_END_STONE: return "末地石";
            case BLK_END_FRAME: return "末地传送门框架";
            case BLK_END_PORTAL: return "末地传送门";
            case BLK_GLASS_RED: return "红色染色玻璃";
            case BLK_GLASS_GREEN: return "绿色染色玻璃";
            case BLK_GLASS_BLUE: return "蓝色染色玻璃";
            case BLK_GLASS_YELLOW: return "黄色染色玻璃";
            case BLK_GLASS_PURPLE: return "紫色染色玻璃";
            default: return "空气";
        }
    }

    // 贴图
    public static int getTile(int id, int meta) {
        // Returns a tile index, and meta matters only for the grass, snow grass, crafting table,
        // furnace and chest cases. Some items reuse tiles: the diamond pickaxe shares 20 with the
        // iron pickaxe, and the diamond sword shares 23 with the iron sword. Unknown ids fall back
        // to 3, the stone tile.
        switch (id) {
            case ITEM_WOOD_PICK: return 14;
            case ITEM_STONE_PICK: return 15;
            case ITEM_IRON_PICK: return 20;
            case ITEM_WOOD_AXE: return 21;
            case ITEM_WOOD_SHOVEL: return 22;
            case ITEM_IRON_SWORD: return 23;
            case ITEM_COAL: return 28;
            case ITEM_IRON_INGOT: return 29;
            case ITEM_DIAMOND: return 30;
            case ITEM_STICK: return 31;
            case ITEM_STEAK: return 35;
            case ITEM_IRON_CHESTPLATE: return 36;
            case ITEM_ENDER_PEARL: return 45;
            case ITEM_DIAMOND_PICK: return 20;
            case ITEM_DIAMOND_SWORD: return 23;

            case BLK_GRASS:
                // meta 0 gives tile 0, meta 1 gives 2 (the dirt tile), and any other meta gives 1.
                return meta == 0 ? 0 : (meta == 1 ? 2 : 1);
            case BLK_DIRT: return 2;
            case BLK_STONE: return 3;
            case BLK_COBBLESTONE: return 8;
            case BLK_OAK_PLANK: return 9;
            case BLK_OAK_BARK: return 10;
            case BLK_OAK_LEAVES: return 11;
            case BLK_SAND: return 16;
            case BLK_BRICK: return 17;
            case BLK_WATER: return 18;
            case BLK_GLASS: return 19;
            case BLK_BEDROCK: return 24;
            case BLK_SNOW_GRASS:
                // Like grass: meta 1 also maps to the dirt tile 2, while meta 0 gives 32 and any
                // other meta gives 25.
                return meta == 0 ? 32 : (meta == 1 ? 2 : 25);
            case BLK_GOLD_ORE: return 26;
            case BLK_COAL_ORE: return 27;
            case BLK_IRON_ORE: return 12;
            case BLK_DIAMOND_ORE: return 13;
            case BLK_CRAFTING_TABLE:
                // meta 1 reuses tile 9, the oak plank tile; meta 0 gives 4 and any other meta
                // gives 5.
                return meta == 0 ? 4 : (meta == 1 ? 9 : 5);
            case BLK_FURNACE:
                // Only meta 4 selects tile 6; every other meta shows 3, the stone tile. The chest
                // below works the same way, with meta 4 giving 7 and every other meta giving 9,
                // the plank tile.
                return meta == 4 ? 6 : 3;
            case BLK_CHEST:
                return meta == 4 ? 7 : 9;
            case BLK_TORCH: return 33;
            case BLK_TNT: return 34;
            case BLK_OBSIDIAN: return 37;
            case BLK_NETHER_PORTAL: return 38;
            case BLK_NETHERRACK: return 39;
            case BLK_NETHER_BRICK: return 40;
            case BLK_LAVA: return 41;
            case BLK_END_STONE: return 42;
            case BLK_END_FRAME: return 43;
            case BLK_END_PORTAL: return 44;
            case BLK_GLASS_RED: return 46;
            case BLK_GLASS_GREEN: return 48;
            case BLK_GLASS_BLUE: return 47;
            case BLK_GLASS_YELLOW: return 49;
            case BLK_GLASS_PURPLE: return 50;
            default: return 3;
        }
    }

    /**
     * Gives the numerator of getMiningDuration. Blocks not listed, such as water, lava, air and
     * the stained glass colors, get the default 1.0. Bedrock and the portal blocks get 9999, which
     * keeps their mining time at 9999 whatever the tool.
     */
    public static float getHardness(byte block) {
        switch (block) {
            case BLK_STONE:
            case BLK_COBBLESTONE:
            case BLK_BRICK:
            case BLK_FURNACE:
                return 2.4f;
            case BLK_OAK_PLANK:
            case BLK_OAK_BARK:
            case BLK_CRAFTING_TABLE:
            case BLK_CHEST:
                return 1.5f;
            case BLK_IRON_ORE:
            case BLK_GOLD_ORE:
            case BLK_COAL_ORE:
                return 3.2f;
            case BLK_DIAMOND_ORE:
                return 4.2f;
            case BLK_DIRT:
            case BLK_GRASS:
            case BLK_SAND:
            case BLK_SNOW_GRASS:
            case BLK_GLASS:
                return 0.55f;
            case BLK_OBSIDIAN:
                return 6.0f;
            case BLK_OAK_LEAVES:
            case BLK_TORCH:
            case BLK_TNT:
                return 0.2f;
            case BLK_BEDROCK:
                return 9999.0f;
            case BLK_NETHERRACK:
                return 0.6f;
            case BLK_NETHER_BRICK:
            case BLK_END_STONE:
                return 2.6f;
            case BLK_END_FRAME:
            case BLK_END_PORTAL:
            case BLK_NETHER_PORTAL:
                return 9999.0f;
            default:
                return 1.0f;
        }
    }

    /**
     * These are tool categories, not item ids; only getPreferredTool returns them, and
     * getMiningDuration compares against them.
     */
    public static final int TOOL_NONE = 0, TOOL_PICK = 1, TOOL_AXE = 2, TOOL_SHOVEL = 3;

    /**
     * Any block not listed returns TOOL_NONE, so no held tool shortens its mining time.
     */
    public static int getPreferredTool(byte block) {
        switch (block) {
            case BLK_STONE:
            case BLK_COBBLESTONE:
            case BLK_BRICK:
            case BLK_IRON_ORE:
            case BLK_GOLD_ORE:
            case BLK_COAL_ORE:
            case BLK_DIAMOND_ORE:
            case BLK_FURNACE:
                return TOOL_PICK;
            case BLK_OAK_PLANK:
            case BLK_OAK_BARK:
            case BLK_CRAFTING_TABLE:
            case BLK_CHEST:
                return TOOL_AXE;
            case BLK_DIRT:
            case BLK_GRASS:
            case BLK_SAND:
            case BLK_SNOW_GRASS:
                return TOOL_SHOVEL;
            default:
                return TOOL_NONE;
        }
    }

    public static float getMiningDuration(byte block, int toolId) {
        // Bedrock returns 9999 directly, before hardness or the tool are looked at.
        if (block == BLK_BEDROCK) return 9999.0f;
        float hardness = getHardness(block);
        int preferred = getPreferredTool(block);
        float speed = 1.0f;

        // Speed rises above 1 only when the held tool matches the block's preferred category. A
        // pickaxe on dirt, or an axe on stone, keeps speed 1. For example, diamond ore (4.2) with
        // a stone pickaxe gives 4.2 / 4.2 = 1.0, and bare-handed it gives 4.2.
        if (preferred == TOOL_PICK) {
            if (toolId == ITEM_WOOD_PICK) speed = 2.5f;
            else if (toolId == ITEM_STONE_PICK) speed = 4.2f;
            else if (toolId == ITEM_DIAMOND_PICK) speed = 8.5f;
            else if (toolId == ITEM_IRON_PICK) speed = 6.5f;
        } else if (preferred == TOOL_AXE && toolId == ITEM_WOOD_AXE) {
            speed = 3.2f;
        } else if (preferred == TOOL_SHOVEL && toolId == ITEM_WOOD_SHOVEL) {
            speed = 3.5f;
        }
        // Keeps the result at least 0.15 for any hardness and speed pair. A diamond pickaxe on
        // stone gives 2.4 / 8.5 ≈ 0.28, and a wooden shovel on dirt gives 0.55 / 3.5 ≈ 0.157, so
        // both stay above the floor.
        return Math.max(0.15f, hardness / speed);
    }

    /**
     * The result may be a block id or an item id; for example, coal ore yields ITEM_COAL (106).
     * Glass returns 0, the air id. Every unlisted block, including iron ore, gold ore and stained
     * glass, returns its own id widened to int.
     */
    public static int getDropItem(byte block) {
        switch (block) {
            case BLK_STONE: return BLK_COBBLESTONE;
            case BLK_GRASS:
            case BLK_SNOW_GRASS: return BLK_DIRT;
            case BLK_COAL_ORE: return ITEM_COAL;
            case BLK_DIAMOND_ORE: return ITEM_DIAMOND;
            case BLK_GLASS: return 0; // 不掉落
            default: return block;
        }
    }

    // 物品栈
    public static class Slot {
        /**
         * id holds either a block or an item id, count is the stack size, and durability is the
         * tool's remaining uses.
         */
        public int id;
        public int count;
        public int durability;

        /**
         * Durability starts at getMaxDurability(id), so a stack of any non-tool starts at 0;
         * neither id nor count is checked.
         */
        public Slot(int id, int count) {
            this.id = id;
            this.count = count;
            this.durability = getMaxDurability(id);
        }
    }
}
