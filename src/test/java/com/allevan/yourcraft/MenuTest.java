package com.allevan.yourcraft;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class MenuTest extends GameTest {
    @Test public void startsOnMainMenuOverPanorama() throws Exception {
        assertNotNull(find("开始游戏")); assertNotNull(find("选项设定")); assertNotNull(find("多人游戏"));
        settle();
        assertEquals("_pano", wm.currentMeta.id);
        assertTrue(wm.chunks.size() >= 49);
        assertFalse(new File(act.getFilesDir(), "worlds/_pano").exists());
    }
}
