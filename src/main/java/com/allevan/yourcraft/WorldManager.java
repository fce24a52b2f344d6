/*
 * Builds, stores and serves a block world for the game: world folders hold a text metadata file, a
 * binary inventory file and raw per-chunk block files under one folder per dimension. Chunks live
 * in a shared concurrent map keyed by packed coordinates; requestChunkAsync hands generation to a
 * two-thread pool, and getOrGenerateChunk first tries the disk copy, then runs the dimension's or
 * era's generator and publishes the result with merge. Overworld terrain comes from a coarse
 * density grid shaped by blended biome heights, then surface layers, worm caves, ores, trees and
 * coordinate-chosen structures. saveWorld writes metadata, inventory and only the chunks edited
 * through Chunk.set.
 */
package com.allevan.yourcraft;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the live chunk map plus the current world and dimension. The generator threads read these
 * fields while another thread changes them.
 */
public class WorldManager {
    /**
     * A chunk is a 16×16 column 64 blocks tall, so it holds 16384 blocks. Both the index formulas
     * and the on-disk chunk size depend on these values.
     */
    public static final int CHUNK_W = 16, CHUNK_H = 64;
    public static final int WATER_LEVEL = 18;

    /**
     * The era is stored in the world metadata. getBiomeAt and getOrGenerateChunk read it to pick
     * biome rules or a whole generator.
     */
    public static final int ERA_CLASSIC = 0, ERA_ICE_AGE = 1, ERA_DESERT = 2, ERA_SKY_ISLANDS = 3;
    public static final int DIM_OVERWORLD = 0, DIM_NETHER = 1, DIM_END = 2;

    public static final int BIOME_PLAINS = 0, BIOME_FOREST = 1, BIOME_DESERT = 2, BIOME_TAIGA = 3, BIOME_MOUNTAINS = 4, BIOME_OCEAN = 5;

    /**
     * Both arrays are indexed by the BIOME_ constants, so their order must match those values
     * (plains 0 … ocean 5). The base value is a target surface height, and the variation value
     * divides the height difference in the density formula.
     */
    private static final float[] BIOME_BASE_H = {21.0f, 23.0f, 21.0f, 23.0f, 30.0f, 11.0f};
    private static final float[] BIOME_VAR_H = {3.0f, 6.0f, 3.0f, 7.0f, 18.0f, 3.0f};

    /**
     * In-memory form of a world's meta.txt; writeMeta and readMeta store its fields one per line
     * in a fixed order.
     */
    public static class WorldMeta {
        public String id, name;
        public long seed;
        public int era;
        public boolean survival;
        /**
         * A new world starts the player at the middle of chunk (0,0), halfway up the column.
         */
        public float px = 8.5f, py = 32f, pz = 8.5f;
        public int health = 20, hunger = 20;
        public long lastPlayed;
    }

    /**
     * Block storage for one chunk, plus flags and per-pass values. Generation writes blocks
     * directly, while player edits go through set.
     */
    public static class Chunk {
        public final int cx, cz;
        /**
         * Column-major layout where y varies fastest: index = (x*16 + z)*64 + y. For x=1, z=2, y=3
         * that is 18*64 + 3 = 1155.
         */
        public final byte[] blocks = new byte[CHUNK_W * CHUNK_W * CHUNK_H];
        /**
         * Starts true so a new chunk needs a mesh. It is volatile because generator threads set it
         * on neighbours while other threads read it.
         */
        public volatile boolean dirtyMesh = true;
        /**
         * Only set turns this on. Blocks written during generation leave it false, so an untouched
         * generated chunk is never saved and is simply regenerated next time.
         */
        public volatile boolean modified = false;
        public int vboOpaque = 0, vboTrans = 0, vboWater = 0;
        public int opaqueCount = 0, transCount = 0, waterCount = 0;

        public Chunk(int cx, int cz) { this.cx = cx; this.cz = cz; }
        /**
         * Heights outside 0..63 read as air (0). x and z are not checked and must already be local
         * 0..15.
         */
        public byte get(int x, int y, int z) {
            if (y < 0 || y >= CHUNK_H) return 0;
            return blocks[(x * CHUNK_W + z) * CHUNK_H + y];
        }
        /**
         * Out-of-range heights are ignored. A real write marks the chunk both for remeshing and
         * for saving.
         */
        public void set(int x, int y, int z, byte b) {
            if (y < 0 || y >= CHUNK_H) return;
            blocks[(x * CHUNK_W + z) * CHUNK_H + y] = b;
            dirtyMesh = true;
            modified = true;
        }
    }

    /**
     * Any unknown era value falls through to the classic label, and the same default rule applies
     * to the dimension and biome names.
     */
    public static String getEraName(int era) {
        switch (era) {
            case ERA_ICE_AGE: return "冰河世纪 (Ice Age)";
            case ERA_DESERT: return "沙漠峡谷 (Desert)";
            case ERA_SKY_ISLANDS: return "浮空世纪 (Sky Islands)";
            default: return "经典多群系 (Classic 3D)";
        }
    }

    public static String getDimensionName(int dim) {
        if (dim == DIM_NETHER) return "下界";
        if (dim == DIM_END) return "末地";
        return "主世界";
    }

    public static String getBiomeName(int biome) {
        switch (biome) {
            case BIOME_FOREST: return "森林";
            case BIOME_DESERT: return "沙漠";
            case BIOME_TAIGA: return "雪原针叶林";
            case BIOME_MOUNTAINS: return "极限山脉";
            case BIOME_OCEAN: return "海洋湖泊";
            default: return "平原";
        }
    }

    /**
     * Packs cx into the high 32 bits and cz into the low 32. Masking cz stops a negative value
     * from sign-filling the high half, so cx=-1, cz=2 gives 0xFFFFFFFF00000002.
     */
    public static long chunkKey(int cx, int cz) {
        return (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
    }

    private final Context context;
    public volatile int currentDimension = DIM_OVERWORLD;
    /**
     * Shared between the generator pool and callers of getBlock/setBlock. Entries are added only
     * through merge, so the first chunk published for a key wins.
     */
    public final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    public WorldMeta currentMeta;

    /**
     * Keys queued or running in the pool. It stops the same chunk from being submitted twice while
     * it is still being generated.
     */
    private final Set<Long> pendingGen = ConcurrentHashMap.newKeySet();
    /**
     * Two worker threads, so at most two chunks generate at once.
     */
    private final ExecutorService genPool = Executors.newFixedThreadPool(2);

    public WorldManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the worlds folder under the app's private files directory on first use, so later
     * File calls under it can assume it exists.
     */
    private File getWorldsRoot() {
        File f = new File(context.getFilesDir(), "worlds");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /**
     * Each subfolder with a readable meta.txt becomes one entry. Folders whose metadata is missing
     * or fails to parse are skipped silently. The order follows listFiles, which does not sort.
     */
    public List<WorldMeta> listWorlds() {
        List<WorldMeta> list = new ArrayList<>();
        File[] dirs = getWorldsRoot().listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.isDirectory()) {
                    WorldMeta meta = readMeta(d);
                    if (meta != null) list.add(meta);
                }
            }
        }
        return list;
    }

    /**
     * The id comes from the current time in milliseconds and also names the folder. A null or
     * blank name gets a fixed default, and other names are trimmed. The metadata is written at
     * once, so the new world shows up in listWorlds straight away.
     */
    public WorldMeta createWorld(String name, long seed, int era, boolean survival) {
        WorldMeta meta = new WorldMeta();
        meta.id = "w_" + System.currentTimeMillis();
        meta.name = (name == null || name.trim().isEmpty()) ? "新世界" : name.trim();
        meta.seed = seed;
        meta.era = era;
        meta.survival = survival;
        meta.lastPlayed = System.currentTimeMillis();
        File dir = new File(getWorldsRoot(), meta.id);
        dir.mkdirs();
        writeMeta(dir, meta);
        return meta;
    }

    public void deleteWorld(String worldId) {
        deleteRecursive(new File(getWorldsRoot(), worldId));
    }

    /**
     * Children are removed before their parent because File.delete only removes empty directories.
     * Failures are ignored.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] c = f.listFiles();
            if (c != null) for (File child : c) deleteRecursive(child);
        }
        f.delete();
    }

    /**
     * Drops every loaded chunk and pending request. Only saveWorld writes edits, and saveChunk
     * names the folder after currentDimension, so saveWorld must run before this call for edits to
     * land in the old dimension's folder.
     */
    public void switchDimension(int dim) {
        currentDimension = dim;
        chunks.clear();
        pendingGen.clear();
    }

    /**
     * Always starts in the overworld with an empty chunk map. The inventory and chest arrays are
     * filled in place. If inventory.dat is missing, or its leading marker doesn't match, they are
     * left as passed in. Stored entries past an array's length are read and dropped.
     */
    public void loadWorld(WorldMeta meta, ItemBlock.Slot[] inventory, ItemBlock.Slot[] chest) {
        currentDimension = DIM_OVERWORLD;
        chunks.clear();
        pendingGen.clear();
        currentMeta = meta;
        File dir = new File(getWorldsRoot(), meta.id);
        File invFile = new File(dir, "inventory.dat");
        if (invFile.exists()) {
            try (DataInputStream dis = new DataInputStream(new FileInputStream(invFile))) {
                // 魔数校验
                int magic = dis.readInt();
                // A mismatch returns before any slot is changed, so a foreign or damaged file
                // never partly overwrites the arrays.
                if (magic != 1497575984) return;
                int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    int id = dis.readInt(); int cnt = dis.readInt(); int dur = dis.readInt();
                    // Entries beyond the array are still read so the stream stays aligned for the
                    // chest section.
                    if (i < inventory.length) { inventory[i] = new ItemBlock.Slot(id, cnt); inventory[i].durability = dur; }
                }
                int nh = dis.readInt();
                for (int i = 0; i < nh; i++) {
                    int id = dis.readInt(); int cnt = dis.readInt(); int dur = dis.readInt();
                    if (i < chest.length) { chest[i] = new ItemBlock.Slot(id, cnt); chest[i].durability = dur; }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Writes meta.txt, then inventory.dat, then every edited chunk. Each step catches its own
     * failure, so one failed step does not stop the later ones.
     */
    public void saveWorld(float px, float py, float pz, int health, int hunger, ItemBlock.Slot[] inventory, ItemBlock.Slot[] chest) {
        // The "_pano" id is never saved, and getOrGenerateChunk never reads that id from disk
        // either. Without a loaded world there is nothing to save.
        if (currentMeta == null || "_pano".equals(currentMeta.id)) return;
        // The meta holds the overworld position, where loadWorld starts, so a save in another dimension keeps it.
        if (currentDimension == DIM_OVERWORLD) { currentMeta.px = px; currentMeta.py = py; currentMeta.pz = pz; }
        currentMeta.health = health; currentMeta.hunger = hunger;
        currentMeta.lastPlayed = System.currentTimeMillis();
        File dir = new File(getWorldsRoot(), currentMeta.id);
        dir.mkdirs();
        writeMeta(dir, currentMeta);

        // 保存背包
        File invFile = new File(dir, "inventory.dat");
        // Layout: marker int, count, then count × (id, count, durability) ints, then the same for
        // the chest. loadWorld reads it back in this order. Every slot must be non-null.
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(invFile))) {
            dos.writeInt(1497575984); // 魔数
            dos.writeInt(inventory.length);
            for (ItemBlock.Slot s : inventory) { dos.writeInt(s.id); dos.writeInt(s.count); dos.writeInt(s.durability); }
            dos.writeInt(chest.length);
            for (ItemBlock.Slot s : chest) { dos.writeInt(s.id); dos.writeInt(s.count); dos.writeInt(s.durability); }
        } catch (Exception e) { e.printStackTrace(); }

        // 把内存中被修改过的区块写回磁盘
        for (Chunk c : chunks.values()) {
            // Chunks not marked modified are skipped, because they can be regenerated exactly from
            // the seed.
            if (c.modified) saveChunk(dir, c);
        }
    }

    /**
     * The file is the raw 16384-byte block array, named by chunk coordinates inside a folder for
     * the current dimension.
     */
    private void saveChunk(File worldDir, Chunk c) {
        File dimDir = new File(worldDir, "dim" + currentDimension);
        dimDir.mkdirs();
        File cf = new File(dimDir, "c_" + c.cx + "_" + c.cz + ".bin");
        try (FileOutputStream fos = new FileOutputStream(cf)) {
            fos.write(c.blocks);
            // The flag is cleared only after the whole array was written. A failed write leaves it
            // set, so the next save tries again.
            c.modified = false;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns true only when the chunk's blocks were fully replaced from disk. On false, the
     * caller generates the chunk as usual.
     */
    private boolean loadChunkFromDisk(File worldDir, Chunk c) {
        File dimDir = new File(worldDir, "dim" + currentDimension);
        File cf = new File(dimDir, "c_" + c.cx + "_" + c.cz + ".bin");
        // A file of any other size is ignored, so a truncated or foreign file never loads part of
        // the blocks.
        if (!cf.exists() || cf.length() != c.blocks.length) return false;
        try (FileInputStream fis = new FileInputStream(cf)) {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop keeps reading until the
            // array is full or the stream ends.
            while (read < c.blocks.length) {
                int r = fis.read(c.blocks, read, c.blocks.length - read);
                if (r <= 0) break;
                read += r;
            }
            return read == c.blocks.length;
        } catch (Exception e) { return false; }
    }

    /**
     * One value per line, in the order readMeta reads them back. Adding a field means changing
     * both methods together.
     */
    private void writeMeta(File dir, WorldMeta m) {
        try (FileWriter fw = new FileWriter(new File(dir, "meta.txt"))) {
            fw.write(m.id + "\n" + m.name + "\n" + m.seed + "\n" + m.era + "\n" + m.survival + "\n"
                    + m.px + "\n" + m.py + "\n" + m.pz + "\n" + m.health + "\n" + m.hunger + "\n" + m.lastPlayed + "\n");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Any missing line or bad number makes a parse call throw, and the catch turns that into null.
     * For example, Long.parseLong(null) throws NumberFormatException.
     */
    private WorldMeta readMeta(File dir) {
        File f = new File(dir, "meta.txt");
        if (!f.exists()) return null;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            WorldMeta m = new WorldMeta();
            m.id = br.readLine(); m.name = br.readLine(); m.seed = Long.parseLong(br.readLine()); m.era = Integer.parseInt(br.readLine());
            m.survival = Boolean.parseBoolean(br.readLine()); m.px = Float.parseFloat(br.readLine()); m.py = Float.parseFloat(br.readLine());
            m.pz = Float.parseFloat(br.readLine()); m.health = Integer.parseInt(br.readLine()); m.hunger = Integer.parseInt(br.readLine()); m.lastPlayed = Long.parseLong(br.readLine());
            return m;
        } catch (Exception e) { return null; }
    }

    /**
     * Deterministic value in [0,1] for a lattice point. The coordinates and (salt XOR seed) are
     * mixed by multiplication, and the bits are folded with shifts. The low 16 bits are then
     * scaled, giving 65536 possible steps. Without a loaded world the seed falls back to 1337.
     */
    private float hash2(int x, int z, long salt) {
        WorldMeta meta = currentMeta;
        long s = (meta != null) ? meta.seed : 1337L;
        // The products are computed in long and then cast to int, so overflow only wraps and never
        // throws.
        int h = (int)(x * 374761393L + z * 668265263L + (salt ^ s) * 1442695041L);
        h = (h ^ (h >>> 13)) * 1274126177; h = h ^ (h >>> 16);
        return (h & 0xFFFF) / 65535f;
    }

    /**
     * Same mixing as hash2 with an extra y term, used for 3D lattice noise and the nether's gold
     * ore.
     */
    private float hash3(int x, int y, int z, long salt) {
        WorldMeta meta = currentMeta;
        long s = (meta != null) ? meta.seed : 1337L;
        int h = (int)(x * 374761393L + y * 2246822519L + z * 668265263L + (salt ^ s) * 1442695041L);
        h = (h ^ (h >>> 13)) * 1274126177; h = h ^ (h >>> 16);
        return (h & 0xFFFF) / 65535f;
    }

    /**
     * Value noise: the hashes at the four surrounding integer corners are blended with smoothstep
     * weights. The result stays in [0,1] and is continuous across cell edges.
     */
    private float noise2d(float x, float z, long salt) {
        int ix = (int)Math.floor(x), iz = (int)Math.floor(z); float fx = x - ix, fz = z - iz;
        // Smoothstep 3t²−2t³ has zero slope at t=0 and t=1, which hides the grid lines a plain
        // linear blend would leave.
        float u = fx * fx * (3f - 2f * fx), v = fz * fz * (3f - 2f * fz);
        float a = hash2(ix, iz, salt), b = hash2(ix + 1, iz, salt), c = hash2(ix, iz + 1, salt), d = hash2(ix + 1, iz + 1, salt);
        // Bilinear blend written out. It lerps along x on the near and far z rows and then lerps
        // those two by v.
        return a + u * (b - a) + v * ((c + u * (d - c)) - (a + u * (b - a)));
    }
    /**
     * Trilinear version of noise2d over the eight corners of the unit cube, with smoothstep
     * weights on all three axes. The result stays in [0,1].
     */
    private float noise3d(float x, float y, float z, long salt) {
        int ix = (int)Math.floor(x), iy = (int)Math.floor(y), iz = (int)Math.floor(z); float fx = x - ix, fy = y - iy, fz = z - iz;
        float u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy), w = fz * fz * (3 - 2 * fz);
        float h000 = hash3(ix, iy, iz, salt), h100 = hash3(ix+1, iy, iz, salt), h010 = hash3(ix, iy+1, iz, salt), h110 = hash3(ix+1, iy+1, iz, salt);
        float h001 = hash3(ix, iy, iz+1, salt), h101 = hash3(ix+1, iy, iz+1, salt), h011 = hash3(ix, iy+1, iz+1, salt), h111 = hash3(ix+1, iy+1, iz+1, salt);
        float x00 = h000 + (h100 - h000) * u, x01 = h001 + (h101 - h001) * u;
        float xy0 = x00 + (h010 + (h110 - h010) * u - x00) * v;
        return xy0 + (x01 + (h011 + (h111 - h011) * u - x01) * v - xy0) * w;
    }

    /**
     * Each octave maps noise3d to [-1,1], doubles the frequency (×2.05) and halves the amplitude.
     * The salt shifts by 31 per octave so the layers differ. Three octaves sum to at most
     * ±(0.55+0.275+0.1375) = ±0.9625.
     */
    private float fbm3d(float x, float y, float z, int octaves, long salt) {
        float sum = 0f, amp = 0.55f, freq = 1.0f;
        for (int i = 0; i < octaves; i++) { sum += (noise3d(x * freq, y * freq, z * freq, salt + i * 31L) * 2f - 1f) * amp; freq *= 2.05f; amp *= 0.5f; }
        return sum;
    }
    /**
     * Four octaves of noise2d that all use the same salt, starting at frequency 0.032. The values
     * are not recentred, so the sum lies in [0, about 1.0015] (amplitudes 0.55, 0.264, 0.127,
     * 0.061).
     */
    private float fbm2d(float x, float z, long salt) {
        float sum = 0f, amp = 0.55f, freq = 0.032f;
        for (int i = 0; i < 4; i++) { sum += noise2d(x * freq, z * freq, salt) * amp; freq *= 2.05f; amp *= 0.48f; }
        return sum;
    }

    /**
     * Ice-age and desert eras force one biome everywhere. Other eras use low-frequency noise
     * fields, each with its own offset and salt.
     */
    public int getBiomeAt(int wx, int wz) {
        WorldMeta meta = currentMeta;
        int era = (meta != null) ? meta.era : ERA_CLASSIC;
        if (era == ERA_ICE_AGE) return BIOME_TAIGA;
        if (era == ERA_DESERT) return BIOME_DESERT;
        // The ocean test runs first and overrides every other field: about the lowest 23% of this
        // noise becomes ocean.
        if (noise2d(wx * 0.0065f + 9.2f, wz * 0.0065f - 15.1f, 222L) < 0.23f) return BIOME_OCEAN;
        float temp = noise2d(wx * 0.0085f + 13.7f, wz * 0.0085f - 29.3f, 777L), humid = noise2d(wx * 0.009f - 41.2f, wz * 0.009f + 17.5f, 999L);
        float alt = noise2d(wx * 0.011f + 5.1f, wz * 0.011f + 88.4f, 555L);
        // The order of the checks decides overlaps. High altitude beats cold, cold beats
        // hot-and-dry, and forest needs humidity above 0.54. Everything left over is plains.
        if (alt > 0.66f) return BIOME_MOUNTAINS;
        if (temp < 0.30f) return BIOME_TAIGA;
        if (temp > 0.68f && humid < 0.48f) return BIOME_DESERT;
        if (humid > 0.54f) return BIOME_FOREST;
        return BIOME_PLAINS;
    }

    /**
     * Returns at once if the chunk is loaded or already queued. pendingGen.add is the atomic
     * claim, so only one caller submits each key.
     */
    public void requestChunkAsync(int cx, int cz) {
        long k = chunkKey(cx, cz);
        if (chunks.containsKey(k) || !pendingGen.add(k)) return;
        // The world and dimension are captured now so the task can tell whether they changed while
        // it waited in the queue.
        WorldMeta meta = currentMeta; int dim = currentDimension;
        genPool.execute(() -> {
            try {
                // Reference comparison: after loadWorld or switchDimension the stale task does
                // nothing, and no chunk from the old world enters the new map.
                if (meta == currentMeta && dim == currentDimension) {
                    // The four edge neighbours are marked for remeshing because their border faces
                    // depend on this chunk's blocks.
                    getOrGenerateChunk(cx, cz); markDirty(cx-1, cz); markDirty(cx+1, cz); markDirty(cx, cz-1); markDirty(cx, cz+1);
                }
            } finally { pendingGen.remove(k); }
        });
    }

    /**
     * Returns the mapped chunk if present. Otherwise it loads from disk or generates. Nether, End
     * and sky-island worlds return early from their own generators, and the rest of the method
     * builds classic overworld terrain in the order density, surface, caves, ores, trees,
     * structures, dungeon.
     */
    public Chunk getOrGenerateChunk(int cx, int cz) {
        long k = chunkKey(cx, cz);
        Chunk c = chunks.get(k);
        if (c != null) return c;

        c = new Chunk(cx, cz);
        // The "_pano" world always generates fresh and never reads saved chunks.
        if (currentMeta != null && !"_pano".equals(currentMeta.id)) {
            if (loadChunkFromDisk(new File(getWorldsRoot(), currentMeta.id), c)) {
                // merge with (old, fresh) -> old keeps any chunk another thread published first,
                // so every caller ends up with the same instance.
                return chunks.merge(k, c, (old, fresh) -> old);
            }
        }

        if (currentDimension == DIM_NETHER) { generateNetherChunk(c, cx, cz); return chunks.merge(k, c, (old, fresh) -> old); }
        else if (currentDimension == DIM_END) { generateEndChunk(c, cx, cz); return chunks.merge(k, c, (old, fresh) -> old); }
        else {
            WorldMeta meta = currentMeta;
            int era = (meta != null) ? meta.era : ERA_CLASSIC;
            if (era == ERA_SKY_ISLANDS) { generateSkyIslandsChunk(c, cx, cz); return chunks.merge(k, c, (old, fresh) -> old); }
        }

        // Density is sampled every 4 blocks on a 5×17×5 grid. The fifth x/z sample lies on the
        // next chunk's edge, so adjacent chunks interpolate matching values at their shared
        // border.
        float[][][] baseHGrid = new float[5][17][5];
        for (int gx = 0; gx < 5; gx++) for (int gz = 0; gz < 5; gz++) {
            // World coordinates of the grid column. For cx=2, gx=1 this gives sampleX = 32 + 4 =
            // 36.
            int sampleX = cx * CHUNK_W + gx * 4, sampleZ = cz * CHUNK_W + gz * 4;
            float weightedBase = 0f, totalWeight = 0f, weightedVar = 0f;
            // Biomes are blended over a 5×5 neighbourhood at 6-block spacing, so base height and
            // variation change smoothly across biome borders and don't step.
            for (int bx = -2; bx <= 2; bx++) for (int bz = -2; bz <= 2; bz++) {
                int biome = getBiomeAt(sampleX + bx * 6, sampleZ + bz * 6);
                // Inverse-distance weight: the centre gets 10/√0.2 ≈ 22.4, a direct neighbour
                // 10/√1.2 ≈ 9.1, and a corner of the ring 10/√8.2 ≈ 3.5.
                float w = 10.0f / (float)Math.sqrt(bx * bx + bz * bz + 0.2f);
                weightedBase += BIOME_BASE_H[biome] * w; weightedVar += BIOME_VAR_H[biome] * w; totalWeight += w;
            }
            float biomeBaseH = weightedBase / totalWeight, biomeVar = weightedVar / totalWeight;

            for (int gy = 0; gy < 17; gy++) {
                int wy = gy * 4;
                float worldX = sampleX, worldY = wy, worldZ = sampleZ;
                float terrainNoise = fbm3d(worldX * 0.018f, worldY * 0.025f, worldZ * 0.018f, 3, 101L);
                float detailNoise = fbm3d(worldX * 0.036f, worldY * 0.045f, worldZ * 0.036f, 2, 202L);
                // caveMask is clamped to [0,1]. It moves the noise from the broad terrain octaves
                // toward the finer detail octaves.
                float caveMask = Math.max(0, Math.min(1, noise3d(worldX * 0.025f, worldY * 0.03f, worldZ * 0.025f, 303L) * 1.6f - 0.3f));
                // Positive density means solid. For pure plains (base 21, variation 3) the height
                // term is +1.67 at y=16 and −2.33 at y=28. With noise of at most about ±1.1, the
                // first is mostly stone and the second always air.
                float density = (biomeBaseH - wy) / Math.max(2.5f, biomeVar) + (terrainNoise + (detailNoise - terrainNoise) * caveMask) * 1.15f;
                // Above y=54 density drops 0.45 per block, which flattens peaks before the top of
                // the column.
                if (wy > 54) density -= (wy - 54) * 0.45f;
                baseHGrid[gx][gy][gz] = density;
            }
        }

        // Each 4×4×4 cell is filled by trilinear interpolation of its eight grid corners, with
        // fractions 0, 0.25, 0.5 and 0.75 on each axis.
        for (int rx = 0; rx < 4; rx++) for (int rz = 0; rz < 4; rz++) {
            for (int ry = 0; ry < 16; ry++) {
                float c000 = baseHGrid[rx][ry][rz], c100 = baseHGrid[rx+1][ry][rz], c001 = baseHGrid[rx][ry+1][rz], c101 = baseHGrid[rx+1][ry+1][rz];
                float c010 = baseHGrid[rx][ry][rz+1], c110 = baseHGrid[rx+1][ry][rz+1], c011 = baseHGrid[rx][ry+1][rz+1], c111 = baseHGrid[rx+1][ry+1][rz+1];
                for (int dy = 0; dy < 4; dy++) {
                    float ty = dy * 0.25f; int wy = ry * 4 + dy;
                    // The grid is stored as [x][y][z], so the c??1 corners here are one step up in
                    // y, and the ?1? corners are one step in z.
                    float c00 = c000 + (c001 - c000) * ty, c10 = c100 + (c101 - c100) * ty, c01 = c010 + (c011 - c010) * ty, c11 = c110 + (c111 - c110) * ty;
                    for (int dx = 0; dx < 4; dx++) {
                        float tx = dx * 0.25f; int lx = rx * 4 + dx;
                        float cx0 = c00 + (c10 - c00) * tx, cx1 = c01 + (c11 - c01) * tx;
                        for (int dz = 0; dz < 4; dz++) {
                            float tz = dz * 0.25f; int lz = rz * 4 + dz;
                            float density = cx0 + (cx1 - cx0) * tz;
                            byte blk = ItemBlock.BLK_AIR;
                            // Positive density gives stone. Empty cells at or below WATER_LEVEL
                            // get water.
                            if (density > 0.0f) blk = ItemBlock.BLK_STONE;
                            else if (wy <= WATER_LEVEL) blk = ItemBlock.BLK_WATER;
                            c.blocks[(lx * CHUNK_W + lz) * CHUNK_H + wy] = blk;
                        }
                    }
                }
            }
        }

        WorldMeta seedMeta = currentMeta;
        long seed = (seedMeta != null) ? seedMeta.seed : 1337L;
        // With operator precedence this is (cx*A + cz*B) XOR seed. The same chunk and seed always
        // give the same stream. Bedrock, ores and the dungeon draw from it in that order, so
        // reordering those steps changes every generated world.
        Random rnd = new Random(cx * 341873128712L + cz * 132897987541L ^ seed);

        // Scans each column from the top down and replaces the leading solid blocks with surface
        // and filler. The biome is sampled per column here, not blended.
        for (int x = 0; x < CHUNK_W; x++) for (int z = 0; z < CHUNK_W; z++) {
            int wx = cx * CHUNK_W + x, wz = cz * CHUNK_W + z;
            int biome = getBiomeAt(wx, wz);

            int topBlock = (biome == BIOME_DESERT) ? ItemBlock.BLK_SAND : (biome == BIOME_TAIGA) ? ItemBlock.BLK_SNOW_GRASS : ItemBlock.BLK_GRASS;
            int fillerBlock = (biome == BIOME_DESERT) ? ItemBlock.BLK_SAND : ItemBlock.BLK_DIRT;

            // -1 means the next solid block found is a surface. Air or water resets it, so an
            // overhang or a cave ceiling gets its own top block.
            int depth = -1;
            for (int y = CHUNK_H - 1; y >= 0; y--) {
                int idx = (x * CHUNK_W + z) * CHUNK_H + y;
                // y 0 always gets bedrock. y 1 does with chance 1/2 and y 2 with chance 1/3
                // (nextInt(y+1) == 0). The draws happen only for those two rows.
                if (y == 0 || (y <= 2 && rnd.nextInt(y + 1) == 0)) { c.blocks[idx] = ItemBlock.BLK_BEDROCK; continue; }
                byte cur = c.blocks[idx];
                // Without this reset, solid blocks under a cave would count as filler from the
                // surface above them.
                if (cur == ItemBlock.BLK_AIR || cur == ItemBlock.BLK_WATER) { depth = -1; continue; }

                if (cur == ItemBlock.BLK_STONE) {
                    if (depth == -1) {
                        // Height rules come before the biome: y 42 and up is snow grass anywhere,
                        // mountain tops from 34 stay bare stone, and tops at y 19 or lower become
                        // beach sand.
                        if (y >= 42) c.blocks[idx] = ItemBlock.BLK_SNOW_GRASS;
                        else if (biome == BIOME_MOUNTAINS && y >= 34) c.blocks[idx] = ItemBlock.BLK_STONE;
                        else if (y <= WATER_LEVEL + 1) c.blocks[idx] = ItemBlock.BLK_SAND;
                        else c.blocks[idx] = (byte) topBlock;
                        // After the top block, the next three solid blocks (depth 3→2→1→0) become
                        // filler. Below that the stone is left alone.
                        depth = 3;
                    } else if (depth > 0) {
                        // Filler near the water line also becomes sand, except in taiga, which
                        // keeps its own filler.
                        depth--;
                        if (y <= WATER_LEVEL + 1 && biome != BIOME_TAIGA) c.blocks[idx] = ItemBlock.BLK_SAND;
                        else c.blocks[idx] = (byte) fillerBlock;
                    }
                }
            }
        }

        // Caves run before ores and trees, so ores never fill a cave and trees only grow on
        // surfaces that survived carving.
        carveWormCaves(c, cx, cz, seed);
        populateOreVeins(c, rnd);
        populateTrees(c, cx, cz);

        // One biome sample at the chunk centre chooses the biome-bound structures.
        int centerBiome = getBiomeAt(cx * CHUNK_W + CHUNK_W/2, cz * CHUNK_W + CHUNK_W/2);
        // The else-if chain allows at most one surface structure per chunk. The & 7 masks also
        // work for negative coordinates: cx = -7 gives -7 & 7 = 1, so villages appear at cx = …,
        // -15, -7, 1, 9, ….
        if ((cx & 7) == 1 && (cz & 7) == 1) generateVillageInChunk(c, cx, cz);
        else if ((cx & 15) == 15 && (cz & 15) == 1) generateEndAltarInChunk(c);
        else if (centerBiome == BIOME_DESERT && (cx & 7) == 3 && (cz & 7) == 4) generateDesertPyramid(c);
        else if (centerBiome == BIOME_TAIGA && (cx & 7) == 4 && (cz & 7) == 3) generateIgloo(c);
        else if ((cx & 7) == 5 && (cz & 7) == 2) generateRuinedPortal(c);
        else if ((centerBiome == BIOME_PLAINS || centerBiome == BIOME_MOUNTAINS) && (cx & 7) == 2 && (cz & 7) == 6) generateWatchtower(c);
        else if (centerBiome == BIOME_FOREST && (cx & 7) == 6 && (cz & 7) == 5) generateForestCabin(c);

        // One chunk in eight gets a dungeon, with its floor at y 8..15.
        if (rnd.nextInt(8) == 0) generateUndergroundDungeon(c, rnd.nextInt(8) + 8);

        // The chunk is published to the map only once it is fully built, so other threads never
        // see a half-generated chunk. A chunk that another thread published meanwhile (and that
        // setBlock may have edited) is kept and returned.
        return chunks.merge(k, c, (old, fresh) -> old);
    }

    /**
     * Worms start in the 5×5 chunks around this one. Each starting chunk gets its own Random
     * seeded only by its coordinates and the world seed, so a worm crossing a border carves the
     * same path in every chunk it touches, and each chunk only writes its own blocks.
     */
    private void carveWormCaves(Chunk c, int cx, int cz, long seed) {
        for (int tx = cx - 2; tx <= cx + 2; tx++) for (int tz = cz - 2; tz <= cz + 2; tz++) {
            Random wormRnd = new Random(seed ^ (tx * 49632L + tz * 325176L + 7711L));
            // One starting chunk in five has worms, and such a chunk has one or two.
            if (wormRnd.nextInt(5) != 0) continue;
            int wormCount = wormRnd.nextInt(2) + 1;
            for (int w = 0; w < wormCount; w++) {
                // A worm starts anywhere in its starting chunk at y 6..30, with a random heading
                // and a gentle initial pitch.
                float wx = tx * CHUNK_W + wormRnd.nextFloat() * CHUNK_W, wy = 6.0f + wormRnd.nextFloat() * 24.0f, wz = tz * CHUNK_W + wormRnd.nextFloat() * CHUNK_W;
                float yaw = wormRnd.nextFloat() * 6.28318f, pitch = (wormRnd.nextFloat() - 0.5f) * 0.45f;
                float radius = 1.6f + wormRnd.nextFloat() * 1.5f;
                int steps = 28 + wormRnd.nextInt(28);
                for (int s = 0; s < steps; s++) {
                    // The radius follows a sine over the worm's life: 1.1 at both ends and
                    // 1.1+radius in the middle, so tunnels taper.
                    float size = 1.1f + radius * (float)Math.sin((float)s / steps * Math.PI);
                    wx += (float)(Math.cos(yaw) * Math.cos(pitch)) * 1.5f; wy += (float)Math.sin(pitch) * 1.2f; wz += (float)(Math.sin(yaw) * Math.cos(pitch)) * 1.5f;
                    // The heading drifts every step. The pitch is damped toward level and clamped
                    // to ±0.55, which keeps tunnels from going steeply up or down.
                    yaw += (wormRnd.nextFloat() - 0.5f) * 0.42f; pitch = Math.max(-0.55f, Math.min(0.55f, pitch * 0.85f + (wormRnd.nextFloat() - 0.5f) * 0.25f));

                    int minBX = (int)Math.floor(wx - size), maxBX = (int)Math.ceil(wx + size), minBZ = (int)Math.floor(wz - size), maxBZ = (int)Math.ceil(wz + size);
                    // The carving box is cut to this chunk. If the worm is entirely elsewhere, min
                    // ends up above max and the loops don't run.
                    int localMinX = Math.max(0, minBX - (cx * CHUNK_W)), localMaxX = Math.min(CHUNK_W - 1, maxBX - (cx * CHUNK_W));
                    int localMinZ = Math.max(0, minBZ - (cz * CHUNK_W)), localMaxZ = Math.min(CHUNK_W - 1, maxBZ - (cz * CHUNK_W));
                    // Heights are kept within 3..60, so the bedrock rows and the top few rows are
                    // never carved.
                    int minBY = Math.max(3, (int)Math.floor(wy - size)), maxBY = Math.min(CHUNK_H - 4, (int)Math.ceil(wy + size));

                    for (int lx = localMinX; lx <= localMaxX; lx++) {
                        float dx = (cx * CHUNK_W + lx) + 0.5f - wx;
                        for (int lz = localMinZ; lz <= localMaxZ; lz++) {
                            float dz = (cz * CHUNK_W + lz) + 0.5f - wz;
                            for (int y = minBY; y <= maxBY; y++) {
                                float dy = y + 0.5f - wy;
                                // The y distance is weighted by 1.25, which makes each slice a
                                // slightly flattened ellipsoid.
                                if (dx * dx + dy * dy * 1.25f + dz * dz < size * size) {
                                    int idx = (lx * CHUNK_W + lz) * CHUNK_H + y;
                                    // Water and bedrock are never carved, so they stay in place.
                                    if (c.blocks[idx] != ItemBlock.BLK_WATER && c.blocks[idx] != ItemBlock.BLK_BEDROCK) c.blocks[idx] = ItemBlock.BLK_AIR;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each ore is a number of veins, a walk length and a height band. Rarer ores get fewer and
     * shorter veins in lower bands: coal 10×10 in y 4..47, diamond 2×4 in y 2..12.
     */
    private void populateOreVeins(Chunk c, Random rnd) {
        spawnOreVeins(c, rnd, ItemBlock.BLK_COAL_ORE, 10, 10, 4, 48);
        spawnOreVeins(c, rnd, ItemBlock.BLK_IRON_ORE, 8, 6, 4, 34);
        spawnOreVeins(c, rnd, ItemBlock.BLK_GOLD_ORE, 3, 5, 3, 20);
        spawnOreVeins(c, rnd, ItemBlock.BLK_DIAMOND_ORE, 2, 4, 2, 13);
    }

    /**
     * Each vein starts at a random spot in the band and walks vSpread steps, moving −1, 0 or +1 on
     * every axis per step, placing ore wherever it meets stone.
     */
    private void spawnOreVeins(Chunk c, Random rnd, byte type, int amount, int vSpread, int minY, int maxY) {
        for (int i = 0; i < amount; i++) {
            // Math.max guards nextInt against a band of zero width. The start y is minY up to
            // maxY−1.
            int cx = rnd.nextInt(CHUNK_W), cy = minY + rnd.nextInt(Math.max(1, maxY - minY)), cz = rnd.nextInt(CHUNK_W);
            for (int j = 0; j < vSpread; j++) {
                if (cx >= 0 && cx < CHUNK_W && cy >= 2 && cy < CHUNK_H - 2 && cz >= 0 && cz < CHUNK_W) {
                    int idx = (cx * CHUNK_W + cz) * CHUNK_H + cy;
                    // Only stone is replaced, so veins never appear in air, liquid, or surface and
                    // filler layers.
                    if (c.blocks[idx] == ItemBlock.BLK_STONE) c.blocks[idx] = type;
                }
                // A step may leave the chunk. Those positions fail the bounds test above, but the
                // walk continues and can come back inside.
                cx += rnd.nextInt(3) - 1; cy += rnd.nextInt(3) - 1; cz += rnd.nextInt(3) - 1;
            }
        }
    }

    /**
     * Trees stand only on columns 2..13, so their 5×5 crowns stay inside the chunk without bounds
     * checks.
     */
    private void populateTrees(Chunk c, int cx, int cz) {
        float forestThresh = 0.955f, taigaThresh = 0.972f, plainThresh = 0.988f;
        for (int x = 2; x <= CHUNK_W - 3; x++) for (int z = 2; z <= CHUNK_W - 3; z++) {
            int wx = cx * CHUNK_W + x, wz = cz * CHUNK_W + z;
            int biome = getBiomeAt(wx, wz);
            if (biome == BIOME_DESERT || biome == BIOME_OCEAN) continue;
            float thresh = (biome == BIOME_FOREST) ? forestThresh : (biome == BIOME_TAIGA) ? taigaThresh : plainThresh;
            // The chance per column comes from a coordinate hash rather than rnd: about 4.5% in
            // forest, 2.8% in taiga, and 1.2% elsewhere. So trees don't change the shared Random
            // stream.
            if (hash2(wx * 11, wz * 19, 888L) > thresh) {
                int surfaceY = -1;
                // Looks for the highest grass or snow grass between y 55 and 20. Columns with a
                // sand or bare-stone top get no tree.
                for (int y = 55; y >= WATER_LEVEL + 2; y--) {
                    byte b = c.get(x, y, z);
                    if (b == ItemBlock.BLK_GRASS || b == ItemBlock.BLK_SNOW_GRASS) { surfaceY = y; break; }
                }
                if (surfaceY > 0) {
                    // Taiga trunks are 6 or 7 tall and others 4 or 5, chosen by the parity of
                    // wx+wz.
                    int trunkH = ((biome == BIOME_TAIGA) ? 6 : 4) + ((wx + wz) & 1);
                    for (int t = 1; t <= trunkH; t++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + (surfaceY + t)] = ItemBlock.BLK_OAK_BARK;
                    for (int lx = -2; lx <= 2; lx++) for (int lz = -2; lz <= 2; lz++) {
                        // Leaf layers run from two below the trunk top to one above it. For
                        // trunkH=4 that is surface+2 to surface+5.
                        for (int ly = trunkH - 2; ly <= trunkH + 1; ly++) {
                            // Taiga crowns narrow to 3×3 below the trunk top. In every biome the
                            // four outer corners are left bare below the trunk top.
                            if (biome == BIOME_TAIGA && ly < trunkH && (Math.abs(lx) > 1 || Math.abs(lz) > 1)) continue;
                            if (Math.abs(lx) == 2 && Math.abs(lz) == 2 && ly < trunkH) continue;
                            int wLx = x + lx, wLz = z + lz, wLy = surfaceY + ly;
                            int idx = (wLx * CHUNK_W + wLz) * CHUNK_H + wLy;
                            // Leaves go only into air, so the trunk and nearby trees' logs are
                            // kept.
                            if (c.blocks[idx] == ItemBlock.BLK_AIR) c.blocks[idx] = ItemBlock.BLK_OAK_LEAVES;
                        }
                    }
                    c.blocks[(x * CHUNK_W + z) * CHUNK_H + (surfaceY + trunkH + 2)] = ItemBlock.BLK_OAK_LEAVES;
                }
            }
        }
    }

    /**
     * Islands only: columns where the 2D noise passes 0.48 get a solid stack, and everything else
     * stays air.
     */
    private void generateSkyIslandsChunk(Chunk c, int cx, int cz) {
        for (int x = 0; x < CHUNK_W; x++) for (int z = 0; z < CHUNK_W; z++) {
            int wx = cx * CHUNK_W + x, wz = cz * CHUNK_W + z;
            float val = fbm2d(wx + 23.1f, wz + 59.7f, 111L);
            if (val > 0.48f) {
                float h = (val - 0.48f);
                // A thicker island gets both a higher top and a lower bottom. For val=0.73,
                // h=0.25, so the top is 26+8=34 and the base 22−4=18. That gives stone 18..31,
                // dirt 32..33 and grass at 34.
                int surfaceY = 26 + (int)(h * 32), baseY = 22 - (int)(h * 16);
                if (surfaceY >= CHUNK_H - 6) surfaceY = CHUNK_H - 6;
                // The bottom is kept at y 4 or above.
                for (int y = Math.max(4, baseY); y <= surfaceY; y++) {
                    byte type = ItemBlock.BLK_STONE; if (y == surfaceY) type = ItemBlock.BLK_GRASS; else if (y > surfaceY - 3) type = ItemBlock.BLK_DIRT;
                    c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = type;
                }
            }
        }
    }

    // === 结构辅助方法 ===
    private int findSurfaceY(Chunk c, int x, int z) {
        // The scan starts at CHUNK_H-6 and skips air, water, leaves and logs, so
        // structures sit on ground, not on canopies. It returns WATER_LEVEL+2 when no ground is
        // found.
        for (int y = CHUNK_H - 6; y >= WATER_LEVEL + 1; y--) {
            byte b = c.get(x, y, z);
            if (b != ItemBlock.BLK_AIR && b != ItemBlock.BLK_WATER && b != ItemBlock.BLK_OAK_LEAVES && b != ItemBlock.BLK_OAK_BARK) return y;
        }
        return WATER_LEVEL + 2;
    }

    /**
     * A cobblestone road runs along z 7..9 across the whole chunk, with one house on each side. A
     * centre ground height outside 20..52 skips the village.
     */
    private void generateVillageInChunk(Chunk c, int cx, int cz) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 52) return;

        // 铺设村庄主路
        for (int x = 0; x < CHUNK_W; x++) for (int z = 7; z <= 9; z++) {
            // Each road block sits at its own column's ground, so the road follows the terrain.
            // Four blocks above it are cleared to cut through trees.
            int sY = findSurfaceY(c, x, z);
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + sY] = ItemBlock.BLK_COBBLESTONE;
            for (int dy = sY + 1; dy <= sY + 4; dy++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + dy] = ItemBlock.BLK_AIR; // 清空上方
        }

        // Houses at x 2..7, z 1..5 and x 9..14, z 10..14, both on the centre height. So on sloped
        // ground their foundations may float or be buried.
        buildVillageHouse(c, cLx - 6, base, cLz - 7, 6, 5);
        buildVillageHouse(c, cLx + 1, base, cLz + 2, 6, 5);
    }

    /**
     * Each column gets a cobblestone foundation up to baseY, three storeys of wall or air, and a
     * brick roof at baseY+4. Columns outside the chunk are skipped.
     */
    private void buildVillageHouse(Chunk c, int startX, int baseY, int startZ, int w, int d) {
        for (int x = startX; x < startX + w; x++) for (int z = startZ; z < startZ + d; z++) {
            if (x < 0 || x >= CHUNK_W || z < 0 || z >= CHUNK_W) continue;
            // 房子地基
            for (int y = Math.max(1, baseY - 4); y <= baseY; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_COBBLESTONE;

            // 房子墙体
            boolean isWall = (x == startX || x == startX + w - 1 || z == startZ || z == startZ + d - 1);
            // For w=6, startX=2 the door is at x=5 in both z walls (two blocks tall). The windows
            // are at z = startZ+2 in both x walls, at the middle height.
            for (int dy = 1; dy <= 3; dy++) {
                byte val = ItemBlock.BLK_AIR;
                if (isWall) {
                    // 门
                    if (x == startX + w/2 && (z == startZ || z == startZ + d - 1) && dy <= 2) val = ItemBlock.BLK_AIR;
                    // 窗
                    else if ((x == startX || x == startX + w - 1) && z == startZ + d/2 && dy == 2) val = ItemBlock.BLK_GLASS;
                    else val = (x == startX || x == startX + w - 1) && dy == 1 ? ItemBlock.BLK_COBBLESTONE : ItemBlock.BLK_OAK_PLANK;
                }
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + (baseY + dy)] = val;
            }
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + (baseY + 4)] = ItemBlock.BLK_BRICK; // 屋顶
        }

        // 房子内部的方块
        if (startX + 1 < CHUNK_W && startZ + 1 < CHUNK_W) {
            // Crafting table, chest and torch go in the inner corner of the floor, one block above
            // the foundation.
            c.blocks[((startX+1) * CHUNK_W + (startZ+1)) * CHUNK_H + (baseY+1)] = ItemBlock.BLK_CRAFTING_TABLE;
            c.blocks[((startX+2) * CHUNK_W + (startZ+1)) * CHUNK_H + (baseY+1)] = ItemBlock.BLK_CHEST;
            c.blocks[((startX+1) * CHUNK_W + (startZ+2)) * CHUNK_H + (baseY+1)] = ItemBlock.BLK_TORCH;
        }
    }

    /**
     * A six-level stepped pyramid. The squares shrink by one block per side per level, from x/z
     * 2..12 at the ground to the single block (7,7) at the top.
     */
    private void generateDesertPyramid(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        // This check is stricter than the others (ground must be at least y 21), which keeps the
        // buried room below clear of the water line.
        if (base <= WATER_LEVEL + 2 || base > 50) return;
        for (int level = 0; level <= 5; level++) {
            int sY = base + level;
            int startX = level + 2, endX = 12 - level;
            int startZ = level + 2, endZ = 12 - level;
            for (int x = startX; x <= endX; x++) for (int z = startZ; z <= endZ; z++) {
                // Only on the ground level, a sand foundation five blocks deep fills the
                // footprint.
                if (level == 0) for (int dy = Math.max(1, base - 4); dy <= base; dy++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + dy] = ItemBlock.BLK_SAND;
                boolean wall = (x == startX || x == endX || z == startZ || z == endZ);
                // Each level has a sand outer ring and an air inside. On level 2, the ring blocks
                // where x+z is even are brick.
                byte val = wall ? ((level == 2 && (x + z) % 2 == 0) ? ItemBlock.BLK_BRICK : ItemBlock.BLK_SAND) : ItemBlock.BLK_AIR;
                // The level-5 square is the single block (7,7), so the capstone is gold ore.
                if (level == 5) val = ItemBlock.BLK_GOLD_ORE;
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + sY] = val;
            }
        }
        // A two-high doorway in the z=2 wall, with torches on both sides.
        c.blocks[(7 * CHUNK_W + 2) * CHUNK_H + (base + 1)] = ItemBlock.BLK_AIR;
        c.blocks[(7 * CHUNK_W + 2) * CHUNK_H + (base + 2)] = ItemBlock.BLK_AIR;
        c.blocks[(6 * CHUNK_W + 2) * CHUNK_H + (base + 2)] = ItemBlock.BLK_TORCH;
        c.blocks[(8 * CHUNK_W + 2) * CHUNK_H + (base + 2)] = ItemBlock.BLK_TORCH;

        if (base > 8) {
            // 地下密室
            for (int x = 5; x <= 9; x++) for (int z = 5; z <= 9; z++) {
                for (int y = base - 5; y <= base - 1; y++) {
                    // The room spans x/z 5..9 and y base−5..base−1, with cobblestone walls and
                    // floor. It has no ceiling of its own: its top opens into the pyramid's ground
                    // level, which level 0 left as air.
                    boolean isRoom = (x == 5 || x == 9 || z == 5 || z == 9 || y == base-5);
                    c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = isRoom ? ItemBlock.BLK_COBBLESTONE : ItemBlock.BLK_AIR;
                }
            }
            // TNT sits between the chest and the diamond ore on the room floor.
            c.blocks[(7 * CHUNK_W + 7) * CHUNK_H + (base - 4)] = ItemBlock.BLK_TNT;
            c.blocks[(6 * CHUNK_W + 7) * CHUNK_H + (base - 4)] = ItemBlock.BLK_CHEST;
            c.blocks[(8 * CHUNK_W + 7) * CHUNK_H + (base - 4)] = ItemBlock.BLK_DIAMOND_ORE;
        }
    }

    /**
     * A snow dome around the chunk centre, on a disc of radius about 3.3 (distSq ≤ 11).
     */
    private void generateIgloo(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 54) return;

        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            int x = cLx + dx, z = cLz + dz; int distSq = dx * dx + dz * dz;
            if (distSq <= 11) {
                for (int y = Math.max(1, base - 3); y <= base; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_SNOW_GRASS;
                for (int dy = 1; dy <= 4; dy++) {
                    // Each layer above ground adds 2·(dy−1)² to the distance, so the shell closes
                    // in with height. At the centre dy 1 and 2 give 0 and 2 (air), dy 3 gives 8
                    // (roof), and dy 4 gives 18 (unchanged).
                    int dSq = distSq + (dy - 1) * (dy - 1) * 2;
                    if (dSq <= 11 && dSq >= 5) c.blocks[(x * CHUNK_W + z) * CHUNK_H + (base + dy)] = ItemBlock.BLK_SNOW_GRASS;
                    else if (dSq < 5) c.blocks[(x * CHUNK_W + z) * CHUNK_H + (base + dy)] = ItemBlock.BLK_AIR;
                }
            }
        }
        // 入口
        c.blocks[(cLx * CHUNK_W + (cLz - 3)) * CHUNK_H + (base + 1)] = ItemBlock.BLK_AIR;
        // The entrance at dz=−3 would otherwise be shell (distSq 9 and 11 on the two lowest
        // layers).
        c.blocks[(cLx * CHUNK_W + (cLz - 3)) * CHUNK_H + (base + 2)] = ItemBlock.BLK_AIR;

        // The furnace, crafting table and chest ring the centre, with a torch above the middle.
        c.blocks[((cLx - 1) * CHUNK_W + cLz) * CHUNK_H + (base + 1)] = ItemBlock.BLK_FURNACE;
        c.blocks[((cLx + 1) * CHUNK_W + cLz) * CHUNK_H + (base + 1)] = ItemBlock.BLK_CRAFTING_TABLE;
        c.blocks[(cLx * CHUNK_W + (cLz + 1)) * CHUNK_H + (base + 1)] = ItemBlock.BLK_CHEST;
        c.blocks[(cLx * CHUNK_W + cLz) * CHUNK_H + (base + 2)] = ItemBlock.BLK_TORCH;
    }

    /**
     * Netherrack is scattered on the ground, with an obsidian frame that has one corner missing,
     * standing in the x-y plane at z=8.
     */
    private void generateRuinedPortal(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 52) return;

        for (int x = 4; x <= 12; x++) for (int z = 5; z <= 11; z++) {
            // About three columns in four of the 9×7 patch get netherrack, chosen by a fixed
            // pattern in (7x+13z) mod 4.
            if ((x * 7 + z * 13) % 4 != 0) {
                int sY = findSurfaceY(c, x, z);
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + sY] = ItemBlock.BLK_NETHERRACK;
            }
        }

        // The frame is 4 wide (x 6..9) and 5 tall. Only border positions are filled, so the inside
        // stays as it was.
        for (int dx = 0; dx < 4; dx++) {
            for (int dy = 1; dy <= 5; dy++) {
                boolean isFrame = (dx == 0 || dx == 3 || dy == 1 || dy == 5);
                if (isFrame) {
                    if (dx == 3 && dy == 5) continue; // 缺一个角
                    c.blocks[((cLx - 2 + dx) * CHUNK_W + cLz) * CHUNK_H + (base + dy)] = ItemBlock.BLK_OBSIDIAN;
                }
            }
        }

        // Gold ore sits one above the frame's top edge, at x=7.
        c.blocks[((cLx - 1) * CHUNK_W + cLz) * CHUNK_H + (base + 6)] = ItemBlock.BLK_GOLD_ORE;
        c.blocks[((cLx - 3) * CHUNK_W + (cLz + 1)) * CHUNK_H + (base + 1)] = ItemBlock.BLK_CHEST;
        c.blocks[((cLx + 2) * CHUNK_W + (cLz + 1)) * CHUNK_H + (base + 1)] = ItemBlock.BLK_TORCH;
    }

    /**
     * A 7×7 stone tower, ten blocks tall, with two plank floors and crenellations on top. A centre
     * ground height above 48 is rejected so the tower stays within the column.
     */
    private void generateWatchtower(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 48) return;

        // With width 3 the tower covers x and z 5..11.
        int width = 3;
        for (int x = cLx - width; x <= cLx + width; x++) for (int z = cLz - width; z <= cLz + width; z++) {
            for (int y = Math.max(1, base - 5); y <= base; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_COBBLESTONE;

            for (int dy = 1; dy <= 10; dy++) {
                byte val = ItemBlock.BLK_AIR;
                boolean isWall = (x == cLx - width || x == cLx + width || z == cLz - width || z == cLz + width);
                boolean isCorner = ((x == cLx - width || x == cLx + width) && (z == cLz - width || z == cLz + width));
                // Floors at dy 5 and 9 span the whole square. At dy 10 only wall blocks where x+z
                // is even are stone, which forms the crenellations.
                if (dy == 5 || dy == 9) val = ItemBlock.BLK_OAK_PLANK;
                else if (dy == 10) val = ((x + z) % 2 == 0 && isWall) ? ItemBlock.BLK_COBBLESTONE : ItemBlock.BLK_AIR;
                else if (isWall) {
                    // 入口
                    if (x == cLx && z == cLz - width && dy <= 2) val = ItemBlock.BLK_AIR;
                    else if (isCorner) val = ItemBlock.BLK_OAK_BARK;
                    else val = (dy == 3 || dy == 7) && (x == cLx || z == cLz) ? ItemBlock.BLK_GLASS : ItemBlock.BLK_COBBLESTONE;
                }
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + (base + dy)] = val;
            }
        }
        // A chest in the centre of the roof, with torches in two opposite inner corners.
        c.blocks[(cLx * CHUNK_W + cLz) * CHUNK_H + (base + 10)] = ItemBlock.BLK_CHEST;
        c.blocks[((cLx - 2) * CHUNK_W + (cLz - 2)) * CHUNK_H + (base + 10)] = ItemBlock.BLK_TORCH;
        c.blocks[((cLx + 2) * CHUNK_W + (cLz + 2)) * CHUNK_H + (base + 10)] = ItemBlock.BLK_TORCH;
    }

    /**
     * A cabin on stilts: oak-bark pillars at the four corners of x/z 5..10 lift its floor to two
     * blocks above ground.
     */
    private void generateForestCabin(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 52) return;

        // roofH is used as the floor height of the cabin, and the walls and top are built above
        // it.
        int roofH = base + 2;
        int[][] pillars = {{5,5}, {10,5}, {5,10}, {10,10}};
        for (int[] p : pillars) {
            for (int y = Math.max(1, base - 3); y <= roofH; y++) c.blocks[(p[0] * CHUNK_W + p[1]) * CHUNK_H + y] = ItemBlock.BLK_OAK_BARK;
        }
        // The floor is plank, the walls are three blocks, and the top layer at roofH+4 is oak
        // bark. The door is at x=7 in the z=5 wall, and there are windows on the x=7 and z=7 lines
        // at the middle height.
        for (int x = 5; x <= 10; x++) for (int z = 5; z <= 10; z++) {
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + roofH] = ItemBlock.BLK_OAK_PLANK;
            for (int dy = 1; dy <= 3; dy++) {
                boolean isWall = (x == 5 || x == 10 || z == 5 || z == 10);
                byte val = ItemBlock.BLK_AIR;
                if (isWall) {
                    if (x == 7 && z == 5 && dy <= 2) val = ItemBlock.BLK_AIR;
                    else if ((x == 7 || z == 7) && dy == 2) val = ItemBlock.BLK_GLASS;
                    else val = ItemBlock.BLK_OAK_PLANK;
                }
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + (roofH + dy)] = val;
            }
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + (roofH + 4)] = ItemBlock.BLK_OAK_BARK;
        }
        c.blocks[((cLx - 2) * CHUNK_W + (cLz + 1)) * CHUNK_H + (roofH + 1)] = ItemBlock.BLK_CRAFTING_TABLE;
        c.blocks[((cLx - 1) * CHUNK_W + (cLz + 1)) * CHUNK_H + (roofH + 1)] = ItemBlock.BLK_FURNACE;
        c.blocks[((cLx + 1) * CHUNK_W + (cLz + 1)) * CHUNK_H + (roofH + 1)] = ItemBlock.BLK_CHEST;
        c.blocks[(cLx * CHUNK_W + cLz) * CHUNK_H + (roofH + 1)] = ItemBlock.BLK_TORCH;
    }

    /**
     * A 7×7×5 cobblestone box at x/z 4..10, with a 5×5×3 air room inside. It replaces whatever was
     * there, including cave air.
     */
    private void generateUndergroundDungeon(Chunk c, int cy) {
        if (cy < 4 || cy > 22) return;
        for (int x = 4; x <= 10; x++) for (int z = 4; z <= 10; z++) {
            for (int y = cy; y <= cy + 4; y++) {
                boolean isAir = (x > 4 && x < 10 && z > 4 && z < 10 && y > cy && y < cy + 4);
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = isAir ? ItemBlock.BLK_AIR : ItemBlock.BLK_COBBLESTONE;
            }
        }

        c.blocks[(7 * CHUNK_W + 7) * CHUNK_H + (cy + 1)] = ItemBlock.BLK_CHEST;
        c.blocks[(5 * CHUNK_W + 5) * CHUNK_H + (cy + 1)] = ItemBlock.BLK_TORCH;
        c.blocks[(9 * CHUNK_W + 9) * CHUNK_H + (cy + 1)] = ItemBlock.BLK_GOLD_ORE;
    }

    /**
     * A 9×9 cobblestone pad with the space above it cleared. Obsidian posts topped with torches
     * stand at the corners, and a ring of end frame blocks sits in the middle.
     */
    private void generateEndAltarInChunk(Chunk c) {
        int cLx = 8, cLz = 8;
        int base = findSurfaceY(c, cLx, cLz);
        if (base <= WATER_LEVEL + 1 || base > 52) return;

        for (int x = 4; x <= 12; x++) for (int z = 4; z <= 12; z++) {
            for (int y = Math.max(1, base - 3); y <= base; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_COBBLESTONE;
            for (int dy = base + 1; dy <= base + 6; dy++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + dy] = ItemBlock.BLK_AIR; // 清空上方
        }

        int[][] towers = {{4,4}, {12,4}, {4,12}, {12,12}};
        for (int[] t : towers) {
            for (int dy = 1; dy <= 3; dy++) c.blocks[(t[0] * CHUNK_W + t[1]) * CHUNK_H + (base + dy)] = ItemBlock.BLK_OBSIDIAN;
            c.blocks[(t[0] * CHUNK_W + t[1]) * CHUNK_H + (base + 4)] = ItemBlock.BLK_TORCH;
        }

        // The edges of the 5×5 square at x/z 6..10 without its corners give 16−4 = 12 frame
        // blocks.
        for (int x = 6; x <= 10; x++) for (int z = 6; z <= 10; z++) {
            boolean isEdge = (x == 6 || x == 10 || z == 6 || z == 10);
            boolean isCorner = (x == 6 || x == 10) && (z == 6 || z == 10);
            if (isEdge && !isCorner) c.blocks[(x * CHUNK_W + z) * CHUNK_H + (base + 1)] = ItemBlock.BLK_END_FRAME; // 边框（不含四角）
        }
    }

    /**
     * Fills each column by density: netherrack where solid, lava in open space up to y 12, bedrock
     * at both ends. Every fourth chunk column in x also gets a bridge.
     */
    private void generateNetherChunk(Chunk c, int cx, int cz) {
        for (int x = 0; x < CHUNK_W; x++) for (int z = 0; z < CHUNK_W; z++) {
            int wx = cx * CHUNK_W + x, wz = cz * CHUNK_W + z;
            for (int y = 1; y < CHUNK_H - 2; y++) {
                // The cosine term is +0.55 near y 0 and y 62 and −0.55 at y 31, which gives a
                // solid floor and ceiling with a cavern between. Two fbm octaves add at most
                // ±0.825.
                float density = (float)Math.cos(y / 62.0f * Math.PI * 2.0) * 0.55f + fbm3d(wx * 0.045f, y * 0.06f, wz * 0.045f, 2, 666L);
                if (density > 0.05f) {
                    byte val = ItemBlock.BLK_NETHERRACK;
                    // About 3.5% of solid blocks between y 5 and 29 become gold ore, chosen by a
                    // hash so it doesn't depend on generation order.
                    if (y > 4 && y < 30 && hash3(wx, y, wz, 668L) > 0.965f) val = ItemBlock.BLK_GOLD_ORE;
                    c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = val;
                } else if (y <= 12) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_LAVA;
            }
            // The bottom row and the top two rows are always bedrock, whatever the density gave.
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + 0] = ItemBlock.BLK_BEDROCK;
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + (CHUNK_H - 2)] = ItemBlock.BLK_BEDROCK;
            c.blocks[(x * CHUNK_W + z) * CHUNK_H + (CHUNK_H - 1)] = ItemBlock.BLK_BEDROCK;
        }

        // Chunks with cx divisible by 4 get a bridge running the full length in z: a deck at y 24
        // over x 4..11, air above it to y 30, and rails on both edges. Adjacent chunks in z join
        // into one long bridge.
        if ((cx & 3) == 0) {
            int lx1 = 4, lz1 = 2, lx2 = 11, lz2 = 13;
            for (int x = lx1; x <= lx2; x++) for (int z = 0; z < CHUNK_W; z++) {
                c.blocks[(x * CHUNK_W + z) * CHUNK_H + 24] = ItemBlock.BLK_NETHER_BRICK;
                for (int y = 25; y <= 30; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_AIR;
                if (x == lx1 || x == lx2) {
                    c.blocks[(x * CHUNK_W + z) * CHUNK_H + 25] = ItemBlock.BLK_NETHER_BRICK;
                    if (z % 2 == 0) c.blocks[(x * CHUNK_W + z) * CHUNK_H + 26] = ItemBlock.BLK_NETHER_BRICK;
                }
                if (x == lx1 || x == lx2) {
                    // 桥墩
                    if (z == lz1 || z == lz1 + 1 || z == lz2 - 1 || z == lz2) for (int y = 1; y < 24; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_NETHER_BRICK;
                }
            }
            // The torches sit on the deck. The chest appears only on the bridge segment in the
            // cz=0 row.
            c.blocks[(5 * CHUNK_W + 8) * CHUNK_H + 25] = ItemBlock.BLK_TORCH;
            c.blocks[(10 * CHUNK_W + 8) * CHUNK_H + 25] = ItemBlock.BLK_TORCH;
            if (cz == 0) c.blocks[(7 * CHUNK_W + 8) * CHUNK_H + 25] = ItemBlock.BLK_CHEST;
        }
    }

    /**
     * A floating island centred on world (0,0), surrounded by eight obsidian pillars on a circle
     * of radius 18. Each chunk writes only the part of the island and pillars inside its own
     * bounds.
     */
    private void generateEndChunk(Chunk c, int cx, int cz) {
        for (int x = 0; x < CHUNK_W; x++) for (int z = 0; z < CHUNK_W; z++) {
            int wx = cx * CHUNK_W + x, wz = cz * CHUNK_W + z;
            float dist = (float)Math.sqrt(wx * wx + wz * wz);
            if (dist < 28.0f) {
                float hFactor = (28.0f - dist) / 28.0f;
                // The island rises toward the centre. At the origin hFactor=1, so the top is y
                // 25..28 depending on the noise, and the bottom is y 8.
                int surfaceY = 20 + (int)(hFactor * 5 + fbm2d(wx, wz, 909L) * 3);
                int baseY = 18 - (int)(hFactor * 10);
                for (int y = Math.max(4, baseY); y <= surfaceY; y++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + y] = ItemBlock.BLK_END_STONE;
            }
        }
        int pillars = 8;
        for (int i = 0; i < pillars; i++) {
            double angle = (i * Math.PI * 0.25);
            // The pillars are spaced 45° apart. i=0 lands at (18,0), and its 3×3 footprint x
            // 17..19 falls in chunk cx=1.
            int px = (int)Math.round(Math.cos(angle) * 18.0), pz = (int)Math.round(Math.sin(angle) * 18.0);
            // The height cycles 34, 38, 42 with i, and a torch sits one above the top.
            int height = 34 + (i % 3) * 4;
            for (int xx = -1; xx <= 1; xx++) for (int zz = -1; zz <= 1; zz++) {
                int lx = px + xx - (cx * CHUNK_W), lz = pz + zz - (cz * CHUNK_W);
                if (lx < 0 || lx >= CHUNK_W || lz < 0 || lz >= CHUNK_W) continue;
                for (int y = 20; y <= height; y++) c.blocks[(lx * CHUNK_W + lz) * CHUNK_H + y] = ItemBlock.BLK_OBSIDIAN;
                if (xx == 0 && zz == 0) c.blocks[(lx * CHUNK_W + lz) * CHUNK_H + (height + 1)] = ItemBlock.BLK_TORCH;
            }
        }
        // A 3×3 bedrock platform at y 25 in the corner of chunk (0,0).
        if (cx == 0 && cz == 0) {
            int portalY = 25;
            for (int x = 0; x <= 2; x++) for (int z = 0; z <= 2; z++) c.blocks[(x * CHUNK_W + z) * CHUNK_H + portalY] = ItemBlock.BLK_BEDROCK;
        }
    }

    /**
     * Read-only lookup: a chunk that isn't loaded reads as air, and this never starts generation.
     */
    public byte getBlock(int gx, int gy, int gz) {
        if (gy < 0 || gy >= CHUNK_H) return 0;
        // Floor division maps negative coordinates correctly: gx=−1 gives cx=−1 and local x 15,
        // where plain integer division would give cx 0.
        int cx = (int)Math.floor(gx / (double) CHUNK_W), cz = (int)Math.floor(gz / (double) CHUNK_W);
        Chunk c = chunks.get(chunkKey(cx, cz));
        return (c == null) ? 0 : c.get(gx - cx * CHUNK_W, gy, gz - cz * CHUNK_W);
    }

    /**
     * Unlike getBlock, a write to a missing chunk loads or generates it on the calling thread
     * first. The write always goes through Chunk.set, so the chunk is also marked as modified.
     */
    public void setBlock(int gx, int gy, int gz, byte val) {
        if (gy < 0 || gy >= CHUNK_H) return;
        int cx = (int)Math.floor(gx / (double) CHUNK_W), cz = (int)Math.floor(gz / (double) CHUNK_W);
        Chunk c = getOrGenerateChunk(cx, cz);
        int lx = gx - cx * CHUNK_W, lz = gz - cz * CHUNK_W;
        c.set(lx, gy, lz, val);
        // The flags come only from the local position: lx < 14 marks the −x neighbour and lx ≥ 2
        // the +x one, and the same holds for z. For lx=5, lz=15 the chunks at −x, +x and +z are
        // marked, plus the two corner chunks on the +z side.
        boolean l = lx < 14, r = lx >= 2, f = lz < 14, b = lz >= 2;
        if (l) markDirty(cx-1, cz); if (r) markDirty(cx+1, cz);
        if (f) markDirty(cx, cz-1); if (b) markDirty(cx, cz+1);
        if (l && f) markDirty(cx-1, cz-1); if (l && b) markDirty(cx-1, cz+1);
        if (r && f) markDirty(cx+1, cz-1); if (r && b) markDirty(cx+1, cz+1);
    }

    /**
     * Only loaded chunks are marked. A neighbour that isn't loaded will build its mesh from its
     * initial dirty flag when it is created.
     */
    private void markDirty(int cx, int cz) { Chunk c = chunks.get(chunkKey(cx, cz)); if (c != null) c.dirtyMesh = true; }
}
