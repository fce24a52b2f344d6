/*
 * Runs the game screen: a GL surface driven by VoxelRenderer, with a status overlay and a menu
 * container stacked above it in one FrameLayout. Every menu, settings page, inventory, crafting,
 * furnace, chest and death screen is built in code by clearing menuContainer and filling it again,
 * and toggles and inventory actions rebuild the whole screen rather than patching views. Touch and
 * keyboard input become plain fields on the renderer (move axes, yaw and pitch, jump, mining and
 * use flags), which the renderer reads while drawing. Settings move between SharedPreferences and
 * renderer fields through loadSettings and saveSettings, and WorldManager saves the world on exit
 * and on pause. The renderer calls back through UiCallback, and the view work of each callback is
 * posted with runOnUiThread.
 */
package com.allevan.yourcraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Acts as the renderer's UiCallback, so renderer events such as status updates, pause, inventory,
 * crafting table, furnace, chest and death open their screens here. All UI state lives in this one
 * activity, and menuContainer is shared by every screen, so opening one screen always replaces
 * whatever was shown before.
 */
public class MainActivity extends Activity implements VoxelRenderer.UiCallback {

    /**
     * Bound to the main looper. It is used only to post and cancel longPressMineTask, so the
     * delayed task runs on the same thread as the touch listener and sees the same pointer fields
     * without extra locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout rootLayout;
    private GLSurfaceView glView;
    /**
     * Shared hub of game state. This class writes its public fields (input axes, flags, settings,
     * inventory arrays) from the UI thread, while the GLSurfaceView calls the renderer on its own
     * GL thread.
     */
    private VoxelRenderer renderer;
    private WorldManager worldMgr;
    private MultiplayerClient mpClient;
    private SoundEngine soundEngine;

    /**
     * Single host for every menu and modal. Its visibility also gates input: the touch listener
     * returns false while it is visible, and onKeyDown sends most keys to the default handler, so
     * the game receives no movement while a menu is open.
     */
    private LinearLayout menuContainer;
    /**
     * Holds only statusText; it is hidden on the main menu and shown by enterWorld.
     */
    private View gameOverlay;
    private TextView statusText;

    // 触摸状态
    private int movePointerId=-1, lookPointerId=-1;
    /**
     * lookDownX/Y keep where the look finger first touched and are used for the 18 px drag test,
     * while lookLastX/Y keep the previous sample so each move turns the camera by the delta since
     * the last event.
     */
    private float moveStartX, moveStartY, lookLastX, lookLastY, lookDownX, lookDownY;
    /**
     * lookDownTime feeds the 220 ms tap test on release; lookDragged turns true once the look
     * finger has moved more than 18 px from where it went down and stays true until the next
     * press.
     */
    private long lookDownTime=0; private boolean lookDragged=false;
    /**
     * Each of these pointer ids is -1 while no finger holds that role; a held id makes later MOVE
     * and UP events for that finger go to that role.
     */
    private int minePointerId=-1, jumpPointerId=-1;
    /**
     * True only after the long press has fired and mining has started; while it is true, moving
     * the look finger also moves the aim point used by the screen ray.
     */
    private boolean touchMiningActive=false;
    /**
     * Timestamps of the previous forward press and jump press; a second press less than 320 ms
     * after the first counts as a double tap (sprint for forward, flight toggle for jump).
     */
    private long lastFwdTapMs=0, lastJumpTapMs=0;
    /**
     * Posted 220 ms after the look finger goes down. It bails out if the game was left, the finger
     * was already lifted (lookPointerId back to -1), the finger has dragged, or split controls are
     * on; otherwise it switches the renderer to aim along the touch point and holds mining until
     * the finger lifts.
     */
    private final Runnable longPressMineTask = () -> {
        if (!this.inGame || lookPointerId==-1 || lookDragged || renderer.splitControls) return;
        touchMiningActive=true; renderer.useScreenRay=true; renderer.miningHeld=true;
    };

    // 状态
    private boolean inGame=false, showCoords=true;

    // 键盘状态
    private boolean keyW,keyA,keyS,keyD, kLeft,kRight,kUp,kDown;

    // 创造物品目录
    private static final int[] CREATIVE_CATALOG = {ItemBlock.BLK_GRASS,ItemBlock.BLK_DIRT,ItemBlock.BLK_STONE,ItemBlock.BLK_COBBLESTONE,ItemBlock.BLK_OAK_PLANK,
            ItemBlock.BLK_OAK_BARK,ItemBlock.BLK_OAK_LEAVES,ItemBlock.BLK_SAND,ItemBlock.BLK_BRICK,ItemBlock.BLK_GLASS,
            ItemBlock.BLK_SNOW_GRASS,ItemBlock.BLK_BEDROCK,ItemBlock.BLK_COAL_ORE,ItemBlock.BLK_IRON_ORE,
            ItemBlock.BLK_GOLD_ORE,ItemBlock.BLK_DIAMOND_ORE,ItemBlock.BLK_CRAFTING_TABLE,ItemBlock.BLK_FURNACE,
            ItemBlock.BLK_CHEST,ItemBlock.ITEM_WOOD_PICK,ItemBlock.ITEM_STONE_PICK,ItemBlock.ITEM_IRON_PICK,
            ItemBlock.ITEM_WOOD_AXE,ItemBlock.ITEM_WOOD_SHOVEL,ItemBlock.ITEM_IRON_SWORD,ItemBlock.ITEM_COAL,
            ItemBlock.ITEM_IRON_INGOT,ItemBlock.ITEM_DIAMOND,ItemBlock.ITEM_STICK,ItemBlock.BLK_TORCH,ItemBlock.BLK_TNT,
            ItemBlock.ITEM_STEAK,ItemBlock.ITEM_IRON_CHESTPLATE,ItemBlock.BLK_OBSIDIAN,ItemBlock.BLK_NETHER_BRICK,
            ItemBlock.BLK_END_STONE,ItemBlock.BLK_END_FRAME,ItemBlock.ITEM_ENDER_PEARL,ItemBlock.BLK_GLASS_RED,
            ItemBlock.BLK_GLASS_BLUE,ItemBlock.BLK_GLASS_GREEN,ItemBlock.BLK_GLASS_YELLOW,ItemBlock.BLK_GLASS_PURPLE,
            ItemBlock.ITEM_DIAMOND_PICK,ItemBlock.ITEM_DIAMOND_SWORD};

    /**
     * Builds the whole view tree once. The renderer must exist before loadSettings, which writes
     * into it, and settings are loaded before setRenderer so the first frame already sees them.
     * The GL view is added to rootLayout first so the overlay and menu container draw over it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before any McbeUiHelper view is built further down.
        McbeUiHelper.ensureTilesLoaded(this);

        // WorldManager, MultiplayerClient and SoundEngine are created before the renderer because
        // its constructor receives all three.
        worldMgr = new WorldManager(this);
        mpClient = new MultiplayerClient();
        soundEngine = new SoundEngine(this);

        // 根布局
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#2B2C2E"));

        // OpenGL 视图
        glView = new GLSurfaceView(this);
        // The ES 2.0 context version has to be set before setRenderer; GLSurfaceView rejects it
        // afterwards.
        glView.setEGLContextClientVersion(2);
        // Asks GLSurfaceView to keep the GL context across pause, which devices may or may not
        // honour.
        glView.setPreserveEGLContextOnPause(true);
        renderer = new VoxelRenderer(this, worldMgr, mpClient, soundEngine, this);
        // Depends on both renderer and soundEngine, since it writes fields of each.
        loadSettings();
        glView.setRenderer(renderer);
        // Continuous mode draws frames back to back instead of only on requestRender, so the
        // renderer's per-frame logic keeps running.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Block changes reported by the multiplayer client are written straight into the local
        // world.
        mpClient.setBlockListener((x,y,z,id) -> worldMgr.setBlock(x,y,z,id));
        // The touch listener is attached before the GL view joins the layout; it ignores
        // everything until inGame is set.
        setupTouchControls();
        rootLayout.addView(glView);

        // 游戏内覆盖
        gameOverlay = buildGameOverlay();
        gameOverlay.setVisibility(View.GONE);
        rootLayout.addView(gameOverlay);

        // 菜单容器
        menuContainer = new LinearLayout(this);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setGravity(Gravity.CENTER);
        // Semi-transparent backdrop that dims the game behind any menu.
        menuContainer.setBackgroundColor(Color.parseColor("#55000000"));
        // Clickable and focusable so taps on empty parts of the menu backdrop are consumed here
        // and never fall through to the GL view underneath.
        menuContainer.setClickable(true);
        menuContainer.setFocusable(true);
        rootLayout.addView(menuContainer);

        setContentView(rootLayout);
        // The app always starts on the main menu, with inGame false.
        showMainMenu();
    }

    /**
     * Copies each stored setting into the renderer, sound engine or showCoords, falling back to
     * the default given in each call when the key is absent.
     */
    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences("mcbe_settings", MODE_PRIVATE);
        renderer.fovDeg = sp.getFloat("fov", 70.0f);
        renderer.renderDistance = sp.getInt("rd", 3);
        renderer.sensitivity = sp.getFloat("sens", 1.0f);
        renderer.splitControls = sp.getBoolean("split", false);
        renderer.autoJump = sp.getBoolean("autojump", true);
        renderer.viewBobbing = sp.getBoolean("bobbing", true);
        renderer.fancyClouds = sp.getBoolean("clouds", true);
        renderer.hideTouchControls = sp.getBoolean("hidetouch", false);
        renderer.brightness = sp.getFloat("brightness", 0.5f);
        renderer.hudScale = sp.getFloat("hudscale", 1.0f);
        renderer.ultraGraphics = sp.getBoolean("ultra_v2", false);
        renderer.ptgiEnabled = sp.getBoolean("ptgi", false);
        // Only this value is clamped on load: a stored 40 becomes 32 and a stored 0 becomes 1,
        // matching the 1 to 32 range the settings slider can produce.
        renderer.occlusionSamples = Math.max(1, Math.min(32, sp.getInt("occSamples", 3)));
        renderer.coloredOcclusion = sp.getBoolean("coloredOcc", true);
        renderer.blockReflections = sp.getBoolean("blkRefl", true);
        renderer.cameraMode = sp.getInt("camMode", 0);
        soundEngine.enabled = sp.getBoolean("sound", true);
        showCoords = sp.getBoolean("coords", true);
    }

    /**
     * Writes the same keys loadSettings reads, from the current renderer, sound engine and
     * showCoords values. apply() commits in the background. In this class it runs only from the
     * settings back button, so slider and toggle changes reach storage only when the user leaves
     * that page.
     */
    private void saveSettings() {
        getSharedPreferences("mcbe_settings", MODE_PRIVATE).edit()
                .putFloat("fov", renderer.fovDeg)
                .putInt("rd", renderer.renderDistance)
                .putFloat("sens", renderer.sensitivity)
                .putBoolean("split", renderer.splitControls)
                .putBoolean("autojump", renderer.autoJump)
                .putBoolean("bobbing", renderer.viewBobbing)
                .putBoolean("clouds", renderer.fancyClouds)
                .putBoolean("hidetouch", renderer.hideTouchControls)
                .putFloat("brightness", renderer.brightness)
                .putFloat("hudscale", renderer.hudScale)
                .putBoolean("ultra_v2", renderer.ultraGraphics)
                .putBoolean("ptgi", renderer.ptgiEnabled)
                .putInt("occSamples", renderer.occlusionSamples)
                .putBoolean("coloredOcc", renderer.coloredOcclusion)
                .putBoolean("blkRefl", renderer.blockReflections)
                .putInt("camMode", renderer.cameraMode)
                .putBoolean("sound", soundEngine.enabled)
                .putBoolean("coords", showCoords)
                .apply();
    }

    // ── Game Overlay (status text) ─────────────────────────────────────────────
    private View buildGameOverlay() {
        // Horizontal bar pinned to the top-left; the 56 px top padding pushes the status text
        // below the screen's top edge.
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.HORIZONTAL);
        overlay.setPadding(16, 56, 16, 8);
        overlay.setGravity(Gravity.TOP | Gravity.START);

        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE); statusText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        statusText.setTextSize(12f); statusText.setPadding(10,4,10,4);
        statusText.setBackgroundColor(Color.parseColor("#66000000"));
        overlay.addView(statusText);
        return overlay;
    }

    // ── 主菜单 ────────────────────────────────────────────────────────────────
    private void showMainMenu() {
        // Both flags are cleared so the touch listener, key handlers and renderer all stop
        // treating input as gameplay.
        inGame=false; renderer.inGame=false;
        gameOverlay.setVisibility(View.GONE);
        // Any finger role, pending long press or held movement from the game is dropped before the
        // menu appears.
        resetTouchState();
        // Each screen clears the container first; only one screen's views exist at a time.
        menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL); main.setGravity(Gravity.CENTER);
        // Fixed 980 px wide column, not scaled to the display.
        main.setLayoutParams(new LinearLayout.LayoutParams(980, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView logo = new TextView(this); logo.setText("YOURCRAFT");
        logo.setTextColor(Color.parseColor("#F0F0F0")); logo.setShadowLayer(6,4,4,Color.parseColor("#222222"));
        logo.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); logo.setTextSize(46f); logo.setGravity(Gravity.CENTER);
        main.addView(logo);

        TextView sub = new TextView(this); sub.setText("写实光影版!");
        sub.setTextColor(Color.parseColor("#FFFF00")); sub.setShadowLayer(4,2,2,Color.parseColor("#3F3F00"));
        sub.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); sub.setTextSize(16f);
        sub.setGravity(Gravity.CENTER); sub.setRotation(-10); sub.setPadding(240,0,0,14);
        main.addView(sub);

        LinearLayout bodyRow = new LinearLayout(this);
        bodyRow.setOrientation(LinearLayout.HORIZONTAL); bodyRow.setGravity(Gravity.CENTER);
        // A 220 px spacer on the left matches the 220 px avatar column on the right, so the 420 px
        // button column stays centred.
        View lS = new View(this); lS.setLayoutParams(new LinearLayout.LayoutParams(220,10));
        bodyRow.addView(lS);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.VERTICAL); btns.setLayoutParams(new LinearLayout.LayoutParams(420,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Start and multiplayer both open the play dialog, on tab 0 (worlds) and tab 1 (friends)
        // respectively.
        btns.addView(McbeUiHelper.lightButton(this,"开始游戏", v->{ soundEngine.playClick(); showPlayTabs(0); }));
        btns.addView(McbeUiHelper.lightButton(this,"选项设定", v->{ soundEngine.playClick(); showSettingsMenu(0); }));
        btns.addView(McbeUiHelper.lightButton(this,"多人游戏", v->{ soundEngine.playClick(); showPlayTabs(1); }));
        bodyRow.addView(btns);

        LinearLayout avatarSection = new LinearLayout(this);
        avatarSection.setOrientation(LinearLayout.VERTICAL); avatarSection.setGravity(Gravity.CENTER);
        avatarSection.setLayoutParams(new LinearLayout.LayoutParams(220,LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView nameTag = new TextView(this); nameTag.setText("史蒂夫");
        nameTag.setTextColor(Color.WHITE); nameTag.setBackgroundColor(Color.parseColor("#77000000"));
        nameTag.setPadding(12,4,12,4); nameTag.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
        avatarSection.addView(nameTag);
        ImageView avatar = McbeUiHelper.createSteveAvatar(this);
        avatarSection.addView(avatar);
        bodyRow.addView(avatarSection);
        main.addView(bodyRow);

        TextView ver = new TextView(this); ver.setText("YourCraft PBR 写实版 v6.1");
        ver.setTextColor(Color.WHITE); ver.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
        ver.setTextSize(12f); ver.setGravity(Gravity.CENTER); ver.setPadding(0,12,0,0);
        main.addView(ver);

        menuContainer.addView(main);
    }

    // ── 开始游戏 Tab 对话框 ─────────────────────────────────────────────────
    private void showPlayTabs(int tab) {
        // Tab 0 lists local worlds, tab 1 lists discovered hosts, tab 2 takes a typed IP.
        // Discovery starts whenever tab 1 or 2 is opened, including on every rebuild of those
        // tabs.
        if (tab >= 1) mpClient.startDiscovery();
        menuContainer.removeAllViews();

        LinearLayout dialogFrame = new LinearLayout(this);
        dialogFrame.setOrientation(LinearLayout.VERTICAL);
        dialogFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialogFrame.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"), Color.WHITE, Color.parseColor("#585858"), Color.BLACK));
        // Side padding is 5.5% of the screen width with a 72 px floor: a 2400 px wide screen gives
        // 132 px, a 1000 px screen gives 55, raised to 72.
        int dmargW = Math.max(72, (int)(getResources().getDisplayMetrics().widthPixels * 0.055f)); dialogFrame.setPadding(dmargW, 20, dmargW, 20);

        // 标签头
        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        List<WorldManager.WorldMeta> worlds = worldMgr.listWorlds();
        // When no world is saved, a default one is created (seed 1337, classic era, survival) and
        // the list re-read, so the worlds tab never shows an empty list and later code can take
        // the first entry.
        if (worlds.isEmpty()) { worldMgr.createWorld("我的世界", 1337L, WorldManager.ERA_CLASSIC, true); worlds = worldMgr.listWorlds(); }

        // Tab labels show counts read once while the dialog is built; each tab button rebuilds the
        // whole dialog, which refreshes the counts.
        Button worldsTab = McbeUiHelper.lightButton(this,"世界 ("+worlds.size()+")",v->showPlayTabs(0));
        Button friendsTab = McbeUiHelper.lightButton(this,"好友 ("+mpClient.discoveredHosts.size()+")",v->showPlayTabs(1));
        Button lanTab = McbeUiHelper.lightButton(this,"局域网服务器",v->showPlayTabs(2));
        Button closeBtn = McbeUiHelper.lightButton(this,"X",v->showMainMenu());
        worldsTab.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        friendsTab.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        lanTab.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        tabs.addView(worldsTab); tabs.addView(friendsTab); tabs.addView(lanTab); tabs.addView(closeBtn);
        dialogFrame.addView(tabs);

        // 内容容器
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(14,14,14,14); content.setBackgroundColor(Color.parseColor("#1E1E1E"));
        // Zero height with weight 1 lets the content fill all height left below the tab row.
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (tab==0) {
            content.addView(McbeUiHelper.lightButton(this,"新建世界", v->showCreateWorldDialog()));
            ScrollView wscroll = new ScrollView(this);
            LinearLayout wlist = new LinearLayout(this); wlist.setOrientation(LinearLayout.VERTICAL);
            // One card per saved world; each button lambda captures its own meta, so enter and
            // delete act on that card's world.
            for (WorldManager.WorldMeta meta : worlds) {
                LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL);
                card.setPadding(14,10,14,10); card.setGravity(Gravity.CENTER_VERTICAL);
                card.setBackgroundColor(Color.parseColor("#353535"));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cp.setMargins(0,6,0,6); card.setLayoutParams(cp);
                TextView name = new TextView(this);
                name.setText(meta.name+"\n"+(meta.survival?"生存模式":"创造模式")+" · "+WorldManager.getEraName(meta.era));
                name.setTextColor(Color.WHITE); name.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); name.setTextSize(13f);
                name.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
                Button enterBtn = McbeUiHelper.greenButton(this,"开始游戏", v->enterWorld(meta));
                enterBtn.setLayoutParams(new LinearLayout.LayoutParams(140,LinearLayout.LayoutParams.WRAP_CONTENT));
                // Deletes and rebuilds the worlds tab; deleting the last world makes the rebuild
                // create the default world again.
                Button delBtn = McbeUiHelper.lightButton(this,"删除", v->{ worldMgr.deleteWorld(meta.id); showPlayTabs(0); });
                delBtn.setLayoutParams(new LinearLayout.LayoutParams(130,LinearLayout.LayoutParams.WRAP_CONTENT));
                card.addView(name); card.addView(enterBtn); card.addView(delBtn);
                wlist.addView(card);
            }
            wscroll.addView(wlist); content.addView(wscroll);
        } else if (tab==1) {
            content.addView(McbeUiHelper.greenButton(this,"开启局域网房间 (UDP 19132)", v-> {
                // Hosts the first world in the list and enters it right away after starting the
                // host.
                WorldManager.WorldMeta host = worldMgr.listWorlds().get(0); mpClient.startHost(host.name);
                Toast.makeText(this,"已开启局域网联机 (UDP 19132)",Toast.LENGTH_SHORT).show(); enterWorld(host);
            }));
            // Keys of discoveredHosts are host IPs and values are the host worlds' names, shown
            // together on each join button.
            for (String ip : mpClient.discoveredHosts.keySet()) {
                String w = mpClient.discoveredHosts.get(ip);
                // Joining creates a local world named after the host's world, with seed 1337, the
                // classic era and survival on.
                content.addView(McbeUiHelper.lightButton(this,"加入: "+w+" ("+ip+")", v->{ mpClient.connectToIp(ip); enterWorld(worldMgr.createWorld(w,1337L,WorldManager.ERA_CLASSIC,true)); }));
            }
        } else {
            // Free-text IP entry for hosts that discovery did not find.
            EditText ipInp = new EditText(this); ipInp.setHint("输入房主局域网 IP (如 192.168.1.10)");
            ipInp.setTextColor(Color.WHITE); ipInp.setHintTextColor(Color.LTGRAY); content.addView(ipInp);
            content.addView(McbeUiHelper.greenButton(this,"加入服务器", v->{
                // The input is trimmed and an empty entry does nothing; otherwise the client
                // connects and a local world with fixed seed, era and survival mode is created and
                // entered.
                String ip = ipInp.getText().toString().trim(); if (!ip.isEmpty()) { mpClient.connectToIp(ip); enterWorld(worldMgr.createWorld("联机客户端",1337L,WorldManager.ERA_CLASSIC,true)); }
            }));
        }
        dialogFrame.addView(content);
        menuContainer.addView(dialogFrame);
    }

    // ── 新建世界 ──────────────────────────────────────────────────────────────
    private void showCreateWorldDialog() {
        // Collects name, seed, era and mode in an AlertDialog; nothing is created unless the
        // positive button is pressed.
        LinearLayout input = new LinearLayout(this); input.setOrientation(LinearLayout.VERTICAL);
        input.setPadding(24,16,24,16);
        EditText name = new EditText(this); name.setText("我的世界"); input.addView(name);
        // Default seed is the current time in milliseconds modulo 100000, so it falls in 0 to
        // 99999.
        EditText seed = new EditText(this); seed.setText(String.valueOf(System.currentTimeMillis()%100000L)); input.addView(seed);

        // Single-element arrays let the button lambdas change the selection, since lambdas cannot
        // assign captured locals.
        int[] selEra = {0};
        Button eraBtn = new Button(this); eraBtn.setText("世纪/生态: "+WorldManager.getEraName(selEra[0]));
        // Era cycles through 0, 1, 2, 3 and back to 0 on each press, and the label is redrawn from
        // the new value.
        eraBtn.setOnClickListener(v -> { selEra[0]=(selEra[0]+1)%4; eraBtn.setText("世纪/生态: "+WorldManager.getEraName(selEra[0])); });
        input.addView(eraBtn);

        boolean[] selMode = {true};
        Button modeBtn = new Button(this); modeBtn.setText("游戏模式: 生存");
        modeBtn.setOnClickListener(v -> { selMode[0]=!selMode[0]; modeBtn.setText("游戏模式: "+(selMode[0]?"生存":"创造")); });
        input.addView(modeBtn);

        new AlertDialog.Builder(this).setTitle("创建新世界").setView(input)
                .setPositiveButton("创建", (d,w) -> {
                    // A seed that does not parse as a long falls back to 1337: "abc" gives 1337,
                    // while "-5" parses to -5.
                    long s; try{ s=Long.parseLong(seed.getText().toString().trim()); }catch(Exception e){ s=1337L; }
                    WorldManager.WorldMeta n = worldMgr.createWorld(name.getText().toString(),s,selEra[0],selMode[0]);
                    // The new world is entered at once, skipping the world list.
                    enterWorld(n);
                }).setNegativeButton("取消",null).show();
    }

    // ── 设置菜单 (两列) ─────────────────────────────────────────────────────
    private void showSettingsMenu(int tabIndex) {
        // Tab 0 holds touch options, tab 1 video, tab 2 game. Each toggle flips its field and
        // rebuilds the same tab so the row shows the new state; sliders only update their label.
        menuContainer.removeAllViews();
        LinearLayout dialogFrame = new LinearLayout(this); dialogFrame.setOrientation(LinearLayout.VERTICAL);
        dialogFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialogFrame.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"), Color.WHITE, Color.parseColor("#585858"), Color.BLACK));
        int dmargW = Math.max(72, (int)(getResources().getDisplayMetrics().widthPixels * 0.055f)); dialogFrame.setPadding(dmargW, 20, dmargW, 20);

        // 标题头
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // Saves every setting, then either just hides the container to resume play when a world is
        // running, or returns to the main menu.
        Button backBtn = McbeUiHelper.lightButton(this,"<", v->{ saveSettings(); if (inGame) menuContainer.setVisibility(View.GONE); else showMainMenu(); });
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(this); title.setText("选项设定"); title.setTextColor(Color.parseColor("#2B2B2B"));
        title.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); title.setTextSize(18f); title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        head.addView(backBtn); head.addView(title); dialogFrame.addView(head);

        // 主区域
        LinearLayout cols = new LinearLayout(this); cols.setOrientation(LinearLayout.HORIZONTAL);
        cols.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // 左侧标签
        LinearLayout sidebar = new LinearLayout(this); sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setBackgroundColor(Color.parseColor("#212121")); sidebar.setPadding(10,10,10,10);
        sidebar.setLayoutParams(new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView gc = new TextView(this); gc.setText("控制"); gc.setTextColor(Color.parseColor("#999999")); gc.setTextSize(12f);
        sidebar.addView(gc);
        // The active tab is drawn as a green button and the others as light ones; every tab button
        // rebuilds the page.
        sidebar.addView(tabIndex==0 ? McbeUiHelper.greenButton(this,"触控", v->showSettingsMenu(0)) : McbeUiHelper.lightButton(this,"触控", v->showSettingsMenu(0)));
        TextView go = new TextView(this); go.setText("常规"); go.setTextColor(Color.parseColor("#999999")); go.setTextSize(12f); go.setPadding(0,12,0,0);
        sidebar.addView(go);
        sidebar.addView(tabIndex==1 ? McbeUiHelper.greenButton(this,"视频", v->showSettingsMenu(1)) : McbeUiHelper.lightButton(this,"视频", v->showSettingsMenu(1)));
        sidebar.addView(tabIndex==2 ? McbeUiHelper.greenButton(this,"游戏", v->showSettingsMenu(2)) : McbeUiHelper.lightButton(this,"游戏", v->showSettingsMenu(2)));

        // 右侧面板 + 滚动
        ScrollView scrollPanel = new ScrollView(this); scrollPanel.setFillViewport(true); scrollPanel.setBackgroundColor(Color.parseColor("#3B3B3B"));
        scrollPanel.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#3B3B3B")); panel.setPadding(24,18,24,36);
        // FrameLayout params because this panel's parent is a ScrollView, a FrameLayout subclass.
        panel.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (tabIndex==0) {
            panel.addView(McbeUiHelper.toggleRow(this,"分离控制 (十字准星)","开启后使用屏幕中央准星瞄准方块",renderer.splitControls,v->{ soundEngine.playClick(); renderer.splitControls=!renderer.splitControls; showSettingsMenu(0); }));
            panel.addView(McbeUiHelper.toggleRow(this,"自动跳跃","行走遇到一格高台阶时自动跳上",renderer.autoJump,v->{ soundEngine.playClick(); renderer.autoJump=!renderer.autoJump; showSettingsMenu(0); }));
            panel.addView(McbeUiHelper.toggleRow(this,"隐藏触控按键","隐藏左下方向键与右下跳跃键（适合外接键盘游玩）",renderer.hideTouchControls,v->{ soundEngine.playClick(); renderer.hideTouchControls=!renderer.hideTouchControls; showSettingsMenu(0); }));
            TextView tSens = new TextView(this); tSens.setTextColor(Color.WHITE); tSens.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); tSens.setText(String.format("触控灵敏度: %.1fx", renderer.sensitivity)); panel.addView(tSens);
            // Progress 0..16 maps to sensitivity 0.4..2.0 in steps of 0.1: a sensitivity of 1.0
            // gives progress (1.0-0.4)*10 = 6, and dragging to 16 gives 0.4+1.6 = 2.0.
            SeekBar skS = new SeekBar(this); skS.setMax(16); skS.setProgress((int)((renderer.sensitivity-0.4f)*10));
            skS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.sensitivity=0.4f+p*0.1f; tSens.setText(String.format("触控灵敏度: %.1fx",renderer.sensitivity)); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
            panel.addView(skS);

            TextView tHud = new TextView(this); tHud.setTextColor(Color.WHITE); tHud.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); tHud.setText("快捷栏与方向键缩放: "+(int)(renderer.hudScale*100)+"%"); panel.addView(tHud);
            // Progress 0..60 maps to HUD scale 0.70..1.30 in steps of 0.01: a scale of 1.0 starts
            // the bar at 30.
            SeekBar skHud = new SeekBar(this); skHud.setMax(60); skHud.setProgress((int)((renderer.hudScale-0.7f)*100));
            skHud.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.hudScale=0.7f+p*0.01f; tHud.setText("快捷栏与方向键缩放: "+(int)(renderer.hudScale*100)+"%"); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
            panel.addView(skHud);
        } else if (tabIndex==1) {
            TextView vD = new TextView(this); vD.setTextColor(Color.WHITE); vD.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); vD.setText("视野 (FOV): "+(int)renderer.fovDeg+"°"); panel.addView(vD);
            // Progress 0..45 maps to a field of view of 50..95 degrees: the default 70 starts the
            // bar at 20.
            SeekBar skV = new SeekBar(this); skV.setMax(45); skV.setProgress((int)renderer.fovDeg-50);
            skV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.fovDeg=50+p; vD.setText("视野 (FOV): "+(int)renderer.fovDeg+"°"); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
            panel.addView(skV);
            TextView rD = new TextView(this); rD.setTextColor(Color.WHITE); rD.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); rD.setText("渲染距离: "+renderer.renderDistance+" 区块"); panel.addView(rD);
            // Progress 0..3 maps to 2..5 chunks: the default distance of 3 starts the bar at 1.
            SeekBar skR = new SeekBar(this); skR.setMax(3); skR.setProgress(renderer.renderDistance-2);
            skR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.renderDistance=2+p; rD.setText("渲染距离: "+renderer.renderDistance+" 区块"); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
            panel.addView(skR);
            // The label is picked by cameraMode % 3 and each press advances the mode 0, 1, 2, 0;
            // the V and F5 keys and the on-screen button do the same.
            panel.addView(McbeUiHelper.lightButton(this,"视角模式: "+new String[]{"第一人称","第三人称 (后方)","第三人称 (前方)"}[renderer.cameraMode%3]+"  (点击切换 / F5)", v->{ soundEngine.playClick(); renderer.cameraMode=(renderer.cameraMode+1)%3; showSettingsMenu(1); }));
            panel.addView(McbeUiHelper.toggleRow(this,"视角晃动","行走时画面与手持物自然晃动",renderer.viewBobbing,v->{ soundEngine.playClick(); renderer.viewBobbing=!renderer.viewBobbing; showSettingsMenu(1); }));
            panel.addView(McbeUiHelper.toggleRow(this,"3D 精致云层","在高空渲染漂浮的 3D 方块云",renderer.fancyClouds,v->{ soundEngine.playClick(); renderer.fancyClouds=!renderer.fancyClouds; showSettingsMenu(1); }));
            panel.addView(McbeUiHelper.toggleRow(this,"极致画质 (阴影/光影/水波)","开启 2048 实时太阳阴影、冷暖光影、水面波纹与菲涅尔反光",renderer.ultraGraphics,v->{ soundEngine.playClick(); renderer.ultraGraphics=!renderer.ultraGraphics; showSettingsMenu(1); }));
            panel.addView(McbeUiHelper.toggleRow(this,"PTGI 光线追踪全局光照","开启多反弹全局光照、真实体积光丁达尔效应、8 采样柔和阴影与 ACES 电影色调（高画质，较耗性能）",renderer.ptgiEnabled,v->{ soundEngine.playClick(); renderer.ptgiEnabled=!renderer.ptgiEnabled; showSettingsMenu(1); }));
            // Flipping coloured occlusion marks every loaded chunk's mesh dirty so chunks rebuild
            // with the new setting.
            panel.addView(McbeUiHelper.toggleRow(this,"彩色光遮蔽 (染色玻璃透色)","开启后火把与太阳光穿过染色玻璃时会投射对应颜色的彩色光影",renderer.coloredOcclusion,v->{ soundEngine.playClick(); renderer.coloredOcclusion=!renderer.coloredOcclusion; for (WorldManager.Chunk ch : worldMgr.chunks.values()) ch.dirtyMesh=true; showSettingsMenu(1); }));
            panel.addView(McbeUiHelper.toggleRow(this,"方块实时反射 (云层/太阳/环境)","让玻璃、染色玻璃、黑曜石与矿石表面实时反射天空、流动云层与太阳高光",renderer.blockReflections,v->{ soundEngine.playClick(); renderer.blockReflections=!renderer.blockReflections; showSettingsMenu(1); }));
            TextView brightD = new TextView(this); brightD.setTextColor(Color.WHITE); brightD.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); brightD.setText("画面亮度: "+((int)(renderer.brightness*100))+"%"); panel.addView(brightD);
            SeekBar skBr = new SeekBar(this); skBr.setMax(100); skBr.setProgress((int)(renderer.brightness*100));
            // Progress 0..100 maps to brightness 0.0..1.0, and every change, including each step
            // of a drag, marks all loaded chunk meshes dirty.
            skBr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.brightness=p/100.0f; brightD.setText("画面亮度: "+(p)+"%"); for (WorldManager.Chunk ch : worldMgr.chunks.values()) ch.dirtyMesh=true; } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
            panel.addView(skBr);
            final TextView occSamplesTv = new TextView(this); occSamplesTv.setTextColor(Color.WHITE); occSamplesTv.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
            // The label maps the sample count to a subdivision size: 16 or more shows 8x8, 5 to 15
            // shows 4x4, 2 to 4 shows 2x2, and 1 shows 1x1; the default 3 reads 2x2.
            int lbl = renderer.occlusionSamples>=16 ? 8 : (renderer.occlusionSamples>=5 ? 4 : (renderer.occlusionSamples>=2 ? 2 : 1));
            occSamplesTv.setText("光遮蔽采样数: "+renderer.occlusionSamples+" ("+lbl+"x"+lbl+" 像素细分)"); panel.addView(occSamplesTv);
            // Progress 0..31 maps to 1..32 samples. Chunk meshes are marked dirty only when the
            // drag ends, not on each step as the brightness bar does.
            SeekBar skOcc = new SeekBar(this); skOcc.setMax(31); skOcc.setProgress(Math.max(0, Math.min(31, renderer.occlusionSamples - 1)));
            skOcc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean f){ renderer.occlusionSamples=p+1; int l = renderer.occlusionSamples>=16 ? 8 : (renderer.occlusionSamples>=5 ? 4 : (renderer.occlusionSamples>=2 ? 2 : 1)); occSamplesTv.setText("光遮蔽采样数: "+renderer.occlusionSamples+" ("+l+"x"+l+" 像素细分)"); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){ for (WorldManager.Chunk ch : worldMgr.chunks.values()) ch.dirtyMesh=true; } });
            panel.addView(skOcc);
        } else {
            // Sound is flipped before playClick, so the click is heard only when sound has just
            // been switched on.
            panel.addView(McbeUiHelper.toggleRow(this,"游戏音效","开启挖掘、放置、开关箱子与按钮音效",soundEngine.enabled,v->{ soundEngine.enabled=!soundEngine.enabled; soundEngine.playClick(); showSettingsMenu(2); }));
            panel.addView(McbeUiHelper.toggleRow(this,"显示坐标","在屏幕左上角显示当前 XYZ 坐标与群系",showCoords,v->{ showCoords=!showCoords; showSettingsMenu(2); }));
            // Survival mode is also written into the loaded world's metadata when there is one.
            panel.addView(McbeUiHelper.toggleRow(this,"生存模式","开启血量、饥饿度、工具挖掘速度与 3D 掉落物",renderer.survivalMode,v->{ renderer.survivalMode=!renderer.survivalMode; if (worldMgr.currentMeta!=null) worldMgr.currentMeta.survival=renderer.survivalMode; showSettingsMenu(2); }));
        }

        // The sidebar is wrapped in its own ScrollView, so its layout params are replaced with
        // FrameLayout params that suit that parent.
        ScrollView sideScroll = new ScrollView(this); sideScroll.setFillViewport(true); sideScroll.setBackgroundColor(Color.parseColor("#212121"));
        sideScroll.setLayoutParams(new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.MATCH_PARENT));
        sidebar.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sideScroll.addView(sidebar);

        scrollPanel.addView(panel);
        cols.addView(sideScroll);
        cols.addView(scrollPanel);
        dialogFrame.addView(cols);
        menuContainer.addView(dialogFrame);
    }

    /**
     * The inventory is reset to defaults first, then loadWorld receives the renderer's hotbar and
     * chest arrays, then the renderer sets itself up from the metadata. The inGame flags are
     * raised last, so input starts only after the world is in place.
     */
    private void enterWorld(WorldManager.WorldMeta meta) {
        renderer.resetDefaultInventory();
        worldMgr.loadWorld(meta, renderer.hotbar, renderer.chest);
        renderer.initFromWorld(meta);
        inGame=true; renderer.inGame=true;
        menuContainer.setVisibility(View.GONE);
        gameOverlay.setVisibility(View.VISIBLE);
    }

    // ── Movement helper ────────────────────────────────────────────────────────
    private boolean applyDpadTouch(float nx, float ny, float aspect, boolean fromDown) {
        float scale = renderer.getDpadH(aspect); float aspectNorm = scale / aspect; float cx = renderer.getDpadCx(aspect), cy = renderer.getDpadCy(aspect);
        float dx = nx - cx, dy = ny - cy;
        // The accepted box reaches 1.65 times the pad size from its centre; anything farther is
        // not a d-pad touch.
        if (Math.abs(dx) > aspectNorm*1.65f || Math.abs(dy) > scale*1.65f) return false;
        float thr = 0.45f;
        // Each axis snaps to -1, 0 or 1 with a dead zone of 0.45 pad sizes: with scale 0.2, dy =
        // 0.1 exceeds 0.09 and gives rawY = 1, while dy = 0.05 gives 0.
        float rawY = dy > scale*thr ? 1 : (dy < -scale*thr ? -1 : 0);
        float rawX = dx < -aspectNorm*thr ? -1 : (dx > aspectNorm*thr ? 1 : 0);
        if (fromDown) {
            // On a fresh press, the centre (both axes 0) toggles sneaking and turning sneak on
            // ends sprinting; a forward press less than 320 ms after the previous one starts
            // sprinting unless sneaking.
            if (rawX==0&&rawY==0) { renderer.sneaking=!renderer.sneaking; if(renderer.sneaking) renderer.sprinting=false; }
            else if (rawY>0.5f) { long n=System.currentTimeMillis(); if (n-lastFwdTapMs<320&&!renderer.sneaking) renderer.sprinting=true; lastFwdTapMs=n; }
        }
        // Written on every call, including finger moves, so sliding across the pad changes
        // direction without lifting.
        renderer.moveX=rawX; renderer.moveY=rawY; return true;
    }

    /**
     * Cancels a pending long press, frees all four finger roles and zeroes the renderer's held
     * inputs, so nothing stays pressed behind a menu. Sneaking and flying are left as they are.
     */
    private void resetTouchState() {
        handler.removeCallbacks(longPressMineTask);
        movePointerId=-1; lookPointerId=-1; minePointerId=-1; jumpPointerId=-1;
        touchMiningActive=false;
        if (renderer!=null) { renderer.moveX=0; renderer.moveY=0; renderer.miningHeld=false; renderer.jumpHeld=false; renderer.sprinting=false; }
    }

    /**
     * All touch handling for play runs through one listener on the GL view, routing each finger by
     * its pointer id.
     */
    private void setupTouchControls() {
        glView.setOnTouchListener((v,ev) -> {
            // Returning false outside play or while a menu is shown leaves those touches
            // unconsumed.
            if (!inGame||menuContainer.getVisibility()==View.VISIBLE) return false;
            int action=ev.getActionMasked(), idx=ev.getActionIndex(), pid=ev.getPointerId(idx);
            // Aspect falls back to 1.777 before the view has a height, avoiding a division by
            // zero.
            int w=v.getWidth(), h=v.getHeight(); float aspect=h>0?(float)w/h:1.777f;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                // On a new finger the regions are tested in a fixed order and the first match
                // wins: the top-right buttons, the hotbar, jump, the d-pad, and finally the
                // camera-look area.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    float tx=ev.getX(idx), ty=ev.getY(idx);
                    // Pixels become normalised coordinates with y pointing up: on a 1920x1080
                    // view, a touch at (1920, 0) gives (1, 1) and one at (960, 540) gives (0, 0).
                    float nx=(tx/w)*2-1, ny=1-(ty/h)*2;
                    // Button width in normalised x, divided by aspect so the buttons are square:
                    // at 16:9 it is about 0.096. Pause, command and camera buttons sit right to
                    // left in the strip with ny of 0.75 or more, each bound computed from this
                    // width.
                    float btnW=0.17f/aspect;
                    // 暂停按钮
                    if (ny>=0.75f&&nx>=0.93f-btnW-0.02f&&nx<=0.95f) { soundEngine.playClick(); onOpenPause(); return true; }
                    // 指令按钮
                    if (ny>=0.75f&&nx>=0.93f-btnW*2-0.035f&&nx<0.93f-btnW-0.01f) { soundEngine.playClick(); showCommandDialog(); return true; }
                    // 视角切换按钮
                    if (ny>=0.75f&&nx>=0.93f-3*btnW-0.055f&&nx<0.93f-btnW*2-0.035f) { soundEngine.playClick(); renderer.cameraMode=(renderer.cameraMode+1)%3; return true; }
                    // 快捷栏点击
                    float hbH=renderer.getHotbarH(aspect), hbW=renderer.getHotbarTotW(aspect), slW=hbW/10.0f, hbX=-hbW*0.5f;
                    // The hotbar is split into ten equal cells of hbW/10: cells 0 to 8 select a
                    // slot and cell 9 opens the inventory, so a touch at hbX+0.55*hbW picks slot
                    // 5. A touch outside those cells falls through to the later checks.
                    if (ny<=-0.97f+hbH+0.02f&&nx>=hbX&&nx<=hbX+hbW) { int slot=(int)((nx-hbX)/slW); if (slot>=0&&slot<9){ renderer.hotbarIdx=slot; return true; } if (slot==9) { onOpenInventory(); return true; } }
                    // 跳跃按钮区
                    float jumpSize=renderer.getJumpH(aspect), jumpNorm=jumpSize/aspect, jumpCX=renderer.getJumpCx(aspect), jumpCY=renderer.getDpadCy(aspect);
                    // Jump area is a square of 0.62 pad sizes around its centre. A second press
                    // within 320 ms toggles flight, but only outside survival mode. wantJump
                    // requests one jump, while jumpHeld stays true until this finger lifts.
                    if (!renderer.hideTouchControls && nx>=jumpCX-jumpNorm*0.62f&&nx<=jumpCX+jumpNorm*0.62f&&ny>=jumpCY-jumpSize*0.62f&&ny<=jumpCY+jumpSize*0.62f) {
                        long nw=System.currentTimeMillis(); if (!renderer.survivalMode&&nw-lastJumpTapMs<320) renderer.flying=!renderer.flying; lastJumpTapMs=nw;
                        jumpPointerId=pid; renderer.wantJump=true; renderer.jumpHeld=true; return true;
                    }
                    // 方向键区
                    if (!renderer.hideTouchControls && movePointerId==-1 && applyDpadTouch(nx,ny,aspect,true)) { movePointerId=pid; return true; }
                    // 空间区域 → 视角控制
                    if (lookPointerId==-1) {
                        // The first finger that lands nowhere else becomes the look finger; while
                        // it is held, further free fingers are ignored. The touch point is stored
                        // for screen-ray aiming, and without split controls the 220 ms long-press
                        // timer is restarted.
                        lookPointerId=pid; lookDownX=tx; lookDownY=ty; lookLastX=tx; lookLastY=ty;
                        lookDownTime=System.currentTimeMillis(); lookDragged=false; touchMiningActive=false;
                        renderer.touchNormX=nx; renderer.touchNormY=ny;
                        if (!renderer.splitControls) { handler.removeCallbacks(longPressMineTask); handler.postDelayed(longPressMineTask,220); }
                    }
                    break;
                }
                // MOVE events carry every pointer, so all of them are scanned and each is matched
                // to its role by id.
                case MotionEvent.ACTION_MOVE: {
                    for (int i=0;i<ev.getPointerCount();i++) {
                        int p=ev.getPointerId(i); float cx2=ev.getX(i), cy2=ev.getY(i);
                        float nx=(cx2/w)*2-1, ny=1-(cy2/h)*2;
                        // A move finger sliding off the pad stops movement but keeps the role, so
                        // sliding back onto the pad resumes without lifting.
                        if (p==movePointerId) { if (!applyDpadTouch(nx,ny,aspect,false)) { renderer.moveX=0; renderer.moveY=0; } }
                        else if (p==lookPointerId) {
                            // Moving more than 18 px from the press point marks a drag and cancels
                            // the pending long press, so the release is no longer a tap.
                            if (Math.hypot(cx2-lookDownX,cy2-lookDownY)>18) { lookDragged=true; handler.removeCallbacks(longPressMineTask); }
                            float dx2=cx2-lookLastX, dy2=cy2-lookLastY;
                            // Turning is 0.0045 radians per pixel times sensitivity: a 100 px
                            // swipe at sensitivity 1.0 turns 0.45 radians. Pitch is then clamped
                            // to plus or minus 1.48 radians, just short of straight up or down.
                            renderer.yaw-=dx2*0.0045f*renderer.sensitivity;
                            renderer.pitch=Math.max(-1.48f,Math.min(1.48f,renderer.pitch-dy2*0.0045f*renderer.sensitivity));
                            // While long-press mining, the aim point follows the finger.
                            if (touchMiningActive) { renderer.touchNormX=nx; renderer.touchNormY=ny; }
                            lookLastX=cx2; lookLastY=cy2;
                        }
                    }
                    break;
                }
                // A cancelled gesture ends every finger at once, so every role is released.
                case MotionEvent.ACTION_CANCEL: resetTouchState(); break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // UP and POINTER_UP release whichever role the lifting pointer held.
                    if (pid==movePointerId) { movePointerId=-1; renderer.moveX=0; renderer.moveY=0; renderer.sprinting=false; }
                    else if (pid==lookPointerId) {
                        // Releasing the look finger cancels any pending long press. If mining had
                        // started it stops; otherwise a press under 220 ms with no drag and no
                        // split controls counts as a tap and asks the renderer to place or use at
                        // the touch point.
                        handler.removeCallbacks(longPressMineTask);
                        if (touchMiningActive) { touchMiningActive=false; renderer.miningHeld=false; }
                        else if (!lookDragged&&!renderer.splitControls&&System.currentTimeMillis()-lookDownTime<220) { renderer.useScreenRay=true; renderer.wantPlaceOrUse=true; }
                        lookPointerId=-1;
                    } else if (pid==minePointerId) { minePointerId=-1; renderer.miningHeld=false; }
                    else if (pid==jumpPointerId) { jumpPointerId=-1; renderer.jumpHeld=false; }
                    break;
                }
            }
            // Returning true keeps this view receiving the later events of each gesture it
            // accepted.
            return true;
        });
    }

    // ── UiCallback 实现 ────────────────────────────────────────────────────────
    @Override public void onStatusChanged(String text) {
        // May be called off the UI thread, so the update is posted. Visibility is reapplied with
        // each text, so the coordinate toggle takes effect on the next status update.
        runOnUiThread(() -> { if (statusText!=null) { statusText.setVisibility(showCoords?View.VISIBLE:View.GONE); statusText.setText(text); } });
    }

    private void showCommandDialog() {
        // Posted to the UI thread and starts by resetting touch state, since the dialog takes
        // focus while a finger may still be down.
        runOnUiThread(() -> {
            resetTouchState();
            LinearLayout input = new LinearLayout(this); input.setOrientation(LinearLayout.VERTICAL); input.setPadding(20,14,20,14);
            EditText cmd = new EditText(this); cmd.setHint("输入指令 (如 /time set day, /weather rain, /give tnt)");
            input.addView(cmd);

            LinearLayout quick1 = new LinearLayout(this); quick1.setOrientation(LinearLayout.HORIZONTAL);
            // Quick buttons act at once and leave the dialog open: day sets worldTime to 0.22 and
            // night to 0.72.
            Button dayBtn=new Button(this); dayBtn.setText("白天"); dayBtn.setOnClickListener(x->{ renderer.worldTime=0.22f; Toast.makeText(this,"已设为白天",Toast.LENGTH_SHORT).show(); });
            Button nightBtn=new Button(this); nightBtn.setText("黑夜"); nightBtn.setOnClickListener(x->{ renderer.worldTime=0.72f; Toast.makeText(this,"已设为黑夜(怪物出没)",Toast.LENGTH_SHORT).show(); });
            Button rainBtn=new Button(this); rainBtn.setText("雨雪开关"); rainBtn.setOnClickListener(x->{ renderer.weatherRain=!renderer.weatherRain; Toast.makeText(this,renderer.weatherRain?"开始下雨/雪":"天气放晴",Toast.LENGTH_SHORT).show(); });
            quick1.addView(dayBtn); quick1.addView(nightBtn); quick1.addView(rainBtn); input.addView(quick1);

            LinearLayout quick2 = new LinearLayout(this); quick2.setOrientation(LinearLayout.HORIZONTAL);
            Button tnt=new Button(this); tnt.setText("+TNT"); tnt.setOnClickListener(x->{ renderer.giveItem(ItemBlock.BLK_TNT,16); Toast.makeText(this,"获得 TNT x16",Toast.LENGTH_SHORT).show(); });
            Button food=new Button(this); food.setText("+烤牛排"); food.setOnClickListener(x->{ renderer.giveItem(ItemBlock.ITEM_STEAK,16); Toast.makeText(this,"获得 烤牛排 x16",Toast.LENGTH_SHORT).show(); });
            Button armor=new Button(this); armor.setText("+铁胸甲"); armor.setOnClickListener(x->{ renderer.giveItem(ItemBlock.ITEM_IRON_CHESTPLATE,1); Toast.makeText(this,"获得 铁胸甲",Toast.LENGTH_SHORT).show(); });
            // Sets health and hunger to 20, the same values the heal command and respawn use.
            Button full=new Button(this); full.setText("满血"); full.setOnClickListener(x->{ renderer.health=20; renderer.hunger=20; Toast.makeText(this,"生命与饥饿已回满",Toast.LENGTH_SHORT).show(); });
            quick2.addView(tnt); quick2.addView(food); quick2.addView(armor); quick2.addView(full); input.addView(quick2);

            // 维度快捷按钮
            LinearLayout quick3 = new LinearLayout(this); quick3.setOrientation(LinearLayout.HORIZONTAL);
            // Each dimension button calls enterDimension with its constant; the renderer does the
            // switching.
            Button nether=new Button(this); nether.setText("去下界"); nether.setOnClickListener(x->{ renderer.enterDimension(WorldManager.DIM_NETHER); Toast.makeText(this,"已传送至下界地狱堡垒!",Toast.LENGTH_SHORT).show(); });
            Button end=new Button(this); end.setText("去末地打龙"); end.setOnClickListener(x->{ renderer.enterDimension(WorldManager.DIM_END); Toast.makeText(this,"已传送至末地! 末影龙出现!",Toast.LENGTH_SHORT).show(); });
            Button over=new Button(this); over.setText("回主世界"); over.setOnClickListener(x->{ renderer.enterDimension(WorldManager.DIM_OVERWORLD); Toast.makeText(this,"已返回主世界",Toast.LENGTH_SHORT).show(); });
            Button endStuff=new Button(this); endStuff.setText("+珍珠/黑曜石"); endStuff.setOnClickListener(x->{ renderer.giveItem(ItemBlock.ITEM_ENDER_PEARL,16); renderer.giveItem(ItemBlock.BLK_OBSIDIAN,16); Toast.makeText(this,"获得 末影珍珠x16 + 黑曜石x16",Toast.LENGTH_SHORT).show(); });
            quick3.addView(nether); quick3.addView(end); quick3.addView(over); quick3.addView(endStuff); input.addView(quick3);

            new AlertDialog.Builder(this).setTitle("指令控制台 (Slash Commands)").setView(input)
                    .setPositiveButton("执行", (d,w) -> {
                        // The command is trimmed and lower-cased, then matched by substring in
                        // this order, first match only: "/time set day" hits "day", "/weather
                        // clear" hits "clear", and "/give diamond" gives 16 diamonds. Text
                        // matching nothing does nothing.
                        String c = cmd.getText().toString().trim().toLowerCase();
                        if (c.contains("day")) renderer.worldTime=0.22f;
                        else if (c.contains("night")) renderer.worldTime=0.72f;
                        else if (c.contains("rain")) renderer.weatherRain=true;
                        else if (c.contains("clear")) renderer.weatherRain=false;
                        else if (c.contains("gamemode 1")) renderer.survivalMode=false;
                        else if (c.contains("gamemode 0")) renderer.survivalMode=true;
                        else if (c.contains("tnt")) renderer.giveItem(ItemBlock.BLK_TNT,16);
                        else if (c.contains("steak")) renderer.giveItem(ItemBlock.ITEM_STEAK,16);
                        else if (c.contains("torch")) renderer.giveItem(ItemBlock.BLK_TORCH,32);
                        else if (c.contains("armor")) renderer.giveItem(ItemBlock.ITEM_IRON_CHESTPLATE,1);
                        else if (c.contains("diamond")) renderer.giveItem(ItemBlock.ITEM_DIAMOND,16);
                        else if (c.contains("heal")) { renderer.health=20; renderer.hunger=20; }
                    }).setNegativeButton("关闭",null).show();
        });
    }

    @Override public void onOpenPause() {
        // Posted to the UI thread because the renderer may call it; resets touch first so no input
        // stays held under the menu.
        runOnUiThread(() -> {
            resetTouchState();
            menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();
            LinearLayout pause = new LinearLayout(this); pause.setOrientation(LinearLayout.VERTICAL);
            pause.setPadding(28,22,28,22); pause.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"),Color.WHITE,Color.parseColor("#585858"),Color.BLACK));
            pause.setLayoutParams(new LinearLayout.LayoutParams(520, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView title = new TextView(this); title.setText("游戏菜单"); title.setTextColor(Color.parseColor("#2B2B2B"));
            title.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); title.setTextSize(18f); pause.addView(title);
            // Resume only hides the container; the world and the inGame flags stay as they are.
            pause.addView(McbeUiHelper.greenButton(this,"继续游戏", v->menuContainer.setVisibility(View.GONE)));
            pause.addView(McbeUiHelper.lightButton(this,"选项设定", v->{ soundEngine.playClick(); showSettingsMenu(0); }));
            pause.addView(McbeUiHelper.lightButton(this,"保存并退出", v-> {
                // Saves position, health, hunger, hotbar and chest, stops networking, then returns
                // to the main menu, which clears inGame.
                worldMgr.saveWorld(renderer.px, renderer.py, renderer.pz, renderer.health, renderer.hunger, renderer.hotbar, renderer.chest);
                mpClient.stop(); showMainMenu();
            }));
            menuContainer.addView(pause);
        });
    }

    // ── 合成配方 ──────────────────────────────────────────────────────────────
    private static class Recipe {
        /**
         * One output id and count plus up to two inputs with counts. in2 equal to 0 means a single
         * input, and tableOnly hides the recipe from the inventory's 2x2 book.
         */
        final int outId, outCnt, in1, c1, in2, c2; final boolean tableOnly;
        Recipe(int o, int oc, int ia, int ca, int ib, int cb, boolean table) {
            outId=o; outCnt=oc; in1=ia; c1=ca; in2=ib; c2=cb; tableOnly=table;
        }
    }
    /**
     * Recipes shown in the recipe book; only in1 and in2 are checked and consumed, with no grid
     * layout involved.
     */
    private static final Recipe[] CRAFT_RECIPES = {
            new Recipe(ItemBlock.BLK_OAK_PLANK,4,ItemBlock.BLK_OAK_BARK,1,0,0,false),
            new Recipe(ItemBlock.ITEM_STICK,4,ItemBlock.BLK_OAK_PLANK,2,0,0,false),
            new Recipe(ItemBlock.BLK_CRAFTING_TABLE,1,ItemBlock.BLK_OAK_PLANK,4,0,0,false),
            new Recipe(ItemBlock.ITEM_WOOD_PICK,1,ItemBlock.BLK_OAK_PLANK,3,ItemBlock.ITEM_STICK,2,true),
            new Recipe(ItemBlock.ITEM_STONE_PICK,1,ItemBlock.BLK_COBBLESTONE,3,ItemBlock.ITEM_STICK,2,true),
            new Recipe(ItemBlock.ITEM_IRON_PICK,1,ItemBlock.ITEM_IRON_INGOT,3,ItemBlock.ITEM_STICK,2,true),
            new Recipe(ItemBlock.ITEM_WOOD_AXE,1,ItemBlock.BLK_OAK_PLANK,3,ItemBlock.ITEM_STICK,2,true),
            new Recipe(ItemBlock.ITEM_WOOD_SHOVEL,1,ItemBlock.BLK_OAK_PLANK,1,ItemBlock.ITEM_STICK,2,true),
            new Recipe(ItemBlock.ITEM_IRON_SWORD,1,ItemBlock.ITEM_IRON_INGOT,2,ItemBlock.ITEM_STICK,1,true),
            new Recipe(ItemBlock.BLK_FURNACE,1,ItemBlock.BLK_COBBLESTONE,8,0,0,true),
            new Recipe(ItemBlock.BLK_CHEST,1,ItemBlock.BLK_OAK_PLANK,8,0,0,true),
            new Recipe(ItemBlock.BLK_TORCH,4,ItemBlock.ITEM_COAL,1,ItemBlock.ITEM_STICK,1,false),
            new Recipe(ItemBlock.BLK_TNT,1,ItemBlock.BLK_SAND,4,ItemBlock.ITEM_COAL,4,true),
            new Recipe(ItemBlock.ITEM_IRON_CHESTPLATE,1,ItemBlock.ITEM_IRON_INGOT,8,0,0,true)
    };

    /**
     * Furnace recipes: each one has two inputs and both are consumed on smelting.
     */
    private static final Recipe[] FURNACE_RECIPES = {
            new Recipe(ItemBlock.ITEM_IRON_INGOT,1,ItemBlock.BLK_IRON_ORE,1,ItemBlock.ITEM_COAL,1,false),
            new Recipe(ItemBlock.BLK_GLASS,1,ItemBlock.BLK_SAND,1,ItemBlock.ITEM_COAL,1,false),
            new Recipe(ItemBlock.BLK_GLASS_RED,4,ItemBlock.BLK_GLASS,4,ItemBlock.BLK_BRICK,1,false),
            new Recipe(ItemBlock.BLK_GLASS_BLUE,4,ItemBlock.BLK_GLASS,4,ItemBlock.ITEM_DIAMOND,1,false),
            new Recipe(ItemBlock.BLK_GLASS_GREEN,4,ItemBlock.BLK_GLASS,4,ItemBlock.BLK_OAK_LEAVES,1,false),
            new Recipe(ItemBlock.BLK_GLASS_YELLOW,4,ItemBlock.BLK_GLASS,4,ItemBlock.BLK_SAND,1,false),
            new Recipe(ItemBlock.BLK_GLASS_PURPLE,4,ItemBlock.BLK_GLASS,4,ItemBlock.BLK_OBSIDIAN,1,false),
            new Recipe(ItemBlock.BLK_STONE,1,ItemBlock.BLK_COBBLESTONE,1,ItemBlock.ITEM_COAL,1,false)
    };

    /**
     * Counts each input across the whole inventory through renderer.countItem; the second input is
     * skipped when its id is 0. For planks, 1 bark is enough.
     */
    private boolean canCraft(Recipe r) {
        return renderer.countItem(r.in1) >= r.c1 && (r.in2==0 || renderer.countItem(r.in2)>=r.c2);
    }

    // ── 选格点击处理 ──────────────────────────────────────────────────────────
    private interface SlotTapListener { void onTap(int slotIndex); }
    /**
     * Index of the slot picked by the first tap, or -1 when nothing is selected; selectedFromChest
     * says which array it belongs to.
     */
    private int selectedSlotIdx = -1;
    private boolean selectedFromChest = false;
    private boolean splitHalfMode = false; // toggled by the split button in the action bar
    /**
     * Two-tap moves. The first tap selects a non-empty slot, and a tap on an empty slot with
     * nothing selected only refreshes. The second tap on the same slot deselects; any other slot
     * gets the selected stack, and selection and split mode always end.
     */
    private void handleSlotInteraction(ItemBlock.Slot[] src, boolean isChest, int idx, Runnable refresh) {
        if (selectedSlotIdx == -1) {
            if (src[idx].id>0&&src[idx].count>0) { selectedSlotIdx=idx; selectedFromChest=isChest; splitHalfMode=false; }
            refresh.run(); return;
        }
        // second tap — pick up or trade
        ItemBlock.Slot[] other = selectedFromChest ? renderer.chest : renderer.hotbar;
        if (selectedFromChest==isChest&&selectedSlotIdx==idx) { selectedSlotIdx=-1; splitHalfMode=false; refresh.run(); return; }
        // s1 comes from the array of the first tap and s2 from the array just tapped, so moves
        // work across hotbar and chest.
        ItemBlock.Slot s1 = other[selectedSlotIdx], s2 = src[idx];
        // split half: if splitHalfMode and target is empty, put half the stack
        if (splitHalfMode && s1.count>1 && (s2.id==0||s2.count<=0)) {
            // Split sends half (rounded down) to an empty target: 7 items leave 4 in place and put
            // 3 in the target. A single item, or a non-empty target, falls through to the other
            // branches.
            int half = s1.count/2;
            s1.count -= half;
            src[idx] = new ItemBlock.Slot(s1.id, half);
        } else if (s2.id!=0&&s2.count>0) {
            // stack merging: same item, stackable, not tool
            if (s2.id==s1.id && !ItemBlock.isTool(s2.id) && s2.count<64) {
                // Merging fills the target up to 64: a target of 60 and a source of 10 end at 64
                // and 6. A source emptied by the merge is replaced with an empty slot.
                int need = 64 - s2.count;
                int transfer = Math.min(s1.count, need);
                s2.count += transfer;
                s1.count -= transfer;
                if (s1.count<=0) other[selectedSlotIdx] = new ItemBlock.Slot(0,0);
            } else {
                // Different items, tools, or a full target of 64 swap places.
                src[idx]=s1; other[selectedSlotIdx]=s2;
            }
        } else {
            // An empty target takes the whole stack and the source becomes empty.
            src[idx]=s1; other[selectedSlotIdx]=new ItemBlock.Slot(0,0);
        }
        selectedSlotIdx=-1; splitHalfMode=false;
        refresh.run();
    }

    /**
     * Builds one row of count slots starting at start. An index past the array end gives an inert
     * empty view, and a slot is highlighted only when both its index and its array match the
     * selection.
     */
    private LinearLayout buildSlotGridRow(ItemBlock.Slot[] slots, boolean fromChest, int start, int count, int size, Runnable refresh) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i=0;i<count;i++) { int idx=start+i;
            if (idx<slots.length) { ItemBlock.Slot s=slots[idx];
                boolean sel = (selectedSlotIdx==idx&&selectedFromChest==fromChest);
                row.addView(McbeUiHelper.createItemSlotView(this,s.id,s.count,s.durability,size,sel, v->handleSlotInteraction(slots,fromChest,idx,refresh)));
            } else row.addView(McbeUiHelper.createItemSlotView(this,0,0,0,size,false,null));
        }
        return row;
    }

    // ── Helper: full 36-slot inventory block (27 main + 9 hotbar) ─────────────────
    private LinearLayout buildFull36InventoryBlock(int slotSize, Runnable refresh) {
        // The hotbar array holds 36 slots: indices 9 to 35 are drawn as three rows of nine on top
        // (row 2 covers 27 to 35), and 0 to 8, the hotbar proper, sit at the bottom after a
        // spacer.
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        // Main 3 rows (indices 9-35)
        for (int row=0; row<3; row++) block.addView(buildSlotGridRow(renderer.hotbar, false, 9+row*9, 9, slotSize, refresh));
        // Spacer
        View div = new View(this); div.setLayoutParams(new LinearLayout.LayoutParams(10,10)); block.addView(div);
        // Hotbar row (indices 0-8)
        block.addView(buildSlotGridRow(renderer.hotbar, false, 0, 9, slotSize, refresh));
        return block;
    }

    /**
     * Bottom bar shared by the crafting, furnace and chest screens; each button rebuilds the
     * calling screen through refresh.
     */
    private LinearLayout buildInventoryActionBar(Runnable refresh) {
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(0,6,0,0);

        String selHint = "点击物品格即可移动/交换/合并";
        // The hint names the selected item and count, and notes split mode when it is on.
        if (selectedSlotIdx!=-1) { ItemBlock.Slot cur=(selectedFromChest?renderer.chest:renderer.hotbar)[selectedSlotIdx]; if(cur.id>0&&cur.count>0) selHint="已选中: "+ItemBlock.getName(cur.id)+" x"+cur.count+(splitHalfMode?" [拆分模式]":""); }
        TextView hintTV = new TextView(this); hintTV.setText(selHint); hintTV.setTextColor(Color.parseColor("#2B2B2B")); hintTV.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); hintTV.setTextSize(12f);
        hintTV.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        bottom.addView(hintTV);

        // 拆分开关按钮
        Button splitBtn = splitHalfMode ? McbeUiHelper.greenButton(this,"拆分 1/2: 开", v->{ splitHalfMode=false; refresh.run(); })
                : McbeUiHelper.lightButton(this,"拆分 1/2", v->{ if(selectedSlotIdx!=-1){ splitHalfMode=true; refresh.run(); } });
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); sbp.setMargins(12,0,12,0); splitBtn.setLayoutParams(sbp); bottom.addView(splitBtn);

        // Split mode turns on only while a slot is selected. Drop throws the whole selected stack
        // through renderer.dropFromPlayer, then empties the slot and clears the selection.
        Button dropBtn = McbeUiHelper.lightButton(this,"丢弃", v->{ if(selectedSlotIdx!=-1){ ItemBlock.Slot[] src=selectedFromChest?renderer.chest:renderer.hotbar; ItemBlock.Slot drop=src[selectedSlotIdx]; if(drop.id>0&&drop.count>0){ renderer.dropFromPlayer(drop.id,drop.count); src[selectedSlotIdx]=new ItemBlock.Slot(0,0); selectedSlotIdx=-1; splitHalfMode=false; refresh.run(); } } });
        dropBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)); bottom.addView(dropBtn);
        return bottom;
    }

    // ── 工作台 / 生存合成modal ──────────────────────────────────────────────
    @Override public void onOpenInventory() { selectedSlotIdx=-1; splitHalfMode=false; openCraftingModal(false, 0, !renderer.survivalMode); }
    /**
     * The crafting table opens in recipe mode, which adds the table-only recipes and the 3x3 grid.
     */
    @Override public void onOpenCraftingTable() { selectedSlotIdx=-1; splitHalfMode=false; openCraftingModal(true, 0, false); }
    private void openCraftingModal(boolean isTable, int recId, boolean creative) {
        runOnUiThread(() -> {
            resetTouchState(); menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();
            // refresh reopens this modal with the same arguments, rebuilding every view from the
            // current inventory after each change.
            Runnable refresh = () -> openCraftingModal(isTable, recId, creative);
            LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);

            DisplayMetrics dmCraft = getResources().getDisplayMetrics();
            int dyMarginCraft = Math.max(20, (int)(dmCraft.heightPixels * 0.03f));
            int dxMarginCraft = Math.max(72, (int)(dmCraft.widthPixels * 0.055f));
            main.setPadding(dxMarginCraft, dyMarginCraft, dxMarginCraft, dyMarginCraft);

            // Space left inside the margins, used to size the slots below.
            int availWCraft = dmCraft.widthPixels - dxMarginCraft * 2;
            int availHCraft = dmCraft.heightPixels - dyMarginCraft * 2;

            // Book slots take 35% of the free width minus 32 px, split for four per row, with a 72
            // px floor: 2000 px free gives (700-32)/4.25 = 157 px.
            int optimalSlotSizeCraft = Math.max(72, (int)(( (availWCraft * 0.35f) - (4 * 8) ) / 4.25f));
            // Grid cells take the smaller of (62% of free width minus 28)/9.35 and 13.5% of free
            // height, at least 64: 2000 by 1000 px gives 129 against 135, so 129 px.
            int optimalGridCellSizeCraft = Math.max(64, Math.min((int)(( (availWCraft * 0.62f) - 28 ) / 9.35f), (int)(availHCraft * 0.135f)));

            main.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"),Color.WHITE,Color.parseColor("#585858"),Color.BLACK));

            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Title bar
            LinearLayout titleBar = new LinearLayout(this); titleBar.setOrientation(LinearLayout.HORIZONTAL); titleBar.setGravity(Gravity.CENTER_VERTICAL);
            TextView titleTV = new TextView(this); String ct = isTable?"工作台":creative?"创造背包":"生存背包";
            titleTV.setText(ct); titleTV.setTextColor(Color.parseColor("#2B2B2B")); titleTV.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); titleTV.setTextSize(16f);
            titleTV.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); titleBar.addView(titleTV);
            // Mode tabs (inventory only, not crafting table)
            if (!isTable) {
                Button ctabS = !creative ? McbeUiHelper.greenButton(this,"配方书",v->openCraftingModal(false,recId,false)) : McbeUiHelper.lightButton(this,"配方书",v->openCraftingModal(false,recId,false));
                LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); p1.setMargins(8,0,8,0); ctabS.setLayoutParams(p1); titleBar.addView(ctabS);
                if (!renderer.survivalMode) {
                    Button ctabC = creative ? McbeUiHelper.greenButton(this,"创造物品",v->openCraftingModal(false,recId,true)) : McbeUiHelper.lightButton(this,"创造物品",v->openCraftingModal(false,recId,true));
                    LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); p2.setMargins(8,0,8,0); ctabC.setLayoutParams(p2); titleBar.addView(ctabC);
                }
            }
            Button closeBtn = McbeUiHelper.lightButton(this,"X", v->{ selectedSlotIdx=-1; menuContainer.setVisibility(View.GONE); });
            LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); cp.setMargins(10,0,0,0); closeBtn.setLayoutParams(cp);
            titleBar.addView(closeBtn); main.addView(titleBar);

            // Left panel = recipe book / creative items
            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.HORIZONTAL);
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            ScrollView bookSc = new ScrollView(this); bookSc.setBackgroundColor(Color.parseColor("#585858")); bookSc.setPadding(8,8,8,8);
            bookSc.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.78f));
            LinearLayout bookInner = new LinearLayout(this); bookInner.setOrientation(LinearLayout.VERTICAL);
            // Creative catalog in rows of four; tapping gives 1 of a tool or 64 of anything else,
            // shows a toast, then rebuilds.
            if (creative && !renderer.survivalMode) {
                LinearLayout cRow=null;
                for (int ci=0;ci<CREATIVE_CATALOG.length;ci++) { int id=CREATIVE_CATALOG[ci]; if(ci%4==0){ cRow=new LinearLayout(this); cRow.setOrientation(LinearLayout.HORIZONTAL); bookInner.addView(cRow); }
                    int cntCreat = ItemBlock.isTool(id)?1:64;
                    cRow.addView(McbeUiHelper.createItemSlotView(this,id,cntCreat,0,optimalSlotSizeCraft,false, v->{ renderer.giveItem(id,cntCreat); Toast.makeText(this,"+ "+ItemBlock.getName(id),Toast.LENGTH_SHORT).show(); refresh.run(); }));
                }
            } else {
                // rn counts only the recipes actually shown, so a new row starts every four
                // visible entries even when table-only recipes are skipped. Craftable outputs are
                // highlighted, and a tap reopens the modal with that recipe selected.
                LinearLayout rRow=null; int rn=0;
                for (int i=0;i<CRAFT_RECIPES.length;i++) { Recipe r=CRAFT_RECIPES[i];
                    if (r.tableOnly&&!isTable) continue; if(rn%4==0){ rRow=new LinearLayout(this); rRow.setOrientation(LinearLayout.HORIZONTAL); bookInner.addView(rRow); } rn++;
                    boolean ok2=canCraft(r); int fi=i;
                    rRow.addView(McbeUiHelper.createItemSlotView(this,r.outId,r.outCnt,0,optimalSlotSizeCraft,ok2, v->openCraftingModal(isTable,fi,false)));
                }
            }
            bookSc.addView(bookInner); content.addView(bookSc);

            // Right panel = grid + arrow + result + full inventory
            LinearLayout rightP = new LinearLayout(this); rightP.setOrientation(LinearLayout.VERTICAL); rightP.setPadding(14,6,6,4);
            rightP.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.45f));

            LinearLayout gridRow = new LinearLayout(this); gridRow.setOrientation(LinearLayout.HORIZONTAL); gridRow.setGravity(Gravity.CENTER_VERTICAL);

            // Armor column + avatar (inventory only)
            if (!isTable) {
                LinearLayout armorCol = new LinearLayout(this); armorCol.setOrientation(LinearLayout.VERTICAL);
                for (int ai=0;ai<4;ai++) {
                    // Four armour slots, of which only the second is ever filled, with the iron
                    // chestplate when equipped; tapping it unequips and returns the chestplate to
                    // the inventory.
                    if (ai==1 && renderer.armorEquipped) armorCol.addView(McbeUiHelper.createItemSlotView(this,ItemBlock.ITEM_IRON_CHESTPLATE,1,0,(int)(optimalGridCellSizeCraft*0.56f),true, v->{ renderer.armorEquipped=false; renderer.giveItem(ItemBlock.ITEM_IRON_CHESTPLATE,1); refresh.run(); }));
                    else armorCol.addView(McbeUiHelper.createItemSlotView(this,0,0,0,(int)(optimalGridCellSizeCraft*0.56f),false,null));
                } gridRow.addView(armorCol);

                // Character avatar
                FrameLayout skinBox = new FrameLayout(this); skinBox.setBackgroundColor(Color.parseColor("#181818"));
                LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams((int)(optimalGridCellSizeCraft*1.45f),(int)(optimalGridCellSizeCraft*2.35f));
                sp2.setMargins(6,0,6,0); skinBox.setLayoutParams(sp2);
                ImageView av = McbeUiHelper.createSteveAvatar(this);
                av.setLayoutParams(new FrameLayout.LayoutParams((int)(optimalGridCellSizeCraft*1.15f),(int)(optimalGridCellSizeCraft*2.15f),Gravity.CENTER));
                skinBox.addView(av); gridRow.addView(skinBox);
                gridRow.addView(McbeUiHelper.createItemSlotView(this,0,0,0,(int)(optimalGridCellSizeCraft*0.72f),false,null));
            }

            // Recipe grid
            Recipe selRec = CRAFT_RECIPES[Math.min(recId,CRAFT_RECIPES.length-1)];
            LinearLayout arrowWrap = new LinearLayout(this); arrowWrap.setOrientation(LinearLayout.HORIZONTAL); arrowWrap.setGravity(Gravity.CENTER_VERTICAL); arrowWrap.setPadding(16,0,0,0);
            // selRec above clamps recId to the last recipe. The grid is 3x3 at a table and 2x2
            // otherwise, yet only the first row is filled: in1 at the left, in2 beside it when
            // present, each highlighted when enough is owned.
            int gridDim = isTable?3:2;
            LinearLayout gridWrapper = new LinearLayout(this); gridWrapper.setOrientation(LinearLayout.VERTICAL);
            for (int gr=0;gr<gridDim;gr++) { LinearLayout grRow=new LinearLayout(this); grRow.setOrientation(LinearLayout.HORIZONTAL);
                for (int gc=0;gc<gridDim;gc++) { int gid2=0,cnt2=0;
                    if(gr==0&&gc==0){gid2=selRec.in1;cnt2=selRec.c1;} else if(gr==0&&gc==1&&selRec.in2>0){gid2=selRec.in2;cnt2=selRec.c2;}
                    boolean ok2=(gid2>0)&&(renderer.countItem(gid2)>=cnt2);
                    grRow.addView(McbeUiHelper.createItemSlotView(this,gid2,cnt2,0,(int)(isTable?optimalGridCellSizeCraft*0.78f:optimalGridCellSizeCraft*0.92f),ok2,null));
                } gridWrapper.addView(grRow); }
            arrowWrap.addView(gridWrapper);
            TextView arrow = new TextView(this); arrow.setText(" -> "); arrow.setTextColor(Color.parseColor("#2B2B2B")); arrow.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); arrow.setTextSize(18f); arrowWrap.addView(arrow);
            // The result slot is highlighted when craftable, and canCraft is checked again on tap
            // before consuming both inputs and giving the output.
            boolean craftable=canCraft(selRec);
            View resV = McbeUiHelper.createItemSlotView(this,selRec.outId,selRec.outCnt,0,(int)(optimalGridCellSizeCraft*1.12f),craftable, v->{
                if (canCraft(selRec)) { renderer.consumeItem(selRec.in1,selRec.c1); if(selRec.in2>0) renderer.consumeItem(selRec.in2,selRec.c2); renderer.giveItem(selRec.outId,selRec.outCnt); soundEngine.playClick(); refresh.run(); }
                else Toast.makeText(this,"材料不足!",Toast.LENGTH_SHORT).show();
            }); arrowWrap.addView(resV);
            gridRow.addView(arrowWrap); rightP.addView(gridRow);

            // Full inventory block
            LinearLayout fullSlots = buildFull36InventoryBlock(optimalGridCellSizeCraft, refresh);
            fullSlots.setPadding(0,8,0,0); rightP.addView(fullSlots);

            rightP.addView(buildInventoryActionBar(refresh));
            content.addView(rightP); main.addView(content);
            menuContainer.addView(main);
        });
    }

    // ── 熔炉 GUI ────────────────────────────────────────────────────────────
    @Override public void onOpenFurnace() { selectedSlotIdx=-1; splitHalfMode=false; openFurnaceModal(0); }
    /**
     * Same layout as the crafting modal: a recipe strip on the left and, on the right, the
     * selected recipe's inputs, the result and the full inventory; refresh reopens it with the
     * same recipe index.
     */
    private void openFurnaceModal(int recId) {
        runOnUiThread(() -> {
            resetTouchState(); menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();
            Runnable refresh = () -> openFurnaceModal(recId);
            LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);
            DisplayMetrics dm = getResources().getDisplayMetrics();

            int dxMarginFurnace = Math.max(72, (int)(dm.widthPixels * 0.055f));
            main.setPadding(dxMarginFurnace, 22, dxMarginFurnace, 22);
            main.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"),Color.WHITE,Color.parseColor("#585858"),Color.BLACK));
            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            LinearLayout titleBar = new LinearLayout(this); titleBar.setOrientation(LinearLayout.HORIZONTAL);
            TextView tt = new TextView(this); tt.setText("熔炉"); tt.setTextColor(Color.parseColor("#2B2B2B")); tt.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); tt.setTextSize(17f); tt.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            Button closeBtn = McbeUiHelper.lightButton(this,"X", v->{ selectedSlotIdx=-1; menuContainer.setVisibility(View.GONE); });
            LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); cp.setMargins(10,0,0,0); closeBtn.setLayoutParams(cp);
            titleBar.addView(tt); titleBar.addView(closeBtn); main.addView(titleBar);

            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.HORIZONTAL);
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            // Left = recipe book
            LinearLayout recipeBook = new LinearLayout(this); recipeBook.setOrientation(LinearLayout.HORIZONTAL); recipeBook.setBackgroundColor(Color.parseColor("#585858")); recipeBook.setPadding(10,10,10,10);
            recipeBook.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.65f));
            for (int i=0;i<FURNACE_RECIPES.length;i++) { Recipe r=FURNACE_RECIPES[i]; boolean ok2=canCraft(r); int fi=i;
                // Book entries show the output with a count of 1 at a fixed 72 px; tapping one
                // reopens the modal with that recipe selected.
                recipeBook.addView(McbeUiHelper.createItemSlotView(this,r.outId,1,0,72,ok2,v->openFurnaceModal(fi))); }
            content.addView(recipeBook);

            // Right = furnace mechanics + inventory
            LinearLayout rightF = new LinearLayout(this); rightF.setOrientation(LinearLayout.VERTICAL); rightF.setPadding(16,6,8,6);
            rightF.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.45f));

            // recId is used as the index directly.
            Recipe selFurnace = FURNACE_RECIPES[recId];
            LinearLayout furnaceRow = new LinearLayout(this); furnaceRow.setOrientation(LinearLayout.HORIZONTAL); furnaceRow.setGravity(Gravity.CENTER_VERTICAL);
            // Furnace graphic frame
            LinearLayout furnaceBox = new LinearLayout(this); furnaceBox.setOrientation(LinearLayout.VERTICAL); furnaceBox.setGravity(Gravity.CENTER);
            // Each input is shown with its required count and highlighted when the inventory holds
            // enough.
            furnaceBox.addView(McbeUiHelper.createItemSlotView(this,selFurnace.in1,selFurnace.c1,0,56,renderer.countItem(selFurnace.in1)>=selFurnace.c1,null));
            TextView fire = new TextView(this); fire.setText("🔥"); fire.setTextSize(16f); fire.setGravity(Gravity.CENTER); furnaceBox.addView(fire);
            furnaceBox.addView(McbeUiHelper.createItemSlotView(this,selFurnace.in2,selFurnace.c2,0,56,renderer.countItem(selFurnace.in2)>=selFurnace.c2,null));
            furnaceRow.addView(furnaceBox);

            TextView arr2 = new TextView(this); arr2.setText("  --->  "); arr2.setTextColor(Color.parseColor("#2B2B2B")); arr2.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); arr2.setTextSize(18f);
            furnaceRow.addView(arr2);
            boolean smelt=canCraft(selFurnace);
            View furnRes = McbeUiHelper.createItemSlotView(this,selFurnace.outId,selFurnace.outCnt,0,72,smelt, v->{
                // Re-checks at tap time, then consumes both inputs and adds the output.
                if (canCraft(selFurnace)) { renderer.consumeItem(selFurnace.in1,selFurnace.c1); renderer.consumeItem(selFurnace.in2,selFurnace.c2); renderer.giveItem(selFurnace.outId,selFurnace.outCnt); soundEngine.playClick(); refresh.run(); }
                else Toast.makeText(this,"缺少矿石/沙子或煤炭!",Toast.LENGTH_SHORT).show();
            });
            furnaceRow.addView(furnRes); rightF.addView(furnaceRow);

            // Slot size is the smaller of (60% of width minus 48)/9.35 and 12.5% of height, at
            // least 58: a 2400x1080 screen gives 148 against 135, so 135 px.
            int sz=Math.max(58,Math.min((int)(((dm.widthPixels*0.60f)-48)/9.35f),(int)(dm.heightPixels*0.125f)));
            // Full shared inventory block
            LinearLayout fullSlotsF = buildFull36InventoryBlock(sz, refresh);
            fullSlotsF.setPadding(0,8,0,0); rightF.addView(fullSlotsF);

            rightF.addView(buildInventoryActionBar(refresh));
            content.addView(rightF); main.addView(content);
            menuContainer.addView(main);
        });
    }

    // ── 箱子 GUI ────────────────────────────────────────────────────────────
    @Override public void onOpenChest() {
        // Player inventory on the left and the 27-slot chest on the right; both grids feed
        // handleSlotInteraction, so stacks move between them in two taps.
        runOnUiThread(() -> {
            resetTouchState(); menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();
            // Reopening the chest rebuilds both grids from the current arrays.
            Runnable refresh = () -> onOpenChest(); // re-open triggers refresh
            LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);
            main.setPadding(14,10,14,10);
            main.setBackground(McbeUiHelper.bevel(Color.parseColor("#C6C6C6"),Color.WHITE,Color.parseColor("#585858"),Color.BLACK));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            LinearLayout titleBar = new LinearLayout(this); titleBar.setOrientation(LinearLayout.HORIZONTAL); titleBar.setGravity(Gravity.CENTER_VERTICAL);
            TextView invTitle = new TextView(this); invTitle.setText("背包 (36格)"); invTitle.setTextColor(Color.parseColor("#2B2B2B")); invTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); invTitle.setTextSize(16f); invTitle.setGravity(Gravity.CENTER); invTitle.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            TextView chestTitle = new TextView(this); chestTitle.setText("箱子 (27格)"); chestTitle.setTextColor(Color.parseColor("#2B2B2B")); chestTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); chestTitle.setTextSize(16f); chestTitle.setGravity(Gravity.CENTER); chestTitle.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            // Closing clears the selection and plays the chest-close sound.
            Button closeBtn = McbeUiHelper.lightButton(this,"X", v->{ selectedSlotIdx=-1; soundEngine.playChestClose(); menuContainer.setVisibility(View.GONE); });
            LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); cp.setMargins(10,0,0,0); closeBtn.setLayoutParams(cp);
            titleBar.addView(invTitle); titleBar.addView(chestTitle); titleBar.addView(closeBtn); main.addView(titleBar);

            LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.HORIZONTAL); body.setGravity(Gravity.CENTER); body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            // Player 36 Grid
            LinearLayout invGrid = new LinearLayout(this); invGrid.setOrientation(LinearLayout.VERTICAL); invGrid.setPadding(8,8,8,8); invGrid.setBackgroundColor(Color.parseColor("#444444"));

            int dxMarginChest = Math.max(72, (int)(dm.widthPixels * 0.055f));
            // These margins replace the padding set earlier when the views were created.
            main.setPadding(dxMarginChest, 22, dxMarginChest, 22);

            // Sized so two nine-wide grids fit side by side: (width minus margins minus 72)/18.8,
            // capped at 13.5% of height and at least 48. A 2400x1080 screen with 132 px margins
            // gives 109 against 145, so 109 px.
            int sz = Math.max(48, Math.min((int)(( (dm.widthPixels - dxMarginChest*2) - 72 ) / 18.8f), (int)(dm.heightPixels * 0.135f)));
            invGrid.addView(buildFull36InventoryBlock(sz, refresh));
            body.addView(invGrid);

            // Divider
            View bs = new View(this); bs.setLayoutParams(new LinearLayout.LayoutParams(24,10)); body.addView(bs);

            // Chest 27 Grid
            LinearLayout chestGrid = new LinearLayout(this); chestGrid.setOrientation(LinearLayout.VERTICAL); chestGrid.setPadding(8,8,8,8); chestGrid.setBackgroundColor(Color.parseColor("#444444"));
            // Three rows of nine chest slots, flagged as chest so selection and swaps use
            // renderer.chest.
            for (int row=0;row<3;row++) chestGrid.addView(buildSlotGridRow(renderer.chest,true,row*9,9,sz,refresh));
            body.addView(chestGrid); main.addView(body);

            main.addView(buildInventoryActionBar(refresh));
            menuContainer.addView(main);
        });
    }

    // ── 玩家死亡界面 ────────────────────────────────────────────────────────
    @Override public void onPlayerDied() {
        // Shown over the game with a tinted backdrop; the only way out is the respawn button.
        runOnUiThread(() -> {
            resetTouchState(); menuContainer.setVisibility(View.VISIBLE); menuContainer.removeAllViews();
            LinearLayout deadModal = new LinearLayout(this); deadModal.setOrientation(LinearLayout.VERTICAL);
            deadModal.setPadding(32,24,32,24); deadModal.setGravity(Gravity.CENTER); deadModal.setBackgroundColor(Color.parseColor("#AA550000"));
            deadModal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            TextView deadTitle=new TextView(this); deadTitle.setText("你死了！"); deadTitle.setTextColor(Color.WHITE); deadTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); deadTitle.setTextSize(24f); deadTitle.setGravity(Gravity.CENTER); deadModal.addView(deadTitle);
            // Respawn restores health and hunger to 20 and moves the player to the fixed point
            // (8.5, 28, 8.5); the inventory is left as it is.
            deadModal.addView(McbeUiHelper.lightButton(this,"重生", v->{ renderer.health=20; renderer.hunger=20; renderer.px=8.5f; renderer.pz=8.5f; renderer.py=28f; menuContainer.setVisibility(View.GONE); }));
            menuContainer.addView(deadModal);
        });
    }

    // ── 键盘支持 ────────────────────────────────────────────────────────────
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside a world every key keeps its default handling.
        if (!inGame) return super.onKeyDown(keyCode,event);
        // Escape and E act as toggles: with any menu open they close it, otherwise they open the
        // pause menu or the inventory.
        if (keyCode==KeyEvent.KEYCODE_ESCAPE) { if(menuContainer.getVisibility()==View.VISIBLE) menuContainer.setVisibility(View.GONE); else onOpenPause(); return true; }
        if (keyCode==KeyEvent.KEYCODE_E) { if(menuContainer.getVisibility()==View.VISIBLE) menuContainer.setVisibility(View.GONE); else onOpenInventory(); return true; }
        // While a menu is open, other keys are not turned into game input.
        if (menuContainer.getVisibility()==View.VISIBLE) return super.onKeyDown(keyCode,event);
        switch (keyCode) {
            // Reading keyW before setting it ignores auto-repeat, so only a fresh press within 320
            // ms of the previous one starts sprinting.
            case KeyEvent.KEYCODE_W: {
                // 双击 W 疾跑
                if (!keyW) { long n=System.currentTimeMillis(); if (n-lastFwdTapMs<320&&!renderer.sneaking) renderer.sprinting=true; lastFwdTapMs=n; }
                keyW=true; syncKeyboardAxes(); return true;
            }
            case KeyEvent.KEYCODE_A: keyA=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_S: keyS=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_D: keyD=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: kLeft=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: kRight=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_UP: kUp=true; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: kDown=true; syncKeyboardAxes(); return true;
            // repeatCount 0 limits the flight toggle to real presses; a held space only keeps
            // jumpHeld true.
            case KeyEvent.KEYCODE_SPACE: {
                if (event.getRepeatCount()==0) { long nw=System.currentTimeMillis(); if (!renderer.survivalMode&&nw-lastJumpTapMs<320) renderer.flying=!renderer.flying; lastJumpTapMs=nw; }
                renderer.wantJump=true; renderer.jumpHeld=true; return true;
            }
            // Sneaking cancels sprint, and Ctrl sprints only while not sneaking.
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: renderer.sneaking=true; renderer.sprinting=false; return true;
            case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT: if(!renderer.sneaking)renderer.sprinting=true; return true;
            // Keyboard mining and placing aim along the view direction (useScreenRay false)
            // instead of a touch point; mining stays on until the key is released.
            case KeyEvent.KEYCODE_J: case KeyEvent.KEYCODE_ENTER: renderer.useScreenRay=false; renderer.miningHeld=true; return true;
            case KeyEvent.KEYCODE_F: case KeyEvent.KEYCODE_K: renderer.useScreenRay=false; renderer.wantPlaceOrUse=true; return true;
            case KeyEvent.KEYCODE_V: case KeyEvent.KEYCODE_F5: soundEngine.playClick(); renderer.cameraMode=(renderer.cameraMode+1)%3; return true;
            case KeyEvent.KEYCODE_T: case KeyEvent.KEYCODE_SLASH: showCommandDialog(); return true;
            // Drops one item from the selected hotbar slot and empties the slot when its count
            // reaches zero.
            case KeyEvent.KEYCODE_Q: {
                ItemBlock.Slot dragS=renderer.hotbar[renderer.hotbarIdx];
                if (dragS.id>0&&dragS.count>0){ renderer.dropFromPlayer(dragS.id,1); dragS.count--; if(dragS.count<=0) renderer.hotbar[renderer.hotbarIdx]=new ItemBlock.Slot(0,0); }
                return true;
            }
            default:
                // 数字键 1-9 切换快捷栏
                if (keyCode>=KeyEvent.KEYCODE_1&&keyCode<=KeyEvent.KEYCODE_9) { renderer.hotbarIdx=keyCode-KeyEvent.KEYCODE_1; return true; }
                break;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Turns the held-key flags into axes; opposite keys cancel, so W and S together give moveY 0.
     * This overwrites any axis set by touch.
     */
    private void syncKeyboardAxes() {
        if (renderer==null) return;
        renderer.moveY=(keyW?1:0)-(keyS?1:0);
        renderer.moveX=(keyD?1:0)-(keyA?1:0);
        renderer.keyTurnX=(kRight?1:0)-(kLeft?1:0);
        renderer.keyTurnY=(kUp?1:0)-(kDown?1:0);
    }

    /**
     * Key releases are handled even while a menu is open, so a key let go behind a menu does not
     * stay held.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!inGame) return super.onKeyUp(keyCode,event);
        switch (keyCode) {
            // Releasing W also ends sprint.
            case KeyEvent.KEYCODE_W: keyW=false; renderer.sprinting=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_A: keyA=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_S: keyS=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_D: keyD=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: kLeft=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: kRight=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_UP: kUp=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: kDown=false; syncKeyboardAxes(); return true;
            case KeyEvent.KEYCODE_J: case KeyEvent.KEYCODE_ENTER: renderer.miningHeld=false; return true;
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: renderer.sneaking=false; return true;
            case KeyEvent.KEYCODE_SPACE: renderer.jumpHeld=false; return true;
        }
        return super.onKeyUp(keyCode,event);
    }

    /**
     * GLSurfaceView needs the activity's resume and pause forwarded to restart and stop its render
     * thread.
     */
    @Override protected void onResume() { super.onResume(); if (glView!=null) glView.onResume(); }
    /**
     * Drops all touch roles and held inputs as resetTouchState does, saves the running world, and
     * only then pauses the GL view.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(longPressMineTask); movePointerId=-1; lookPointerId=-1; minePointerId=-1; jumpPointerId=-1; touchMiningActive=false;
        if (renderer!=null) { renderer.moveX=0; renderer.moveY=0; renderer.miningHeld=false; renderer.jumpHeld=false; renderer.sprinting=false; }
        if (inGame) worldMgr.saveWorld(renderer.px, renderer.py, renderer.pz, renderer.health, renderer.hunger, renderer.hotbar, renderer.chest);
        if (glView!=null) glView.onPause(); }
}
