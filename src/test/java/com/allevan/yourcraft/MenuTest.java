/*
 * Drives the game's menus by tapping views found by their text, then checks renderer (`r`) and
 * `WorldManager` (`wm`) state. Covered flows include the main menu's panorama world, the world
 * list, new-world defaults, and settings kept across an activity restart. Also covered are save
 * and reload, crafting, inventory slot moves, the furnace and chest, the creative catalogue, the
 * armour slot, console commands, and sky-island spawning and respawn. Many steps climb `getParent`
 * and index `getChildAt` from a labelled view to reach an unlabelled control, so they depend on
 * the exact nesting of the built layouts.
 */
package com.allevan.yourcraft;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends GameTest {
    @Test public void startsOnMainMenuOverPanorama() throws Exception {
        assertNotNull(find("开始游戏")); assertNotNull(find("选项设定")); assertNotNull(find("多人游戏"));
        settle();
        // The backdrop world behind the main menu has id "_pano".
        assertEquals("_pano", wm.currentMeta.id);
        // The panorama world must never be written under the worlds directory.
        assertFalse(new File(act.getFilesDir(), "worlds/_pano").exists());
    }

    @Test public void worldsTabCreatesListsAndDeletes() throws Exception {
        tap("开始游戏");
        assertNotNull(find("我的世界\n生存模式 · " + WorldManager.getEraName(0)));
        Thread.sleep(3); wm.createWorld("乙", 5L, 2, false); tap("世界 (1)");
        ((ViewGroup) find("乙\n创造模式 · " + WorldManager.getEraName(2)).getParent()).getChildAt(2).performClick();
        // Deleting the second world leaves only the default one.
        assertEquals(1, wm.listWorlds().size()); assertEquals("我的世界", wm.listWorlds().get(0).name);
    }

    @Test public void newWorldDialogFallsBackToDefaults() {
        tap("开始游戏"); tap("新建世界");
        // Blanks the name and types a non-numeric seed. The seed field is the name field's next
        // sibling.
        EditText name = (EditText) find("我的世界"); name.setText(""); ((EditText) ((ViewGroup) name.getParent()).getChildAt(1)).setText("abc");
        // The era button advances one step per tap, from 0 to 1, and the mode button switches
        // survival to creative.
        tap("世纪/生态: " + WorldManager.getEraName(0)); tap("游戏模式: 生存"); tap("创建");
        assertTrue(r.inGame);
        // The blank name falls back to "新世界" and the unparseable seed falls back to 1337.
        assertEquals("新世界", wm.currentMeta.name); assertEquals(1337L, wm.currentMeta.seed); assertEquals(1, wm.currentMeta.era);
        assertFalse(r.survivalMode);
    }

    @Test public void settingsSurviveRestart() {
        tap("选项设定");
        ((ViewGroup) find("自动跳跃").getParent().getParent()).getChildAt(1).performClick();
        tap("视频");
        // The FOV slider is the view directly after its label in the same panel.
        View fov = find("视野 (FOV): 70°"); ViewGroup panel = (ViewGroup) fov.getParent();
        ((SeekBar) panel.getChildAt(panel.indexOfChild(fov) + 1)).setProgress(30);
        tap("<");
        // Destroying and relaunching the activity forces the settings to be read back from
        // storage.
        ctl.pause().stop().destroy(); launch();
        // The auto-jump toggle stays off, and slider progress 30 reads back as 80°.
        assertFalse(r.autoJump); assertEquals(80f, r.fovDeg, 0);
    }

    @Test public void saveAndQuitThenReenterRestoresTheWorld() throws Exception {
        enter(); frames(30);
        r.giveItem(5, 10); r.chest[3] = new ItemBlock.Slot(17, 2); wm.setBlock(8, 62, 8, ItemBlock.BLK_GLASS);
        float x = r.px, y = r.py, z = r.pz;
        key(KeyEvent.KEYCODE_ESCAPE); tap("保存并退出");
        assertFalse(r.inGame); assertNotNull(find("选项设定"));
        // Wiping the inventory and loaded chunks in memory means the reentry must restore both
        // from disk.
        r.resetDefaultInventory(); wm.chunks.clear();
        enter();
        assertEquals(10, r.countItem(5)); assertEquals(17, r.chest[3].id);
        assertEquals(x, r.px, 0.01); assertEquals(y, r.py, 0.01); assertEquals(z, r.pz, 0.01);
        assertEquals(ItemBlock.BLK_GLASS, wm.getBlock(8, 62, 8));
        // Saving from the Nether and reentering still restores the overworld x and z.
        r.enterDimension(WorldManager.DIM_NETHER); settle(); key(KeyEvent.KEYCODE_ESCAPE); tap("保存并退出"); enter();
        assertEquals(x, r.px, 0.01); assertEquals(z, r.pz, 0.01);
        // Only `pause` is called here. A separate `WorldManager` reading the save then proves that
        // pausing alone persists the inventory.
        r.giveItem(9, 3); ctl.pause();
        ItemBlock.Slot[] inv = new ItemBlock.Slot[36], ch = new ItemBlock.Slot[27];
        new WorldManager(act).loadWorld(wm.listWorlds().get(0), inv, ch);
        assertEquals(9, inv[1].id);
    }

    /**
     * The craft result button is the third child of the row holding the " -> " label.
     */
    View craftResult() { return ((ViewGroup) find(" -> ").getParent()).getChildAt(2); }

    @Test public void craftingConsumesAndGives() throws Exception {
        // A single item 6 crafts into 4 of item 5. The second click has no material left and only
        // shows a toast.
        enter(); r.giveItem(6, 1);
        key(KeyEvent.KEYCODE_E); assertNotNull(find("生存背包"));
        craftResult().performClick();
        assertEquals(4, r.countItem(5)); assertEquals(0, r.countItem(6));
        craftResult().performClick();
        assertEquals("材料不足!", ShadowToast.getTextOfLatestToast());
    }

    /** Slot i of the 36-slot block: rows 0-2 hold 9-35, row 4 holds 0-8. */
    static View slot(View block, int i) { ViewGroup b = (ViewGroup) block; return ((ViewGroup) b.getChildAt(i < 9 ? 4 : (i - 9) / 9)).getChildAt(i < 9 ? i : (i - 9) % 9); }
    /**
     * Climbs three levels from the craft arrow and takes the second child, which is the 36-slot
     * block.
     */
    View invBlock() { return ((ViewGroup) find(" -> ").getParent().getParent().getParent()).getChildAt(1); }

    @Test public void slotsSwapMergeSplitAndDrop() throws Exception {
        enter();
        r.hotbar[0] = new ItemBlock.Slot(3, 40); r.hotbar[1] = new ItemBlock.Slot(3, 30); r.hotbar[2] = new ItemBlock.Slot(4, 5);
        key(KeyEvent.KEYCODE_E);
        // The first click picks a stack up and the second drops it. 40 + 30 of id 3 merge up to
        // the cap of 64, leaving 6 in slot 0.
        slot(invBlock(), 0).performClick(); slot(invBlock(), 1).performClick();
        assertEquals(64, r.hotbar[1].count); assertEquals(6, r.hotbar[0].count);
        // Dropping onto a different id swaps the stacks: slot 0 takes id 4, and slot 2 takes the 6
        // of id 3.
        slot(invBlock(), 2).performClick(); slot(invBlock(), 0).performClick();
        assertEquals(4, r.hotbar[0].id); assertEquals(3, r.hotbar[2].id); assertEquals(6, r.hotbar[2].count);
        // Splitting the 64 leaves 32 in slot 1 and puts 32 into slot 20. `hotbar` indices run to
        // 35, so it holds every inventory slot.
        slot(invBlock(), 1).performClick(); tap("拆分 1/2"); slot(invBlock(), 20).performClick();
        assertEquals(32, r.hotbar[1].count); assertEquals(32, r.hotbar[20].count);
        // Dropping empties slot 20 into the world drops list.
        slot(invBlock(), 20).performClick(); tap("丢弃");
        assertEquals(0, r.hotbar[20].id); assertEquals(32, r.drops.get(0).count);
    }

    @Test public void furnaceSmeltsAndChestTakesAStack() throws Exception {
        enter(); r.giveItem(ItemBlock.BLK_IRON_ORE, 1); r.giveItem(ItemBlock.ITEM_COAL, 1);
        // The smelt button is the third child of the arrow row. One ore and one coal yield one
        // ingot and use up the coal.
        act.onOpenFurnace(); ((ViewGroup) find("  --->  ").getParent()).getChildAt(2).performClick();
        assertEquals(1, r.countItem(ItemBlock.ITEM_IRON_INGOT)); assertEquals(0, r.countItem(ItemBlock.ITEM_COAL));
        act.onOpenChest(); ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) field("menuContainer")).getChildAt(0)).getChildAt(1);
        // Picks inventory slot 0, then clicks cell 4 of chest row 1, which is chest index 1 × 9 +
        // 4 = 13.
        slot(((ViewGroup) body.getChildAt(0)).getChildAt(0), 0).performClick(); ((ViewGroup) ((ViewGroup) body.getChildAt(2)).getChildAt(1)).getChildAt(4).performClick();
        assertEquals(ItemBlock.ITEM_IRON_INGOT, r.chest[13].id); assertEquals(0, r.countItem(ItemBlock.ITEM_IRON_INGOT));
    }

    @Test public void creativeCatalogGivesItems() throws Exception {
        enter(); r.survivalMode = false; key(KeyEvent.KEYCODE_E);
        // Digs from the creative title down to the first row of the catalogue grid. Its first cell
        // gives a full stack of 64 grass.
        ViewGroup book = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) find("创造背包").getParent().getParent()).getChildAt(1)).getChildAt(0)).getChildAt(0);
        ((ViewGroup) book.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(64, r.countItem(ItemBlock.BLK_GRASS));
    }

    @Test public void armourSlotGivesTheChestplateBack() throws Exception {
        enter(); r.armorEquipped = true;
        key(KeyEvent.KEYCODE_E);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) find(" -> ").getParent().getParent()).getChildAt(0)).getChildAt(1)).performClick();
        // Clicking the armour slot unequips the armour and returns one item 111.
        assertFalse(r.armorEquipped); assertEquals(1, r.countItem(111));
    }

    EditText command() {
        // T opens the console dialog. Its text field sits two levels inside the dialog's custom
        // view.
        key(KeyEvent.KEYCODE_T); Dialog d = ShadowDialog.getLatestDialog();
        return (EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    @Test public void consoleCommands() throws Exception {
        enter();
        // "night" sets `worldTime` to 0.72; the mob tests use the same value for night.
        command().setText("/time set night"); tap("执行"); assertEquals(0.72f, r.worldTime, 1e-4);
        command().setText("/weather rain"); tap("执行"); assertTrue(r.weatherRain);
        command().setText("/gamemode 1"); tap("执行"); assertFalse(r.survivalMode);
        // "/give tnt" gives 16 of item 22.
        command().setText("/give tnt"); tap("执行"); assertEquals(16, r.countItem(22));
        r.health = 3; command().setText("/heal"); tap("执行"); assertEquals(20, r.health);
        // Reopens the console only to use its shortcut buttons. The dimension buttons switch
        // `wm.currentDimension` both ways.
        command(); tap("+铁胸甲"); assertEquals(1, r.countItem(111));
        tap("去下界"); assertEquals(WorldManager.DIM_NETHER, wm.currentDimension);
        tap("回主世界"); assertEquals(WorldManager.DIM_OVERWORLD, wm.currentDimension);
    }

    /** Frames until the player stands on a block, then checks full health. */
    void landed() throws InterruptedException {
        // Allows up to 100 frames of falling. x and z are floored so negative coordinates map to
        // the right cell.
        settle(); for (int i = 0; i < 100 && !VoxelRenderer.solid(wm.getBlock((int) Math.floor(r.px), (int) r.py - 1, (int) Math.floor(r.pz))); i++) frames(1);
        assertTrue(VoxelRenderer.solid(wm.getBlock((int) Math.floor(r.px), (int) r.py - 1, (int) Math.floor(r.pz)))); assertEquals(20, r.health);
    }

    @Test public void skyIslandsStandOnGroundAtStartAndAfterRespawn() throws Exception {
        tap("开始游戏"); tap("新建世界"); EditText name = (EditText) find("我的世界"); ((EditText) ((ViewGroup) name.getParent()).getChildAt(1)).setText("55555");
        // Each tap hits the label showing the current era and advances it, so three taps walk from
        // era 0 to `ERA_SKY_ISLANDS`.
        for (int e = 0; e < 3; e++) tap("世纪/生态: " + WorldManager.getEraName(e));
        tap("创建"); assertEquals(WorldManager.ERA_SKY_ISLANDS, wm.currentMeta.era); landed();
        // Zero health brings up the death screen within two frames.
        r.health = 0; frames(2);
        View respawn = find("重生"); assertNotNull(find("你死了！"));
        // Hiding the menu while dead must stick; the game loop must not reopen it.
        View menu = field("menuContainer"); menu.setVisibility(View.GONE); frames(5);
        assertEquals(View.GONE, menu.getVisibility());
        respawn.performClick(); frames(5);
        // Respawning restores hunger to 20, clears the death text and again puts the player on
        // solid ground.
        assertEquals(20, r.hunger); assertNull(find("你死了！")); landed();
    }
}
