/*
 * Caches item pictures in one 1024-pixel atlas texture so the menu can draw each item as one
 * textured quad. draw asks slot for a cell: on each new frame slot resets the render budget and
 * checks for a model reload, returns a cached cell when the key is known, and otherwise creates
 * the atlas lazily, picks a cell with freeCell and renders the item into it. SLOTS maps keys to
 * cells and OWNERS maps cells back to keys, and the two are updated together. Any exception while
 * rendering sets failed, and from then on draw returns false.
 */
package dev.bellevo.gfx;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_10366;
import net.minecraft.class_10444;
import net.minecraft.class_11278;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Draws items for the menu as textured quads: each item is rendered once into a cell of a private atlas, cut into
 * 64px cells keyed by item id. A full atlas recycles its least recently drawn cell, so any number of items costs
 * the same fixed texture.
 */
public final class ItemPictures {
    private static final int CELL = 64;
    private static final int SIZE = 1024;
    private static final int PER_ROW = SIZE / CELL;
    /**
     * With 64-pixel cells on a 1024-pixel atlas: 16 per row and 256 cells in all.
     */
    private static final int CELLS = PER_ROW * PER_ROW;
    /** Renders allowed per frame: a new entry costs a render pass, so many new items trickle in. */
    private static final int PER_FRAME = 16;

    /**
     * A cached picture's cell index and the frame it was last asked for.
     */
    private static final class Slot {
        final int cell;
        /**
         * Compared with the frame counter by freeCell to find the least recently used cell.
         */
        long used;

        Slot(int cell) {
            this.cell = cell;
        }
    }

    private static final Map<String, Slot> SLOTS = new HashMap<>();
    /**
     * Reverse of SLOTS: the key occupying each cell, with null marking an empty cell.
     */
    private static final String[] OWNERS = new String[CELLS];
    /**
     * One state object reused for every render; render fills it before each use.
     */
    private static final class_10444 STATE = new class_10444();

    private static @Nullable GpuTexture color;
    private static @Nullable GpuTexture depth;
    private static @Nullable GpuTextureView colorView;
    private static @Nullable GpuTextureView depthView;
    private static @Nullable class_11278 projection;
    /** The block model seen when the cache was filled; a different one wipes the cache. */
    private static @Nullable Object models;
    /**
     * -1 matches no real frame, so the first call resets the counters and checks the models.
     */
    private static long frame = -1;
    /**
     * Pictures rendered in the current frame, capped at PER_FRAME.
     */
    private static int rendered;
    /**
     * Next never-used cell; once all 256 are taken, freeCell evicts instead.
     */
    private static int next;
    /**
     * Nothing in this class clears it, so a single failure disables every later draw.
     */
    private static boolean failed;

    private ItemPictures() {
    }

    /** Draws the item's picture, rendering it into the atlas first when it has to. False when the atlas could not
     *  serve it. */
    public static boolean draw(GuiPainter painter, class_1799 stack, float x, float y, float size) {
        // Empty stacks and a failed atlas return false without touching the atlas.
        if (stack.method_7960() || failed) {
            return false;
        }
        Slot slot = slot(stack);
        if (slot == null) {
            return false;
        }
        // Cell 17 lies in row 1, column 1, so cx is 64 and cy is 64.
        int cx = (slot.cell % PER_ROW) * CELL;
        int cy = (slot.cell / PER_ROW) * CELL;
        // Cell coordinates count from the atlas's top-left, while the texture is addressed bottom-up, so the
        // vertical pair is flipped.
        painter.image(colorView, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR), true, x, y, size, size,
            cx / (float) SIZE, (SIZE - cy) / (float) SIZE, (cx + CELL) / (float) SIZE, (SIZE - cy - CELL) / (float) SIZE,
            0.0F, -1);
        return true;
    }

    /**
     * Stacks whose items give the same id string share one cell.
     */
    private static String key(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    private static @Nullable Slot slot(class_1799 stack) {
        // The frame number drives both the render budget and recency.
        long now = GuiRenderer.get().frame();
        if (now != frame) {
            frame = now;
            rendered = 0;
            // Run once per frame, before any lookup, so a model change is noticed before the first
            // picture of the frame is served.
            checkModels();
        }
        String key = key(stack);
        Slot slot = SLOTS.get(key);
        if (slot != null) {
            // A hit only refreshes recency and costs no render.
            slot.used = now;
            return slot;
        }
        // Checked only for misses, so cached items keep drawing once the budget is spent.
        if (rendered >= PER_FRAME) {
            return null; // deferred to a later frame
        }
        try {
            ensureAtlas();
            // Cells are handed out in order, then recycled from the least recently used entry.
            int cell = freeCell(now);
            // Negative when every cell was drawn this frame; the item waits for a later frame.
            if (cell < 0) {
                return null;
            }
            // Rendered before it is recorded, so when render throws no slot points at the cell.
            render(stack, cell);
            rendered++;
            slot = new Slot(cell);
            slot.used = now;
            SLOTS.put(key, slot);
            OWNERS[cell] = key;
            return slot;
        } catch (Throwable t) {
            // A broken render must not repeat every frame.
            failed = true;
            VisualManager.LOGGER.error("Bellevo could not render item pictures for its menu", t);
            return null;
        }
    }

    /** The cell to render into: a fresh one while the atlas is young, then the coldest entry's, evicted. */
    private static int freeCell(long now) {
        if (next < CELLS) {
            return next++;
        }
        int cell = -1;
        long oldest = now; // cells drawn in the current frame are never evicted
        for (int i = 0; i < CELLS; i++) {
            Slot owner = OWNERS[i] == null ? null : SLOTS.get(OWNERS[i]);
            // Empty cells count as the oldest possible, so they are taken before any picture is
            // evicted.
            long used = owner == null ? Long.MIN_VALUE : owner.used;
            if (used < oldest) {
                oldest = used;
                cell = i;
            }
        }
        // The evicted key leaves both maps before the new owner is written.
        if (cell >= 0 && OWNERS[cell] != null) {
            SLOTS.remove(OWNERS[cell]);
            OWNERS[cell] = null;
        }
        return cell;
    }

    private static void checkModels() {
        Object current = class_310.method_1551().method_1554().method_4743()
            .method_3335(class_2246.field_10340.method_9564()); // a block's model: a different one after a reload
        // Compared by identity: a new model object wipes every picture and restarts allocation at
        // cell 0, while the texture is kept and each cell is cleared again on reuse.
        if (current != models) {
            models = current;
            SLOTS.clear();
            Arrays.fill(OWNERS, null);
            next = 0;
        }
    }

    private static void ensureAtlas() {
        // Created on first need; later calls return at once.
        if (color != null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        color = device.createTexture(() -> "Bellevo item pictures", 13, TextureFormat.RGBA8, SIZE, SIZE, 1, 1);
        depth = device.createTexture(() -> "Bellevo item pictures depth", 9, TextureFormat.DEPTH32, SIZE, SIZE, 1, 1);
        colorView = device.createTextureView(color);
        depthView = device.createTextureView(depth);
        // The atlas starts fully cleared, colour 0 and depth 1.0.
        device.createCommandEncoder().clearColorAndDepthTextures(color, 0, depth, 1.0);
        // GUI-style projection, applied to the whole atlas at render time.
        projection = new class_11278("Bellevo item pictures", -1000.0F, 1000.0F, true);
    }

    private static void render(class_1799 stack, int cell) {
        class_310 mc = class_310.method_1551();
        int cx = (cell % PER_ROW) * CELL;
        int cy = (cell / PER_ROW) * CELL;
        // Clear only this cell, so the neighbouring pictures survive.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Texture y counts from the bottom: for cell 17 the cleared rows start at 1024 - 64 - 64 =
        // 896.
        encoder.clearColorAndDepthTextures(color, 0, depth, 1.0, cx, SIZE - cy - CELL, CELL, CELL);
        class_10444 state = STATE;
        // The shared state is filled for this stack before the output targets are switched.
        mc.method_65386().method_65598(state, stack, class_811.field_4317, mc.field_1687, null, 0);
        // Redirect rendering into the atlas, remembering the previous targets.
        GpuTextureView oldColor = RenderSystem.outputColorTextureOverride;
        GpuTextureView oldDepth = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = colorView;
        RenderSystem.outputDepthTextureOverride = depthView;
        // Projection, model-view and output overrides are all put back in the finally block, even
        // when drawing throws.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection.method_71092(SIZE, SIZE), class_10366.field_54954);
        Matrix4fStack local = RenderSystem.getModelViewStack();
        local.pushMatrix();
        // Identity model-view, so only the pose below places the item in atlas pixels.
        local.identity();
        try {
            mc.field_1773.method_71114().method_71034(state.method_65608()
                ? class_308.class_11274.field_60027 : class_308.class_11274.field_60026);
            class_4587 pose = new class_4587();
            // Moves to the cell centre in atlas pixels before scaling by CELL.
            pose.method_46416(cx + CELL / 2.0F, cy + CELL / 2.0F, 0.0F);
            // Scale the item to the cell, flipping y.
            pose.method_22905(CELL, -CELL, CELL);
            // The scissor keeps drawing inside this cell, in the same bottom-up coordinates as the
            // clear.
            RenderSystem.enableScissorForRenderTypeDraws(cx, SIZE - cy - CELL, CELL, CELL);
            state.method_65604(pose, mc.field_1773.method_72910(), 0xF000F0, class_4608.field_21444, 0);
            // Queued draws are flushed while output still goes to the atlas; after the finally
            // block they would reach the previous targets.
            mc.field_1773.method_72911().method_73002();
            mc.method_22940().method_23000().method_22993();
        } finally {
            // Setup is undone in reverse order.
            RenderSystem.disableScissorForRenderTypeDraws();
            local.popMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.outputColorTextureOverride = oldColor;
            RenderSystem.outputDepthTextureOverride = oldDepth;
        }
    }
}
