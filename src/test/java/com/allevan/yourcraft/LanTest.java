/*
 * Tests LAN multiplayer over the loopback interface. `send` fires raw pipe-separated UDP datagrams
 * at `MultiplayerClient.PORT`, and `await` polls until the game reacts to them. The tests cover
 * three paths: discovering and joining a host, hosting a room that accepts a peer, and checking
 * that the renderer reports local moves and block edits to a `Peer` stub swapped in by reflection.
 */
package com.allevan.yourcraft;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class LanTest extends GameTest {
    void send(String msg) throws Exception {
        // Messages are encoded as UTF-8 so that non-ASCII world names arrive intact. The socket
        // binds an ephemeral port and is closed after the single packet.
        try (DatagramSocket s = new DatagramSocket()) { byte[] b = msg.getBytes("UTF-8"); s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), MultiplayerClient.PORT)); }
    }

    /**
     * Polls at most 300 times at 10 ms, so about three seconds. It then asserts once more, so a
     * timeout fails the test instead of falling through.
     */
    void await(BooleanSupplier c) throws Exception { for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(10); assertTrue(c.getAsBoolean()); }

    @Test public void discoverJoinAndReceiveFromTheHost() throws Exception {
        MultiplayerClient mp = field("mpClient");
        // A HOST message carries the tag, a player id and the world name. Because it arrives from
        // loopback, the host is keyed as 127.0.0.1.
        tap("多人游戏"); send("HOST|P0|远方世界");
        await(() -> mp.discoveredHosts.containsKey("127.0.0.1"));
        tap("好友 (0)"); tap("加入: 远方世界 (127.0.0.1)");
        assertTrue(r.inGame); assertEquals("远方世界", wm.currentMeta.name);
        await(mp::isActive); settle();
        // A POS message carries the id and four floats; the hosting test shows the first float is
        // read back as x.
        send("POS|P0|9.5|40.0|9.5|0.0"); await(() -> mp.remotePlayers.containsKey("P0"));
        // A BLK message carries the id, x, y, z and a block id; id 11 is expected to appear as
        // `BLK_GLASS` at (8, 62, 8).
        send("BLK|P0|8|62|8|11"); await(() -> wm.getBlock(8, 62, 8) == ItemBlock.BLK_GLASS);
    }

    @Test public void hostingARoomAcceptsTheFirstPeer() throws Exception {
        MultiplayerClient mp = field("mpClient");
        tap("多人游戏"); tap("开启局域网房间 (UDP 19132)");
        assertTrue(mp.isHost()); assertTrue(r.inGame); settle();
        send("POS|P7|3.0|40.0|3.0|1.0"); await(() -> mp.remotePlayers.containsKey("P7"));
        assertEquals(3f, mp.remotePlayers.get("P7").x, 0);
    }

    /**
     * Reports itself active so the renderer treats the session as live, and it records calls
     * instead of sending anything.
     */
    static class Peer extends MultiplayerClient {
        int positions; final List<String> blocks = new ArrayList<>();
        @Override public boolean isActive() { return true; }
        @Override public void sendPosition(float x, float y, float z, float yaw) { positions++; }
        @Override public void sendBlockChange(int x, int y, int z, byte id) { blocks.add(x + "," + y + "," + z + "=" + id); }
    }

    @Test public void theRendererSendsPositionsAndBlockChanges() throws Exception {
        enter(); arena(false); Peer p = new Peer();
        Field f = VoxelRenderer.class.getDeclaredField("mpClient"); f.setAccessible(true); f.set(r, p);
        // 60 frames yielding 8 to 12 positions allows jitter around one send per six frames.
        frames(60); assertTrue(p.positions >= 8 && p.positions <= 12);
        wm.setBlock(8, 42, 6, ItemBlock.BLK_STONE); key(KeyEvent.KEYCODE_J); frames(1); keyUp(KeyEvent.KEYCODE_J);
        r.hotbar[0] = new ItemBlock.Slot(ItemBlock.BLK_BRICK, 1); wm.setBlock(8, 42, 5, ItemBlock.BLK_STONE); key(KeyEvent.KEYCODE_F); frames(1);
        // Mining reports id 0 at (8, 42, 6). Placing brick against the stone at z 5 then fills
        // that same freed cell, so 9 is the brick id.
        assertEquals(List.of("8,42,6=0", "8,42,6=9"), p.blocks);
    }
}
