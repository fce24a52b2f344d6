/*
 * Plays game sound effects in two ways. Short WAV clips from assets/sfx are loaded once into a
 * SoundPool in the constructor. Pitch-sliding tones are synthesized on a two-thread executor and
 * played through a one-shot AudioTrack. Block-dependent calls pick the wood clip or the dig clip
 * by block id, and every clip plays at a random rate within a per-cue range so repeats vary. The
 * enabled flag gates both paths, and a clip whose load failed keeps id 0 and stays silent.
 */
package com.allevan.yourcraft;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundEngine {

    // Single master switch
    public volatile boolean enabled = true;

    private static final int SAMPLE_RATE = 22050;

    /**
     * Two workers let at most two tones run at once. Later tones queue, because each task blocks
     * for its tone's length before releasing its track.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Random rng = new Random();

    // Low-latency asset playback (assets/sfx/*.wav)
    private SoundPool soundPool;
    /**
     * These hold SoundPool ids. They stay 0 if a load failed or the constructor threw before
     * reaching them, and playSample treats 0 as silence.
     */
    private int idButton, idChestOpen, idChestClose, idDig, idWood, idAttack;

    public SoundEngine(Context ctx) {
        try {
            AudioAttributes attrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            // Up to 8 clips can overlap.
            soundPool =
                    new SoundPool.Builder()
                            .setMaxStreams(8)
                            .setAudioAttributes(attrs)
                            .build();

            // Load asset files
            idButton   = loadAsset(ctx, "sfx/sfx_button.wav");
            idChestOpen= loadAsset(ctx, "sfx/sfx_chest_open.wav");
            idChestClose= loadAsset(ctx, "sfx/sfx_chest_close.wav");
            idDig      = loadAsset(ctx, "sfx/sfx_dig.wav");
            idWood     = loadAsset(ctx, "sfx/sfx_wood.wav");
            idAttack   = loadAsset(ctx, "sfx/sfx_attack.wav");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SoundPool.load returns immediately and decodes asynchronously, so a play call made before
     * decoding finishes may produce no sound.
     */
    private int loadAsset(Context ctx, String path) {
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(path);
            int id = soundPool.load(afd, 1);
            afd.close();
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            // Missing file => silence for that cue (no synth fallback)
            return 0;
        }
    }

    // Block ids that use the wood sound
    private boolean isWoodBlock(byte b) {
        return b == ItemBlock.BLK_OAK_BARK
                || b == ItemBlock.BLK_OAK_PLANK
                || b == ItemBlock.BLK_CRAFTING_TABLE
                || b == ItemBlock.BLK_CHEST
                || b == ItemBlock.BLK_OAK_LEAVES;
    }

    private void playSample(int id, float vol, float minRate, float maxRate) {
        if (!enabled || soundPool == null || id == 0) return;
        // The rate is uniform in [minRate, maxRate). For example, playAttack with nextFloat 0.5
        // gives 0.90 + 0.5 × 0.22 = 1.01, just above normal pitch.
        float rate = minRate + rng.nextFloat() * (maxRate - minRate);
        // Priority is 1 and loop is 0, so each clip plays once at the same volume on both
        // channels.
        soundPool.play(id, vol, vol, 1, 0, rate);
    }

    public void playAttack() { // hit/attack (melee)
        playSample(idAttack, 0.95f, 0.90f, 1.12f);
    }

    public void playClick() { // buttons
        playSample(idButton, 0.85f, 0.96f, 1.04f);
    }

    public void playChestOpen() {
        playSample(idChestOpen, 0.95f, 0.97f, 1.03f);
    }

    public void playChestClose() {
        playSample(idChestClose, 0.95f, 0.97f, 1.03f);
    }

    // ——— Block-dependent calls ———
    public void playStep(byte blockUnderFoot) { // footsteps (approx): uses dig/wood
        if (isWoodBlock(blockUnderFoot)) playSample(idWood, 0.35f, 0.88f, 1.08f);
        else                              playSample(idDig, 0.32f, 0.82f, 1.02f);
    }

    public void playMineHit(byte targetBlock) { // mining hit ping
        if (isWoodBlock(targetBlock)) playSample(idWood, 0.72f, 0.92f, 1.12f);
        else                           playSample(idDig, 0.68f, 0.95f, 1.15f);
    }

    public void playBreak(byte targetBlock) {
        // Reuse the same clips, slightly slower/louder
        if (isWoodBlock(targetBlock)) playSample(idWood, 0.95f, 0.80f, 0.94f);
        else                           playSample(idDig, 0.95f, 0.78f, 0.92f);
    }

    public void playPlace(byte block) { // place block
        if (isWoodBlock(block)) playSample(idWood, 0.85f, 1.05f, 1.18f);
        else                     playSample(idDig, 0.82f, 1.05f, 1.20f);
    }

    // ——— Synthesized tones ———
    public void playPickup() {
        // The check happens before queuing, so a disabled engine submits no task. A tone already
        // queued still plays if the flag changes afterwards.
        if (!enabled) return;
        playTone(540, 1180, 65, 0.28f, false);
    }

    public void playHurt() { // player hurt
        if (!enabled) return;
        playTone(260, 95, 130, 0.40f, true);
    }

    // Pitch slide, optionally mixed with noise
    private void playTone(float f0, float f1, int ms, float amp, boolean noisy) {
        pool.execute(() -> {
            try {
                // For example, 65 ms gives 65 × 22050 / 1000 = 1433 samples, with integer division
                // dropping the remainder.
                int samples = ms * SAMPLE_RATE / 1000;
                short[] data = new short[samples];
                double phase = 0;

                for (int i = 0; i < samples; i++) {
                    // t runs from 0 toward 1 across the tone and drives both the envelope and the
                    // frequency sweep.
                    float t = (float) i / samples;

                    // envelope (quad-ish) to avoid clicks
                    float env = (1f - t) * (1f - t);

                    // The frequency moves linearly from f0 to f1. playPickup rises from 540 to
                    // 1180 Hz, and playHurt falls from 260 to 95 Hz.
                    double freq = f0 + (f1 - f0) * t;
                    // Accumulating the phase, instead of computing sin(2π·freq·time), keeps the
                    // waveform continuous while the frequency changes.
                    phase += 2.0 * Math.PI * freq / SAMPLE_RATE;

                    float x = (float) Math.sin(phase) * 0.55f;

                    if (noisy) {
                        float n = (rng.nextFloat() * 2f - 1f) * 0.45f;
                        x += n;
                    }

                    // The sine peaks at 0.55 and the noise at 0.45, so x stays within ±1. With amp
                    // 0.40 the peak is about 13107, and the clamps only guard the range.
                    int v = (int) (x * env * amp * Short.MAX_VALUE);
                    if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                    if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
                    data[i] = (short) v;
                }

                // Each 16-bit sample takes two bytes. A static track needs a buffer large enough
                // for the whole clip.
                int bufSize = Math.max(samples * 2,
                        AudioTrack.getMinBufferSize(
                                SAMPLE_RATE,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT
                        )
                );

                AudioTrack at = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufSize,
                        AudioTrack.MODE_STATIC
                );

                // In static mode the data must be written before play.
                at.write(data, 0, samples);
                at.play();

                // The sleep covers the tone plus a 30 ms margin, so the track is not stopped or
                // released mid-playback.
                Thread.sleep(ms + 30);
                at.stop();
                at.release();
            } catch (Exception ignored) {}
        });
    }
}
