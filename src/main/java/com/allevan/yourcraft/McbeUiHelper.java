/*
 * Builds Android views and drawables for an inventory-style interface. Item icons are tiles cut
 * once from an 8x8 atlas image into a shared static array, which is filled on the first call to
 * ensureTilesLoaded; getItemBitmap, and through it createItemSlotView, call that before reading
 * the array. Bevelled and recessed backgrounds are stacks of solid-colour GradientDrawables offset
 * by pixel insets, and the buttons and toggle row reuse bevel with different colour sets. Most
 * returned views carry LinearLayout parameters, so callers add them to a LinearLayout. The avatar
 * is painted at 16x32 pixels and scaled up without filtering.
 */
package com.allevan.yourcraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * McbeUiHelper — static factory for MCBE-style UI elements:
 * item slots, buttons, toggles and textures.
 */
public class McbeUiHelper {

    // Tile atlas cache (lazy-loaded from assets/atlas.png)
    private static Bitmap[] tileBitmaps = null;

    // ── Atlas / item icons ──

    public static void ensureTilesLoaded(Context context) {
        // Once the array exists the method returns at once, even if an earlier load failed and
        // left every entry null.
        if (tileBitmaps != null) return;
        // The array is assigned before decoding, so getItemBitmap's null test passes even when the
        // asset can't be read; lookups then yield null tiles.
        tileBitmaps = new Bitmap[64]; // 8x8
        InputStream in = null;
        try {
            in = context.getAssets().open("atlas.png");
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inScaled false keeps the atlas at its stored pixel size instead of scaling it for
            // screen density, so the divide-by-8 tile maths matches the image's grid.
            opt.inScaled = false;
            Bitmap full = BitmapFactory.decodeStream(in, null, opt);
            if (full != null) {
                // Integer division drops any remainder: a 130-pixel-wide atlas gives 16-pixel
                // tiles, and its last 2 pixel columns are never used.
                int tw = full.getWidth() / 8, th = full.getHeight() / 8;
                // Tile i sits at column i % 8 and row i / 8, so tile 10 is cut from (2*tw, 1*th).
                for (int i = 0; i < 64; i++)
                    tileBitmaps[i] = Bitmap.createBitmap(full, (i % 8) * tw, (i / 8) * th, tw, th);
                full.recycle();
            }
        } catch (Exception e) { e.printStackTrace(); }
        finally {
            // The stream is closed whether decoding succeeded or threw, and a failure to close is
            // ignored.
            if (in != null) { try { in.close(); } catch (Exception ignored) {} }
        }
    }

    public static Bitmap getItemBitmap(Context context, int id) {
        ensureTilesLoaded(context);
        // Ids of zero or below return null without reading the cache.
        if (id <= 0 || tileBitmaps == null) return null;
        int tile = ItemBlock.getTile(id, 4);
        // Any tile index outside 0..63, negative ones included, gives null instead of an
        // out-of-bounds read.
        return (tile >= 0 && tile < 64) ? tileBitmaps[tile] : null;
    }

    // ── Drawable helpers ──

    /**
     * Minecraft-style bevel border: highlight top/left, shadow bottom/right.
     */
    public static Drawable bevel(int fill, int hi, int sh, int outer) {
        GradientDrawable bg = new GradientDrawable(); bg.setColor(outer);
        GradientDrawable shadow = new GradientDrawable(); shadow.setColor(sh);
        GradientDrawable light = new GradientDrawable(); light.setColor(hi);
        GradientDrawable face = new GradientDrawable(); face.setColor(fill);
        // Layers draw in array order, with later ones covering earlier ones. On a 100-pixel-wide
        // drawable the insets below show the outer colour at 0-3 and 97-100, the highlight at 3-6
        // on the top and left, the shadow at 94-97 on the right and bottom, and the face from 6 to
        // 94. Insets are raw pixels, not dp.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{ bg, shadow, light, face });
        ld.setLayerInset(1, 3, 3, 3, 3);
        ld.setLayerInset(2, 3, 3, 7, 7);
        ld.setLayerInset(3, 6, 6, 6, 6);
        return ld;
    }

    public static Drawable recessedSlot(boolean active) {
        GradientDrawable outer = new GradientDrawable(); outer.setColor(active ? Color.parseColor("#FFFFFF") : Color.parseColor("#373737"));
        GradientDrawable light = new GradientDrawable(); light.setColor(Color.parseColor("#FFFFFF"));
        GradientDrawable dark = new GradientDrawable(); dark.setColor(Color.parseColor("#373737"));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(Color.parseColor(active ? "#9DB895" : "#8B8B8B"));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{ outer, light, dark, fill });
        // Dark is drawn over light, so on a 100-pixel slot the top and left edges are dark from 0
        // to 3. The right and bottom edges show a 1-pixel dark line at 97, then light at 98-100.
        // The outer colour shows only in the top-right and bottom-left 2x2 corners, which neither
        // edge layer reaches.
        ld.setLayerInset(1, 2,2,0,0); ld.setLayerInset(2, 0,0,2,2); ld.setLayerInset(3, 3,3,3,3);
        return ld;
    }

    public static FrameLayout createItemSlotView(Context context, int id, int count, int durability, int size, boolean active, View.OnClickListener listener) {
        // A FrameLayout lets the icon, count label and durability bar stack over the recessed
        // background. size is in pixels and sets both width and height.
        FrameLayout slot = new FrameLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.setMargins(2,2,2,2); slot.setLayoutParams(p);
        slot.setBackground(recessedSlot(active));

        // With a zero or negative id or count, the slot is just the background plus the optional
        // click listener.
        if (id > 0 && count > 0) {
            Bitmap item = getItemBitmap(context, id);
            // When the id has no atlas tile, no icon is added, but the count or durability bar is
            // still shown.
            if (item != null) {
                ImageView iv = new ImageView(context);
                BitmapDrawable bd = new BitmapDrawable(context.getResources(), item);
                bd.setFilterBitmap(true); bd.setAntiAlias(false); iv.setImageDrawable(bd);
                FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The icon inset is size/8 but never below 6 pixels: a 64-pixel slot gets 8 on
                // each side, a 40-pixel slot gets 6.
                int pad = Math.max(6, size/8); ip.setMargins(pad,pad,pad,pad);
                iv.setLayoutParams(ip); slot.addView(iv);
            }
            // A count is shown only above 1, and durability is checked only otherwise, so a stack
            // of tools never shows wear.
            if (count > 1) {
                TextView cnt = new TextView(context); cnt.setText(String.valueOf(count));
                cnt.setTextColor(Color.WHITE); cnt.setShadowLayer(2, 2, 2, Color.BLACK);
                cnt.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                // Text size is size*0.16 clamped to 12..20: 64 gives 10.24, raised to 12; 100
                // gives 16; 160 gives 20.
                cnt.setTextSize(Math.max(12, Math.min(20, size * 0.16f)));
                FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                cp.gravity = Gravity.BOTTOM | Gravity.END; cp.setMargins(0,0,5,2); cnt.setLayoutParams(cp);
                slot.addView(cnt);
            } else if (ItemBlock.isTool(id) && durability > 0) {
                // This is the fraction of durability left, clamped to 0..1. For example, 30 of 60
                // gives 0.5. Math.max(1, ...) avoids dividing by zero when the maximum is 0.
                float pct = Math.max(0, Math.min(1, (float) durability / Math.max(1, ItemBlock.getMaxDurability(id))));
                // The backing bar is centred, so it leaves 7 pixels on each side; this matches the
                // foreground's 7-pixel left margin, so both bars start at the same x.
                int barW = size - 14;
                View bgBar = new View(context); bgBar.setBackgroundColor(Color.BLACK);
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(barW, 6);
                bp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; bp.setMargins(0,0,0,5); bgBar.setLayoutParams(bp);
                slot.addView(bgBar);
                // Above 0.4 the bar uses the first colour; at 0.4 or below it uses the second.
                View fg = new View(context); fg.setBackgroundColor(Color.parseColor(pct > 0.4f ? "#3CE03C" : "#E03C3C"));
                // The fill is 4 pixels tall with a 6-pixel bottom margin, so it sits inside the
                // 6-pixel backing that starts 5 pixels up. Its width is at least 4, so barW 50 at
                // pct 0.05 draws 4 pixels rather than 2.
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Math.max(4, (int)(barW * pct)), 4);
                fp.gravity = Gravity.BOTTOM | Gravity.START; fp.setMargins(7,0,0,6); fg.setLayoutParams(fp);
                slot.addView(fg);
            }
        }
        // With a null listener, no click handler is set on the slot.
        if (listener != null) slot.setOnClickListener(listener);
        return slot;
    }

    // ── Button factories ──

    public static Button lightButton(Context context, String text, View.OnClickListener listener) {
        Button b = new Button(context); b.setText(text); b.setTextColor(Color.parseColor("#2B2B2B"));
        b.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); b.setTextSize(14); b.setAllCaps(false);
        // Padding is in raw pixels and keeps the text clear of the 6-pixel bevel border.
        b.setSingleLine(true); b.setPadding(30, 14, 30, 14);
        // The arguments are face, highlight, shadow and outer colour, in bevel's parameter order.
        b.setBackground(bevel(Color.parseColor("#C6C6C6"), Color.parseColor("#FFFFFF"),
                Color.parseColor("#585858"), Color.parseColor("#1E1E1F")));
        // The button fills the width of a LinearLayout parent, with 5-pixel gaps above and below
        // between stacked buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,5,0,5); b.setLayoutParams(lp);
        b.setOnClickListener(listener); return b;
    }

    /**
     * Same layout as lightButton; only the text colour and bevel colours differ.
     */
    public static Button greenButton(Context context, String text, View.OnClickListener listener) {
        Button b = new Button(context); b.setText(text); b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); b.setTextSize(14); b.setAllCaps(false);
        b.setSingleLine(true); b.setPadding(30, 14, 30, 14);
        b.setBackground(bevel(Color.parseColor("#3C8527"), Color.parseColor("#63B847"),
                Color.parseColor("#255A16"), Color.parseColor("#142E0C")));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,5,0,5); b.setLayoutParams(lp);
        b.setOnClickListener(listener); return b;
    }

    /**
     * MCBE-style toggle slider — square coloured boxes, no circles.
     */
    public static LinearLayout toggleRow(Context context, String label, String desc, boolean valueOn, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,12,0,12);

        LinearLayout textBox = new LinearLayout(context); textBox.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left after the fixed 108x48
        // track.
        textBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView tLabel = new TextView(context); tLabel.setText(label); tLabel.setTextColor(Color.WHITE);
        tLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); tLabel.setTextSize(14);
        TextView tDesc = new TextView(context); tDesc.setText(desc); tDesc.setTextColor(Color.parseColor("#B5B5B5"));
        tDesc.setTypeface(Typeface.MONOSPACE); tDesc.setTextSize(11);
        textBox.addView(tLabel); textBox.addView(tDesc); row.addView(textBox);

        LinearLayout track = new LinearLayout(context); track.setOrientation(LinearLayout.HORIZONTAL);
        track.setLayoutParams(new LinearLayout.LayoutParams(108, 48));
        // The track's face colour alone shows on or off; its highlight and shadow share one
        // colour, so the frame looks flat.
        track.setBackground(bevel(Color.parseColor(valueOn ? "#3C8527" : "#585858"), Color.parseColor("#222222"), Color.parseColor("#222222"), Color.BLACK));
        track.setPadding(4,4,4,4);

        // The track is split into two equal-weight halves. When on, the bevelled knob is in the
        // right half; when off, it is in the left half. The other half shows a text glyph.
        TextView thumb = new TextView(context), empty = new TextView(context);
        thumb.setGravity(Gravity.CENTER); empty.setGravity(Gravity.CENTER);
        thumb.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); empty.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        thumb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)); empty.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        if (valueOn) {
            thumb.setText("|"); thumb.setTextColor(Color.WHITE);
            empty.setBackground(bevel(Color.parseColor("#D8D8D8"), Color.WHITE, Color.GRAY, Color.BLACK));
        } else {
            thumb.setBackground(bevel(Color.parseColor("#D8D8D8"), Color.WHITE, Color.GRAY, Color.BLACK));
            empty.setText("O"); empty.setTextColor(Color.parseColor("#CCCCCC"));
        }
        // Only the track receives clicks, and nothing here changes the views when it is clicked,
        // so a new state shows only when the caller rebuilds the row.
        track.addView(thumb); track.addView(empty); track.setOnClickListener(listener); row.addView(track);
        return row;
    }

    /**
     * 2D Minecraft Steve avatar — pixel-art drawn onto a tiny bitmap
     * and scaled up for crisp block-style rendering.
     */
    public static ImageView createSteveAvatar(Context context) {
        // Shapes are drawn in 1-pixel units, and drawRect's right and bottom edges are exclusive,
        // so (4,0,12,3) covers columns 4-11 and rows 0-2. The face rectangle starts at row 2 and
        // paints over the last hair row.
        Bitmap bmp = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bmp); Paint p = new Paint(); p.setAntiAlias(false);

        p.setColor(Color.parseColor("#3B281B")); can.drawRect(4, 0, 12, 3, p); // hair
        p.setColor(Color.parseColor("#C6906B")); can.drawRect(4, 2, 12, 8, p); // face
        p.setColor(Color.WHITE); can.drawRect(5, 4, 6, 5, p); can.drawRect(10, 4, 11, 5, p); // eyes whites
        p.setColor(Color.parseColor("#4B3BB2")); can.drawRect(6, 4, 7, 5, p); can.drawRect(9, 4, 10, 5, p); // iris
        p.setColor(Color.parseColor("#7D4E38")); can.drawRect(6, 6, 10, 7, p); // mouth
        p.setColor(Color.parseColor("#00A8A8")); can.drawRect(4, 8, 12, 19, p); // torso (shirt)
        can.drawRect(1, 8, 4, 13, p); can.drawRect(12, 8, 15, 13, p); // arms
        p.setColor(Color.parseColor("#C6906B")); can.drawRect(1, 13, 4, 19, p); can.drawRect(12, 13, 15, 19, p); // hands
        p.setColor(Color.parseColor("#3838A8")); can.drawRect(4, 19, 12, 29, p); // legs
        p.setColor(Color.parseColor("#444444")); can.drawRect(4, 29, 12, 32, p); // shoes

        ImageView iv = new ImageView(context);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
        // With filtering off, scaling copies each pixel into a solid block, so the edges stay
        // square.
        bd.setFilterBitmap(false); bd.setAntiAlias(false); iv.setImageDrawable(bd);
        // 120x240 is 7.5 times the 16x32 bitmap in both directions, so the pixels scale evenly.
        iv.setLayoutParams(new LinearLayout.LayoutParams(120, 240)); return iv;
    }
}
