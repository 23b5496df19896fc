/*
 * Place animation: a block you place grows (or drops) into its spot, and a block you break
 * shrinks away. Running, it owns BlockContract: a placement that changes a block starts an
 * animation there, and a finished break starts one with the block that was broken. While a
 * placed block animates it is hidden from its section's mesh and drawn on its own as a moving
 * block, scaled each frame, with the selection outline following; when it ends its section is
 * meshed again and the animation is dropped once that mesh is in. While hidden, its spot keeps the
 * sky and block light it had when the placement started, so the faces next to it are not darkened.
 */
package dev.bellevo.features.place;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.mixin.PlaceLevelRendererInvoker;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.BlockContract;
import dev.bellevo.loader.fabric.visual.SectionLightSnapshot;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11658;
import net.minecraft.class_11661;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2841;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7522;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;

public final class PlaceAnimationModule extends FabricModule {
    final ModeSetting style = mode("style", "Style", "How a placed block arrives", "Grow", "Grow", "Drop");
    final NumberSetting duration = number("duration", "Duration", "Seconds an animation takes", 0.3, 0.1, 1, 0.05, DECIMAL);
    final BooleanSetting breaking = bool("breaking", "Breaking", "Broken blocks shrink away", true);

    /**
     * A running animation; remeshing is set once it ended and its section was asked to mesh again.
     * sky and block are the light at its position when it started.
     */
    private static final class Animation {
        final class_2680 state;
        final boolean broken;
        final long start;
        final byte sky;
        final byte block;
        boolean remeshing;

        Animation(class_2680 state, boolean broken, long start, int sky, int block) {
            this.state = state;
            this.broken = broken;
            this.start = start;
            this.sky = (byte) sky;
            this.block = (byte) block;
        }

        /** Left out of its section's copy: a placed block that still animates. */
        boolean hidden() {
            return !broken && !remeshing;
        }
    }

    final Map<class_2338, Animation> animations = new HashMap<>();
    private boolean placing;
    private class_2338 destroying;
    private class_2680 destroyed;

    public PlaceAnimationModule() {
        super("place_animation", "Place Animation", "Blocks grow in when you place them", "box");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(BlockContract.install(new Handler()));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new PlaceAnimationWidget(this);
    }

    @Override
    protected void onDisable() {
        animations.keySet().forEach(PlaceAnimationModule::remesh);
        animations.clear();
    }

    /** How far along an animation is, from 0 to 1. */
    float progress(long start, long now) {
        return Math.clamp((now - start) / (duration.floatValue() * 1.0E9F), 0F, 1F);
    }

    /** Moves a unit block at the origin of poses to where it stands at progress t. */
    void pose(class_4587 poses, float t, boolean broken) {
        if (broken) {
            float scale = 1F - t * t;
            poses.method_46416(0.5F, 0.5F, 0.5F);
            poses.method_22905(scale, scale, scale);
            poses.method_46416(-0.5F, -0.5F, -0.5F);
        } else if (style.is("Drop")) {
            float fall = 1F - t;
            poses.method_46416(0F, 0.6F * fall * fall * fall, 0F);
        } else {
            float back = t - 1F, scale = 1F + 2.7F * back * back * back + 1.7F * back * back;
            poses.method_46416(0.5F, 0F, 0.5F);
            poses.method_22905(scale, scale, scale);
            poses.method_46416(-0.5F, 0F, -0.5F);
        }
    }

    private static void remesh(class_2338 pos) {
        ((PlaceLevelRendererInvoker) (Object) class_310.method_1551().field_1769).bellevo$setBlockDirty(pos, true);
    }

    /** The change itself has the section meshed again, now without the placed block; its light is not yet updated. */
    private void start(class_2338 pos, class_2680 state, boolean broken) {
        class_638 level = class_310.method_1551().field_1687;
        animations.put(pos, new Animation(state, broken, System.nanoTime(), level.method_8314(class_1944.field_9284, pos),
                level.method_8314(class_1944.field_9282, pos)));
    }

    private final class Handler implements BlockContract.BlockHandler {
        @Override
        public void placeStarted(class_1750 context) {
            placing = true;
        }

        @Override
        public void placeEnded(class_1750 context, class_1269 result) {
            placing = false;
        }

        @Override
        public void blockChanged(class_2338 pos, class_2680 old, class_2680 now) {
            if (placing && !now.method_26215()) start(pos, now, false);
        }

        @Override
        public void destroyStarted(class_2338 pos) {
            destroying = pos;
            destroyed = class_310.method_1551().field_1687.method_8320(pos);
        }

        @Override
        public void destroyEnded(boolean done) {
            if (done && breaking.enabled() && destroying != null && !destroyed.method_26215()) start(destroying, destroyed, true);
            destroying = null;
        }

        @Override
        public void serverUpdateStarted(class_2338 pos) {
        }

        @Override
        public void serverUpdateEnded(class_2338 pos) {
        }

        private static boolean hiddenIn(class_2338 pos, Animation animation, int sectionX, int sectionY, int sectionZ) {
            return animation.hidden() && pos.method_10263() >> 4 == sectionX && pos.method_10264() >> 4 == sectionY
                    && pos.method_10260() >> 4 == sectionZ;
        }

        /** Leaves the placed blocks that still animate out of the copied section. */
        @Override
        public void hideIn(class_7522<class_2680> states, int minSectionX, int minSectionY, int minSectionZ) {
            animations.forEach((pos, animation) -> {
                if (hiddenIn(pos, animation, minSectionX, minSectionY, minSectionZ))
                    ((class_2841<class_2680>) states).method_35321(pos.method_10263() & 15, pos.method_10264() & 15,
                            pos.method_10260() & 15, class_2246.field_10124.method_9564());
            });
        }

        /** The region answers a hidden block's spot with the light recorded when it started. */
        @Override
        public SectionLightSnapshot lightIn(int startX, int startY, int startZ) {
            List<Map.Entry<class_2338, Animation>> hidden = animations.entrySet().stream().filter(entry -> entry.getValue().hidden()).toList();
            long[] positions = new long[hidden.size()];
            byte[] sky = new byte[hidden.size()], block = new byte[hidden.size()];
            for (int i = 0; i < hidden.size(); i++) {
                positions[i] = hidden.get(i).getKey().method_10063();
                sky[i] = hidden.get(i).getValue().sky;
                block[i] = hidden.get(i).getValue().block;
            }
            return new SectionLightSnapshot(positions, sky, block);
        }

        /**
         * Sodium's section copy holds the world's own light arrays (or shared defaults), indexed by
         * layer; each is copied once before the recorded light is written in. A dimension without
         * sky light has no sky array.
         */
        @Override
        public void lightIn(class_2804[] lighting, int minSectionX, int minSectionY, int minSectionZ) {
            boolean[] copied = new boolean[lighting.length];
            animations.forEach((pos, animation) -> {
                if (!hiddenIn(pos, animation, minSectionX, minSectionY, minSectionZ)) return;
                for (class_1944 layer : class_1944.values()) {
                    if (lighting[layer.ordinal()] == null) continue;
                    if (!copied[layer.ordinal()]) lighting[layer.ordinal()] = lighting[layer.ordinal()].method_12144();
                    copied[layer.ordinal()] = true;
                    lighting[layer.ordinal()].method_12145(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15,
                            layer == class_1944.field_9284 ? animation.sky : animation.block);
                }
            });
        }

        @Override
        public void sectionCopied(int sectionX, int sectionY, int sectionZ) {
        }

        /** A section meshed with its block again ends that block's animation. */
        @Override
        public void sectionMeshed(int sectionX, int sectionY, int sectionZ) {
            animations.entrySet().removeIf(entry -> entry.getValue().remeshing && entry.getKey().method_10263() >> 4 == sectionX
                    && entry.getKey().method_10264() >> 4 == sectionY && entry.getKey().method_10260() >> 4 == sectionZ);
        }

        /** Ended animations ask for their section again; broken ones are simply dropped. */
        @Override
        public void beginFrame() {
            long now = System.nanoTime();
            animations.entrySet().removeIf(entry -> entry.getValue().broken && progress(entry.getValue().start, now) >= 1F);
            animations.forEach((pos, animation) -> {
                if (!animation.remeshing && progress(animation.start, now) >= 1F) {
                    animation.remeshing = true;
                    remesh(pos);
                }
            });
        }

        @Override
        public void submit(class_4587 poses, class_11658 state, class_11661 storage) {
            class_243 camera = state.field_63082.field_63078;
            long now = System.nanoTime();
            animations.forEach((pos, animation) -> {
                poses.method_22903();
                poses.method_46416((float) (pos.method_10263() - camera.field_1352), (float) (pos.method_10264() - camera.field_1351),
                        (float) (pos.method_10260() - camera.field_1350));
                pose(poses, progress(animation.start, now), animation.broken);
                storage.method_73485(poses, new SingleStateBlockView(pos, animation.state, class_310.method_1551().field_1687));
                poses.method_22909();
            });
        }

        @Override
        public boolean follow(class_2338 target, double[] position) {
            return false;
        }

        /** The outline of an animating block takes the block's transform. */
        @Override
        public boolean follow(class_2338 target, class_4587 poses, double sourceX, double sourceY, double sourceZ) {
            Animation animation = animations.get(target);
            if (animation == null) return false;
            poses.method_46416((float) (target.method_10263() - sourceX), (float) (target.method_10264() - sourceY),
                    (float) (target.method_10260() - sourceZ));
            pose(poses, progress(animation.start, System.nanoTime()), animation.broken);
            poses.method_46416((float) (sourceX - target.method_10263()), (float) (sourceY - target.method_10264()),
                    (float) (sourceZ - target.method_10260()));
            return true;
        }
    }
}
