/*
 * Cyberspace: the world redrawn as a glowing grid that spreads out from where you stand, with
 * pulses where you land, data streams running along the blocks and drifting shards; the vanilla
 * clouds are hidden and the sky goes dark. Running, it reads the camera each frame into
 * IdleMotion, moves the reveal, pulses and particles, and draws the passes after the world.
 */
package dev.bellevo.features.cyberspace;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.gfx.Colors;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.SkyHooks;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_12076;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.joml.Matrix4fc;

/**
 * Copies its settings and the camera into IdleMotion's static fields and calls the renderer. The
 * VIEW hook captures the camera and its matrices. AFTER_WORLD advances time, the reveal, the
 * pulses and the particles, then draws. LAND adds a pulse and a burst of particles.
 */
public final class CyberspaceModule extends FabricModule {
    /**
     * This is pi/180, which turns degrees into radians; for example, a yaw of 90 becomes about
     * 1.5708.
     */
    private static final float DEGREES = 0.017453292F;

    /**
     * These fields are package-private, so code that holds IdleMotion.module can read them.
     * afterWorld copies most of them into IdleMotion every frame, so a change shows on the next
     * frame; palette and colour are not copied there.
     */
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFF00E5FF, false);
    final ModeSetting style = mode("style", "Style", null, "Grid", "Grid", "Circuit", "Dots");
    final NumberSetting detail = number("detail", "Detail", null, 2, 1, 3, 1, NumberSetting.NumberFormat.INTEGER);
    final NumberSetting layers = number("layers", "Layers", "Grid layers drawn into the depth", 2, 1, 4, 1, NumberSetting.NumberFormat.INTEGER);
    final NumberSetting scale = number("scale", "Grid size", "Blocks per grid cell", 1, 0.25, 4, 0.25, NumberSetting.NumberFormat.DECIMAL);
    final NumberSetting width = number("width", "Line width", null, 0.06, 0.01, 0.25, 0.01, NumberSetting.NumberFormat.DECIMAL);
    final NumberSetting opacity = number("opacity", "Opacity", null, 0.9, 0.1, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting brightness = number("brightness", "Brightness", null, 1, 0, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting contrast = number("contrast", "Contrast", null, 1, 0, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting glitch = number("glitch", "Glitch", null, 0.2, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting noise = number("noise", "Noise", null, 0.1, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting reveal = number("reveal", "Reveal speed", "Blocks per second the grid spreads", 24, 4, 96, 1, NumberSetting.NumberFormat.INTEGER);
    final BooleanSetting inverted = bool("inverted", "Inverted", "Dark lines on a bright world", false);
    final BooleanSetting outlined = bool("outlined", "Block outlines", null, true);
    final BooleanSetting particles = bool("particles", "Data streams", "Pulses running along the blocks, and drifting shards", true);
    final BooleanSetting maskHands = bool("hands", "Keep hands", "Draw your hands over the grid", true);

    /**
     * A value of 0 means there is no previous frame, so the next frame's dt is 0 rather than the
     * whole time since some earlier frame.
     */
    private long lastFrameNanos;
    /**
     * This stays false until afterWorld picks a reveal centre. It goes back to false whenever
     * there is no world or player, so the grid spreads again after rejoining.
     */
    private boolean started;
    /**
     * Counts landings; modulo 4 makes it cycle through the four pulse slots, so the fifth landing
     * overwrites the first one's pulse.
     */
    private int nextPulse;

    public CyberspaceModule() {
        super("cyberspace", "Cyberspace", "See the world as a glowing grid", "grid-3x3");
    }

    @Override
    protected void attach(ModuleContext context) {
        // Stores this module and its context in IdleMotion, which lets IdleMotion.metric report
        // through this context until uninstall clears it.
        IdleMotion.install(this, context);
        // Resetting both means that every start picks a new centre and begins with a dt of 0.
        started = false;
        lastFrameNanos = 0L;
        context.own(VisualHooks.VIEW.subscribe(0, this::view));
        context.own(VisualHooks.AFTER_WORLD.subscribe(0, this::afterWorld));
        context.own(VisualHooks.LAND.subscribe(0, this::land));
        context.own(SkyHooks.install(new SkyHooks.SkyListener() {
            @Override
            public boolean hidesClouds() {
                return true;
            }

            // For example, outerRadius 48 with maxRadius 192 blends a quarter of the way to black,
            // and a full reveal gives black. The Math.max(..., 1) avoids dividing by a maxRadius
            // that is still 0.
            @Override
            public void sky(class_12076 state) {
                // The sky fades to black as the grid takes over the view.
                state.field_63097 = Colors.lerp(state.field_63097, 0xFF000000, Math.min(1.0F, IdleMotion.outerRadius / Math.max(IdleMotion.maxRadius, 1.0F)));
            }
        }));
    }

    /**
     * Runs before afterWorld in each frame and stores what the renderer needs from the camera, so
     * afterWorld can measure jumps from this frame's position.
     */
    private void view(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice fog) {
        class_243 position = camera.method_71156();
        IdleMotion.cameraX = position.field_1352;
        IdleMotion.cameraY = position.field_1351;
        IdleMotion.cameraZ = position.field_1350;
        // trailMatrix has to be filled first, because viewMatrix is a copy of it that is then
        // inverted (clip space back to camera-relative world space).
        IdleMotion.trailMatrix.set(projection).mul(view);
        IdleMotion.viewMatrix.set(IdleMotion.trailMatrix).invert();
        // positiveX and positiveY take the camera's right and up directions out of the view
        // matrix, for use by the trails.
        view.positiveX(IdleMotion.trailRight);
        view.positiveY(IdleMotion.trailUp);
        IdleMotion.yaw = camera.method_19330() * DEGREES;
        IdleMotion.pitch = camera.method_19329() * DEGREES;
        // Keeps this frame's fog slice for the scene pass; uninstall sets it back to null.
        IdleMotion.sceneUniforms = fog;
        // The request is made again on every frame, so the hands stay masked only while the
        // setting is on.
        if (maskHands.enabled()) {
            VisualHooks.wantHandMask();
        }
    }

    private void afterWorld() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Leaving early skips the whole update and the draw. Only started is reset here, so the
        // first frame back gets a dt capped at 0.1 rather than 0.
        if (client.field_1687 == null || player == null) {
            started = false;
            return;
        }
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1: a 16 ms frame gives 0.016, and a 2 s stall counts
        // as only 0.1, so the reveal never leaps.
        float dt = lastFrameNanos == 0L ? 0.0F : Math.min((now - lastFrameNanos) / 1.0E9F, 0.1F);
        lastFrameNanos = now;
        IdleMotion.time += dt;
        IdleMotion.maxRadius = client.field_1773.method_32796();
        // The grid spreads from where it was switched on, and again from wherever the camera jumps to.
        double jump = Math.abs(IdleMotion.cameraX - IdleMotion.centerX) + Math.abs(IdleMotion.cameraZ - IdleMotion.centerZ);
        // Parsed as !started || (unfinished && far jump). The jump is the x plus z distance; y is
        // ignored. For example, with maxRadius 192, moving 400 blocks while the grid is still
        // spreading restarts it, but once it is fully revealed no jump restarts it.
        if (!started || IdleMotion.outerRadius < IdleMotion.maxRadius && jump > IdleMotion.maxRadius * 2.0F) {
            started = true;
            IdleMotion.centerX = IdleMotion.cameraX;
            IdleMotion.centerY = IdleMotion.cameraY;
            IdleMotion.centerZ = IdleMotion.cameraZ;
            IdleMotion.outerRadius = 0.0F;
            // Particles from the old centre are dropped along with the reveal.
            CyberspaceParticles.clear();
        }
        IdleMotion.innerRadius = 0.0F;
        // At 24 blocks per second and a dt of 0.05, the radius grows by 1.2 blocks, and it stops
        // at maxRadius.
        IdleMotion.outerRadius = Math.min(IdleMotion.outerRadius + reveal.floatValue() * dt, IdleMotion.maxRadius);
        // Visits indices 3, 7, 11 and 15, which hold the four pulse strengths. Each one fades by
        // dt/1.5, so a fresh pulse at 1 reaches 0 after 1.5 s and stays there.
        for (int i = 3; i < 16; i += 4) {
            IdleMotion.pulses[i] = Math.max(0.0D, IdleMotion.pulses[i] - dt / 1.5F);
        }

        IdleMotion.gridScale = scale.floatValue();
        IdleMotion.gridWidth = width.floatValue();
        // One opacity setting drives all three colour alphas.
        IdleMotion.primaryAlpha = IdleMotion.secondaryAlpha = IdleMotion.accentAlpha = opacity.floatValue();
        IdleMotion.glitch = glitch.floatValue();
        IdleMotion.noise = noise.floatValue();
        IdleMotion.inverted = inverted.enabled();
        IdleMotion.style = style.index();
        IdleMotion.detail = detail.intValue();
        IdleMotion.layers = layers.intValue();
        IdleMotion.outlined = outlined.enabled();
        IdleMotion.brightness = brightness.floatValue();
        IdleMotion.contrast = contrast.floatValue();
        IdleMotion.maskHands = maskHands.enabled();
        // Trails fade in over the first 8 blocks of the reveal; for example, an outerRadius of 4
        // gives 0.5. They are 0 when streams are off.
        IdleMotion.trailAlpha = particles.enabled() ? Math.min(1.0F, IdleMotion.outerRadius / 8.0F) : 0.0F;

        if (particles.enabled()) {
            // The sum of x and z differences between the player's current coordinates and the
            // second stored pair. Above 0.01, the player counts as moving for the particle update.
            double speed = Math.abs(player.method_23317() - player.field_6014) + Math.abs(player.method_23321() - player.field_5969);
            CyberspaceParticles.update(client.field_1687, player.method_23317(), player.method_23318(), player.method_23321(),
                    player.method_36454() * DEGREES, dt, speed > 0.01D);
        }
        // Drawing comes last, after every IdleMotion field for this frame has been written.
        CyberspaceRenderer.draw(client);
    }

    /** A landing of yours sends a pulse through the grid and a burst of streams from your feet. */
    private void land(class_1297 entity, double distance) {
        class_310 client = class_310.method_1551();
        // Only the local player's landings count, with a distance of at least 2, and only while a
        // world exists.
        if (entity != client.field_1724 || distance < 2.0D || client.field_1687 == null) {
            return;
        }
        // Parsed as (nextPulse++ % 4) * 4; for example, a count of 5 gives slot 4, so this pulse
        // fills indices 4 to 7.
        int slot = nextPulse++ % 4 * 4;
        IdleMotion.pulses[slot] = entity.method_23317();
        IdleMotion.pulses[slot + 1] = entity.method_23318();
        IdleMotion.pulses[slot + 2] = entity.method_23321();
        // A strength of 1 starts the fade that afterWorld applies.
        IdleMotion.pulses[slot + 3] = 1.0D;
        if (particles.enabled()) {
            CyberspaceParticles.burst(client.field_1687, entity.method_23317(), entity.method_23318(), entity.method_23321());
        }
    }

    @Override
    protected void onDisable() {
        // started is not reset here; attach resets it on the next start.
        IdleMotion.uninstall();
        CyberspaceParticles.clear();
        CyberspaceRenderer.releaseResources();
    }
}
