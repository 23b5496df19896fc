/*
 * Mounts: a cosmetic vehicle summoned beside you, boarded and driven with the movement keys. The
 * settings pick the style and paint and tune the drive (launch time, gearbox, speed by gear), the
 * cockpit view, mirrors, lights, smoke and sound. Running, it owns the game hooks the vehicle's
 * mixins feed (camera, picking, input, cockpit passes), the closed-cabin query, the
 * "mirror-capture" claim (clouds and weather skipped while a mirror captures), and drives the
 * controller each tick and the zoom each frame; its key summons the vehicle (with Shift it
 * cycles the style), the board key gets in and out, and its preview is the Mounts page.
 */
package dev.bellevo.features.mount;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CabinHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10185;
import net.minecraft.class_11890;
import net.minecraft.class_12206;
import net.minecraft.class_1297;
import net.minecraft.class_1944;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_241;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

/**
 * The static mount classes reach this instance through FeatureFlags.MOUNT, which attach sets and
 * onDisable clears.
 */
public final class MountModule extends FabricModule {
    /**
     * Options are every style name in menu order, the first one being the default.
     */
    final ModeSetting style = mode("style", "Vehicle", null, SpecRegistry.names().getFirst(),
            SpecRegistry.names().toArray(String[]::new));
    /**
     * The starting paint is the default style's first paint.
     */
    final ColorSetting colorSetting = color("color", "Paint", null, SpecRegistry.get(style.get()).paints().getFirst().color(), false);
    final KeybindSetting boardKey = keybind("board_key", "Get in and out", "Board the vehicle, or leave it");
    final NumberSetting power = number("power", "Launch time", "Seconds from standing to full speed", 1.6, 0.4, 5, 0.1, DECIMAL);
    /**
     * Bootstrap compares and writes these values as the strings "Manual" and "Automatic", so they
     * must keep these exact names.
     */
    final ModeSetting gearbox = mode("gearbox", "Gearbox", "Manual shifts with the gear keys", "Automatic", "Automatic", "Manual");
    final BooleanSetting gearedInput = bool("geared_speed", "Speed by gear", "Each gear has its top speed", true);
    final BooleanSetting firstPerson = bool("first_person", "Cockpit view", "Switch to first person when you get in", true);
    final BooleanSetting screenFocus = bool("screen_focus", "Screen zoom", "Zoom in while you look at the dashboard screen", true);
    final ModeSetting mirrors = mode("mirrors", "Mirrors", "Live rear-view mirrors cost some frames", "Live", "Live", "Off");
    final BooleanSetting mountToggle = bool("lights", "Lights", "Headlights, brake lights and indicators", true);
    final BooleanSetting particles = bool("particles", "Smoke", "Exhaust and tyre smoke, dust when it appears", true);
    final BooleanSetting sounds = bool("sounds", "Sounds", null, true);
    /**
     * A share from 0 to 1 in steps of 0.05, shown as a percent.
     */
    final NumberSetting volume = number("volume", "Volume", null, 1, 0, 1, 0.05, PERCENT);

    /**
     * Reused every frame: light fills it and MirrorRenderer.update reads it.
     */
    private final StyleCatalog.CameraInput lighting = new StyleCatalog.CameraInput();
    /**
     * Built on the first cockpit pass and refilled each frame after that.
     */
    private MountPose pose;
    /**
     * The local player's render state while mounted, otherwise null; inClosedCabin matches states
     * against it by identity.
     */
    private class_10055 seated;

    public MountModule() {
        super("mounts", "Mounts", "A vehicle of your own to ride", "car");
    }

    /** Switches to the style with this name and to its first paint. */
    void selectStyle(String name) {
        style.set(name);
        colorSetting.set(SpecRegistry.get(name).paints().getFirst().color());
    }

    /**
     * The module key does not switch the module on and off; the key hook sends it to
     * MountController.keyAction instead.
     */
    @Override
    public boolean keybindToggles() {
        return false;
    }

    @Override
    protected void attach(ModuleContext context) {
        FeatureFlags.MOUNT = this;
        Hooks hooks = new Hooks();
        // One Hooks object serves both the visual game hooks and the cabin query.
        context.own(dev.bellevo.loader.fabric.visual.GameHooks.install(hooks));
        context.own(CabinHooks.install(hooks));
        context.own(GameHooks.claim("mirror-capture", MirrorRenderer::capturing));
        // Once per client tick, in this order: the controller, then the controls, then the cockpit
        // screen input.
        context.own(GameHooks.onTick(client -> {
            MountController.tick(client);
            MountControls.tick();
            CockpitScreenInput.tick(client);
        }));
        context.own(GameHooks.onKey((key, scancode, action) -> {
            // Only presses (action 1) count, so releases and repeats do nothing; a NO_KEY code is
            // dropped first, so it can never equal an unbound key setting.
            if (action != 1 || key == NO_KEY) return;
            if (key == key()) MountController.keyAction();
            else if (key == boardKey.key()) MountController.boardAction();
        }));
        // The field of view and the mouse scale both pass through MountZoom; the scale is
        // multiplied by its factor.
        context.own(GameHooks.onFov(0, fov -> MountZoom.fov((float) fov)));
        context.own(GameHooks.onMouseScale(0, scale -> scale * MountZoom.mouseScale()));
        // The attack click goes ahead only when CockpitScreenInput.attack() returns false.
        context.own(GameHooks.onAttackClick(0, client -> !CockpitScreenInput.attack()));
        // The zoom advances every frame, separately from the tick hook.
        context.onFrame(delta -> MountZoom.frame());
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new MountWidget(this);
    }

    /**
     * FeatureFlags.MOUNT is cleared last, after the controller and the mirrors have shut down.
     */
    @Override
    protected void onDisable() {
        MountController.clear();
        MirrorRenderer.close();
        FeatureFlags.MOUNT = null;
    }

    /** Fills the frame's lighting: light levels at the vehicle, daylight and a sky matching them. */
    private void light(class_310 client, float partial) {
        // Samples the block one above the vehicle's render position.
        class_2338 at = class_2338.method_49638(MountController.renderPosition(partial).method_1031(0, 1, 0));
        // Light levels run from 0 to 15, so dividing by 15 gives 0 to 1.
        float sky = client.field_1687.method_8314(class_1944.field_9284, at) / 15F;
        float block = client.field_1687.method_8314(class_1944.field_9282, at) / 15F;
        // 0.017453292 is π/180, turning the sun angle from degrees to radians.
        float sunAngle = (Float) client.field_1773.method_19418().method_75756().method_75689(class_12206.field_64340, partial) * 0.017453292F;
        // Daylight is full once the cosine reaches 0.25 and zero below about -0.083; cosine 0
        // gives 0.25, and where the dimension check fails it is 0.
        float sun = client.field_1687.method_8597().comp_642() ? Math.clamp(class_3532.method_15362(sunAngle) * 3F + 0.25F, 0F, 1F) : 0F;
        // Brightness and sky colours are written after MountLighting.apply, so these values are
        // what the frame keeps.
        MountLighting.apply(lighting, this, MountController.spec(), sky, sun, block, partial);
        // Never below 0.3: open sky at full sun gives 0.3 + 0.71 = 1.01, clamped to 1, while open
        // sky at night gives 0.43.
        lighting.brightness = Math.clamp(0.3F + sky * (0.13F + 0.58F * sun) + block * 0.65F, 0.3F, 1F);
        // Both sky colours are scaled by the same brightness.
        lighting.zenithColor.set(0.3F, 0.48F, 0.9F).mul(lighting.brightness);
        lighting.horizonColor.set(0.7F, 0.8F, 0.95F).mul(lighting.brightness);
    }

    /** The vehicle's side of the game hooks and the closed-cabin query. */
    private final class Hooks implements dev.bellevo.loader.fabric.visual.GameHooks.GameListener, CabinHooks.CabinHandler {
        @Override
        public void cameraPosition(class_1297 camera, boolean renderArms, float delta, double[] holder) {
            // Only the local player's camera in the cockpit moves; otherwise the holder keeps the
            // game's position.
            if (camera != class_310.method_1551().field_1724 || !CockpitState.cockpitActive()) return;
            // Blends from the game's eye to the cockpit eye by the boarding share: 0 keeps the
            // normal eye, 1 sits at the seat.
            class_243 eye = new class_243(holder[0], holder[1], holder[2])
                    .method_35590(CockpitState.cockpitPosition(delta), MountController.boarding(delta));
            holder[0] = eye.field_1352;
            holder[1] = eye.field_1351;
            holder[2] = eye.field_1350;
        }

        @Override
        public void cameraRotation(class_1297 camera, float delta, float[] holder) {
            // The yaw offset is added to the local player's camera whenever the controller reports
            // one.
            if (camera == class_310.method_1551().field_1724) holder[0] += MountController.cameraYawOffset(delta);
        }

        @Override
        public float cameraDistance(class_1297 camera, boolean renderArms, float delta, float original) {
            // Returns the original distance unchanged, as the offset, attitude, humanoid and
            // bounds hooks below also leave their input alone.
            return original;
        }

        @Override
        public void avatarState(class_11890 feature, class_10055 state, float delta) {
            // Recorded each time the local player's render state is built, so inClosedCabin can
            // recognise it later.
            if (feature == class_310.method_1551().field_1724) seated = MountController.mounted() ? state : null;
        }

        @Override
        public class_243 avatarOffset(class_10055 state, class_243 original) {
            return original;
        }

        @Override
        public void avatarAttitude(class_10055 state, class_4587 poses) {
        }

        @Override
        public void humanoid(class_572<?> model, class_10034 state) {
        }

        @Override
        public class_238 bounds(class_1297 entity, class_238 original) {
            return original;
        }

        @Override
        public class_241 drivingInput(class_241 original) {
            return MountController.drivingInput(original);
        }

        /** While driving, the walk speed is held to what the launch and the gear allow. */
        @Override
        public class_241 moveInput(class_310 minecraft, class_241 original, class_10185 keys) {
            // Outside driving, walking input is untouched; while driving, both axes share one
            // scale.
            if (!MountController.driving()) return original;
            float scale = MountController.inputScale();
            return new class_241(original.field_1343 * scale, original.field_1342 * scale);
        }

        /** Jumps the vehicle up a step it drives into. */
        @Override
        public class_10185 keyInput(class_310 minecraft, class_10185 original) {
            // Copies every input field unchanged except the fifth, which is forced to true.
            return !MountController.wantsHop() ? original : new class_10185(original.comp_3159(), original.comp_3160(),
                    original.comp_3161(), original.comp_3162(), true, original.comp_3164(), original.comp_3165());
        }

        @Override
        public void worldStart(class_4184 camera, Matrix4f view, Matrix4f projection) {
            // The matrices are stored every frame, even with no vehicle, before any cockpit pass
            // reads them.
            CockpitState.frame(view, projection);
            class_310 client = class_310.method_1551();
            // Lighting and mirrors are updated only when the vehicle shows and a world is loaded.
            if (MountController.visible() && client.field_1687 != null) {
                float partial = client.method_61966().method_60637(false);
                light(client, partial);
                // Runs after light, so the mirrors see this frame's lighting.
                MirrorRenderer.update(partial, lighting);
            }
        }

        @Override
        public void worldEnd() {
        }

        @Override
        public boolean cockpit() {
            return CockpitState.cockpitActive();
        }

        @Override
        public boolean capturing() {
            return MirrorRenderer.capturing();
        }

        @Override
        public boolean applies(class_1297 entity) {
            return CockpitCameraOverride.applies(entity);
        }

        @Override
        public class_243 view(class_1297 entity) {
            return CockpitCameraOverride.view(entity);
        }

        @Override
        public class_243 eye(class_1297 entity, class_243 original) {
            return CockpitCameraOverride.eye(entity, original);
        }

        @Override
        public class_239 pick(class_1297 vehicle, float delta, Supplier<class_239> original) {
            return CockpitCameraOverride.pick(vehicle, delta, original);
        }

        /** A rider seated in a car has no cape showing. */
        @Override
        public boolean inClosedCabin(class_10055 state) {
            // True only for the recorded seated state, in a car, once boarding has completed.
            return state == seated && MountController.spec().kind() == SpecRegistry.VehicleKind.CAR
                    && MountController.boarding(1F) >= 1F;
        }

        /** The cockpit passes, in the vehicle's frame: screen aim, mirrors and the rider's arms. */
        @Override
        public void render(WorldRenderContext context) {
            class_310 client = class_310.method_1551();
            if (!MountController.visible()) return;
            float partial = client.method_61966().method_60637(false);
            SpecRegistry.RenderSettings settings = MountController.spec();
            // The vehicle's position relative to the camera, so the passes draw in camera-relative
            // space.
            class_243 offset = MountController.renderPosition(partial).method_1020(client.field_1773.method_19418().method_71156());
            if (pose == null) pose = new MountPose();
            MountController.pose(pose, partial);
            // The pose is filled from the controller first, then compute builds its matrices from
            // the translation and the style.
            pose.compute(new Matrix4f().translation((float) offset.field_1352, (float) offset.field_1351, (float) offset.field_1350), settings);
            // The screen aim uses the body matrix; the mirrors and arms use the pivot matrix.
            CockpitScreenInput.render(context, pose.bodyMatrix);
            MirrorRenderer.render(context, pose.pivotMatrix);
            HandRenderer.render(context, settings, pose, partial, pose.pivotMatrix);
        }

        @Override
        public void renderSheets() {
        }

        @Override
        public float fov(float original) {
            // Same zoom as the onFov hook in attach.
            return MountZoom.fov(original);
        }

        @Override
        public double mouseScale() {
            return MountZoom.mouseScale();
        }

        @Override
        public boolean touchAttack() {
            // Touch presses and key states go to the cockpit screen input.
            return CockpitScreenInput.attack();
        }

        @Override
        public boolean touchUse() {
            return CockpitScreenInput.use();
        }

        @Override
        public boolean blockAttackHold() {
            return CockpitScreenInput.blockAttackHold();
        }

        @Override
        public void keyState(class_304 binding, boolean active) {
            CockpitScreenInput.keyState(binding, active);
        }

        @Override
        public boolean skipSecondaryFrame() {
            // Frame handling is left to MountFrames.
            return MountFrames.skipSecondaryFrame();
        }

        @Override
        public void mainFrame(Args arguments) {
            MountFrames.mainFrame(arguments);
        }
    }
}
