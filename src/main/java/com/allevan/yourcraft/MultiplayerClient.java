package com.allevan.yourcraft;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LAN-only simple multiplayer over UDP port 19132.
 *
 *  - A host periodically broadcasts a "HOST|<id>|<name>" beacon; listeners
 *    record it in discoveredHosts keyed by the sender's IP.
 *  - Clients either discover a host or connect to a typed IP, then send
 *    "POS|..." and "BLK|..." packets directly to that address.
 *  - A host without a known peer broadcasts; the first peer whose position
 *    arrives becomes its target.
 */
public class MultiplayerClient {

    public static final int PORT = 19132;

    // Discovered hosts on the current LAN.
    // Key = IP address, Value = host name.
    public final Map<String, String> discoveredHosts = new ConcurrentHashMap<>();

    // Known remote players (key = id of peer).
    public static class RemotePlayer {
        public final String id;
        public float x, y, z, yaw;
        public long lastSeenMs;
        public RemotePlayer(String id) { this.id = id; }
    }
    public final Map<String, RemotePlayer> remotePlayers = new ConcurrentHashMap<>();

    private DatagramSocket socket;
    private Thread recvThread;
    private volatile boolean running = false;
    private volatile boolean isHost = false;
    private String hostName = "My World";
    private InetAddress targetAddr = null; // Direct peer; null = broadcast fallback
    private final String myId = "P" + (1000 + new Random().nextInt(9000));
    private long lastBroadcastMs = 0;

    // Callback for remote block changes (called on the receive thread).
    public interface BlockListener {
        void onRemoteBlock(int x, int y, int z, byte blockId);
    }
    private BlockListener blockListener;
    public void setBlockListener(BlockListener l) { blockListener = l; }

    public boolean isActive() { return running; }
    public boolean isHost() { return isHost; }

    // ── Public API ──────────────────────────────────────────────

    public synchronized void startHost(String name) {
        stop();
        hostName = name;
        isHost = true;
        startSocket();
    }

    /** Connect to a host that the user named explicitly by IP. */
    public synchronized void connectToIp(String ip) {
        stop();
        isHost = false;
        new Thread(() -> {
            try {
                targetAddr = InetAddress.getByName(ip.trim());
                startSocket();
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    /** Listen mode: scan LAN for any host broadcasting a HOST beacon. */
    public synchronized void startDiscovery() {
        if (running) return;
        isHost = false;
        targetAddr = null; // pure broadcast until someone is found
        startSocket();
    }

    private void startSocket() {
        try {
            // Reuse lets the port be bound again at once while a closed socket's receive thread winds down.
            socket = new DatagramSocket(null); socket.setReuseAddress(true); socket.bind(new InetSocketAddress(PORT));
            socket.setBroadcast(true);
            running = true;
            // Each receive thread keeps to its own socket and ends once that socket is replaced.
            DatagramSocket own = socket;
            recvThread = new Thread(() -> {
                byte[] buf = new byte[512];
                while (running && socket == own && !own.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        own.receive(p);
                        String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
                        handleMessage(msg, p.getAddress());
                    } catch (Exception e) { /* socket closed or malformed packet */ }
                }
            });
            recvThread.setDaemon(true);
            recvThread.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void handleMessage(String msg, InetAddress from) {
        // Wire format: "K|sendId|..." — second field is always the sender's id so
        // every peer can discard packets it originated (including our own broadcasts).
        String[] p = msg.split("\\|");
        if (p.length < 2) return;

        if ("HOST".equals(p[0])) {
            if (p[1].equals(myId)) return; // echo of our own beacon
            String name = p.length > 2 ? p[2] : "LAN World";
            discoveredHosts.put(from.getHostAddress(), name);

        } else if ("POS".equals(p[0]) && p.length >= 6) {
            if (p[1].equals(myId)) return; // echo of our own position
            if (isHost && targetAddr == null) {
                // Remember the first peer to send to directly.
                targetAddr = from;
            } else if (!isFromPeer(from)) {
                return; // only the connected peer may report positions
            }
            RemotePlayer r = remotePlayers.get(p[1]);
            if (r == null) { r = new RemotePlayer(p[1]); remotePlayers.put(p[1], r); }
            r.x = Float.parseFloat(p[2]);
            r.y = Float.parseFloat(p[3]);
            r.z = Float.parseFloat(p[4]);
            r.yaw = Float.parseFloat(p[5]);
            r.lastSeenMs = System.currentTimeMillis();

        } else if ("BLK".equals(p[0]) && p.length >= 6) {
            if (p[1].equals(myId)) return;
            if (!isFromPeer(from)) return; // only the connected peer may change blocks
            if (blockListener != null)
                blockListener.onRemoteBlock(
                        Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                        Integer.parseInt(p[4]), Byte.parseByte(p[5]));
        }
    }

    /** True if no direct peer is known yet, or the packet came from that peer. */
    private boolean isFromPeer(InetAddress from) {
        InetAddress peer = targetAddr;
        return peer == null || peer.equals(from);
    }

    /** Sends this player's position; a host also sends its beacon every 1.2 s. */
    public void sendPosition(float x, float y, float z, float yaw) {
        if (!running || socket == null) return;
        long now = System.currentTimeMillis();
        if (isHost && (now - lastBroadcastMs) > 1200) {
            lastBroadcastMs = now;
            sendUdp("HOST|" + myId + "|" + hostName, true);
        }
        String peerMsg = "POS|" + myId + "|" + x + "|" + y + "|" + z + "|" + yaw;
        sendUdp(peerMsg, isHost && targetAddr == null);
    }

    /** Send a single block change to the network. */
    public void sendBlockChange(int x, int y, int z, byte newId) {
        if (!running || socket == null) return;
        String msg = "BLK|" + myId + "|" + x + "|" + y + "|" + z + "|" + newId;
        sendUdp(msg, isHost && targetAddr == null);
    }

    private void sendUdp(final String msg, boolean allowBroadcast) {
        new Thread(() -> {
            try {
                byte[] b = msg.getBytes("UTF-8");
                InetAddress addr = allowBroadcast
                        ? InetAddress.getByName(System.getProperty("yourcraft.broadcast", "255.255.255.255")) : targetAddr;
                if (addr != null && socket != null && !socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(b, b.length, addr, PORT);
                    socket.send(p);
                }
            } catch (Exception e) { /* ignore transient errors */ }
        }).start();
    }

    public synchronized void stop() {
        running = false;
        isHost = false;
        targetAddr = null;
        if (socket != null) { socket.close(); socket = null; }
        remotePlayers.clear();
    }
}
