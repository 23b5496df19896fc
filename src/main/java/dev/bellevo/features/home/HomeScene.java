package dev.bellevo.features.home;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.visual.ScreenContract;
import dev.bellevo.loader.fabric.visual.ScreenOverlay;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.sound.UiSound;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1041;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class HomeScene implements ScreenContract.ScreenHandler {
    private static final HomeScene INSTANCE;
    private static final long RESERVED_LONG;
    private static final float FOV_DEGREES = 64.0F;

    private final CloudMesh cloudMesh = new CloudMesh();
    private final Modeling modeling = new Modeling();
    private final IdleMotion shadow = new IdleMotion();
    private final PoseIO camera = new PoseIO();
    private final IdleMotion.View view = new IdleMotion.View();
    private final CameraContext cameraContext = new CameraContext();

    private @Nullable QuadBuffer quads;
    private @Nullable TerrainMap map;
    private @Nullable Forest scatter;
    private @Nullable Forest oldScatter;
    private @Nullable Widgets widgets;
    private @Nullable CompletableFuture<TerrainBuild> mapping;
    private @Nullable CompletableFuture<ForestBuild> scattering;
    private long mapSeed;
    private String scatterKey;
    private boolean loadError;
    private String lastError = "";
    private double seconds;
    private double growUntil = -1.0e6;
    private double forestSwitch = -1.0e6;
    private double introedAt = -1.0;
    private boolean introPlayed;
    private boolean settledOnce = true;
    private long lastDrawnFrame;
    private int drawCount;
    private long lastRender;
    private boolean pause;
    private float cyaw;
    private float grownYaw;
    private final Spring scroller = Spring.smooth(0.0f);
    private final Spring lifter = Spring.smooth(0.0f);
    private final Spring zoomer = Spring.smooth(0.0f);
    private final Spring cutter = Spring.smooth(0.0f);
    private final Spring reveal = Spring.smooth(0.0f);
    private final Spring smoother = Spring.smooth(0.22f);
    private final List<Forest.Tree> growSorted = new ArrayList<>();
    private final List<Forest.Tree> combust = new ArrayList<>();
    private int growIndex;
    private int boomIndex;
    private double sound = -1.0;
    private final ExecutorService worker;

    static HomeModule module;
    private static ModuleContext context;
    private static int loadFolder;
    private static int renders;

    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;
    private static final long[] ENCODED_INTS;
    private static final Integer[] DECODED_INTS;
    private static final long[] ENCODED_LONGS;
    private static final Long[] DECODED_LONGS;

    // Per-character mask applied to each packed string chunk while loading the table.
    private static final int[] CHUNK_MASK = {66, 108, 24, 10, 114, 82, 93};

    // Start byte of each string's cipher stream, chosen by the string's first char.
    private static final int[] STRING_KEY_TABLE = {
            182, 254, 145, 169, 54, 191, 142, 239, 224, 150,
            4, 71, 180, 136, 34, 79, 74, 166, 29, 106,
            49, 212, 201, 102, 236, 189, 231, 87, 117, 245,
            131, 10, 154, 92, 36, 9, 141, 59, 78, 67,
            13, 83, 242, 0, 247, 28, 18, 55, 167, 220,
            40, 115, 104, 57, 109, 99, 139, 6, 7, 153,
            93, 45, 179, 19, 159, 176, 17, 123, 73, 24,
            22, 211, 39, 14, 101, 203, 20, 181, 107, 48,
            193, 105, 217, 200, 94, 210, 164, 95, 144, 187,
            170, 216, 221, 165, 172, 21, 23, 246, 120, 229,
            66, 251, 90, 112, 25, 68, 85, 238, 143, 146,
            243, 152, 157, 8, 232, 185, 227, 241, 223, 38,
            177, 196, 11, 116, 35, 118, 60, 138, 108, 127,
            1, 198, 58, 137, 175, 50, 158, 213, 44, 82,
            110, 113, 168, 126, 84, 97, 12, 188, 140, 111,
            69, 33, 119, 156, 161, 235, 218, 183, 225, 16,
            5, 148, 122, 37, 100, 103, 204, 248, 250, 56,
            194, 134, 42, 206, 208, 70, 219, 171, 98, 80,
            43, 149, 162, 30, 199, 47, 230, 163, 244, 125,
            151, 222, 86, 81, 252, 72, 160, 88, 128, 132,
            52, 62, 186, 226, 15, 207, 124, 205, 228, 178,
            89, 129, 65, 53, 63, 195, 190, 130, 27, 77,
            155, 255, 114, 147, 174, 3, 121, 31, 253, 249,
            51, 133, 64, 96, 26, 215, 75, 240, 202, 61,
            233, 214, 234, 2, 46, 135, 173, 91, 197, 209,
            237, 76, 192, 184, 41, 32
    };

    static {
        try {
            long seed = 102926737512310L;
            String[] strings = new String[14];
            int count = 0;
            String[] stringParts = {"", ""};
            char[] firstLengths = {'\u001f', '\u0005'};
            for (int part = 0; part < stringParts.length; part++) {
                String data = stringParts[part];
                int chunk = firstLengths[part];
                int pos = 0;
                while (true) {
                    char[] chars = data.substring(pos, pos + chunk).toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        chars[i] = (char) (chars[i] ^ CHUNK_MASK[i % 7]);
                    }
                    strings[count++] = new String(chars).intern();
                    pos += chunk;
                    if (pos >= data.length()) break;
                    chunk = data.charAt(pos);
                    pos++;
                }
            }
            ENCODED_STRINGS = strings;
            DECODED_STRINGS = new String[14];
            ENCODED_INTS = readLongs(8, seed, "", "");
            DECODED_INTS = new Integer[8];
            ENCODED_LONGS = readLongs(4, seed, "", "");
            DECODED_LONGS = new Long[4];
            RESERVED_LONG = longConst(17168, seed ^ 0x1dc2826a4b3fc6cbL);
            INSTANCE = new HomeScene(seed ^ 0x5a195cc24009L);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private HomeScene(long key) {
        mapSeed = longConst(18679, 0x584debcc911d8d27L ^ key);
        scatterKey = string(593616030 + (char) -6162, 593616030 + (char) -3345, (int) key);
        lastDrawnFrame = longConst(12404, 0x72a27c78066475a7L ^ key);
        worker = VisualManager.visualExecutor(string(593616030 + (char) -6169, 593747100 - (char) -572, (int) key));
    }

    public static HomeScene get() {
        return INSTANCE;
    }

    public boolean drawBackground(class_437 screen) {
        long key = 6302115746173L;
        class_310 client = class_310.method_1551();
        if (loadError || !module.worldEnabled() || client.field_1687 != null) {
            return false;
        }
        GuiRenderer gui = GuiRenderer.get();
        if (lastDrawnFrame == gui.frame()) {
            return true;
        }
        try {
            float dt = pause ? 0.0f : Math.min(gui.delta(), 0.05f);
            lastDrawnFrame = gui.frame();
            lastRender = System.nanoTime();
            seconds += dt;
            syncWorld(key ^ 0x71ec045215e5L);
            if (introedAt < 0.0 && !introPlayed && !AnimMath.holdsIntro()) beginIntro();
            renderFrame(screen, dt, key ^ 0x1b46577fc6d4L, client);
            shadow.render(view);
            drawCount++;
            ScreenOverlay.draw(screen, cameraContext);
            return true;
        } catch (Throwable error) {
            metric(string(1398779040 - (char) -5604, 1398779040 - (char) -8100, (int) key));
            String message = error.toString();
            if (!message.equals(lastError)) {
                lastError = message;
                VisualManager.LOGGER.error(string(1398779040 - (char) -5601, 1398647970 + (char) -3472, (int) key),
                        error);
            }
            loadError = true;
            return false;
        }
    }

    public boolean readyForIntro() {
        if (loadError) return true;
        if (map == null || scatter == null || widgets == null || mapping != null || scattering != null) {
            return false;
        }
        try {
            if (widgets.keyValue != Widgets.key(class_310.method_1551().method_72703()
                    .method_73025(class_10725.field_56382))) {
                return false;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return shadow.solidBuffer.quadCount > 0 && drawCount > 2 && GuiRenderer.get().frame() - lastDrawnFrame <= 2L;
    }

    public boolean drawnThisFrame() {
        return lastDrawnFrame == GuiRenderer.get().frame();
    }

    public boolean drawnLately() {
        return GuiRenderer.get().frame() - lastDrawnFrame <= 3L;
    }

    public void tick() {
        if (lastRender != 0L && System.nanoTime() - lastRender > 8_000_000_000L) {
            shadow.releaseTarget();
            lastRender = 0L;
        }
    }

    private void renderFrame(class_437 screen, float delta, long key, class_310 client) {
        HomeModule mod = module;
        PoseIO.Pose pose = camera.update(mod.zoom.get(), seconds, 2.2);
        IdleMotion.View v = view;
        v.pose = pose;
        v.sprites = widgets;
        v.time = (float) (seconds % 3600.0);
        boolean reduced = MotionPreset.reduced();
        v.detailScale = reduced ? 0.25f : 1.0f;
        boolean headerWorld = screen instanceof class_442 || screen.getClass().getName()
                .startsWith(string(69336030 - (char) -2163, 69336030 - (char) -5724, (int) key));
        float frameDelta = MotionPreset.MENU.dt(delta == 0.0f ? GuiRenderer.get().delta() : delta);
        v.menuBlend = cutter.target(headerWorld ? 0.0f : 1.0f).update(frameDelta);
        v.introBlend = reveal.target(headerWorld ? 0.0f : 0.5f).update(frameDelta);
        v.fadeBlend = smoother.target(headerWorld ? 0.20f : 0.36f).update(frameDelta);
        v.dolly = 1.0f - 0.12f * v.introBlend;

        updateCamera(delta, key ^ 0x718418e1e868L, client, v);
        updateTreeEffects(v, key ^ 0x3012abe3bbe0L);
        updateTerrainMesh(v);

        Forest growing = scatter;
        float growth = growing == null ? 0.0f
                : (float) Math.min(1.0, (seconds - growUntil)
                / Math.max(0.1, growing.growTime + 0.30));
        if (map == null || widgets == null) return;
        modeling.update(delta, map, growing, growth, pose.darkness, reduced ? 0.40f : 1.0f);
        if (quads == null) quads = new QuadBuffer(intConst(27694, 0x176ab47896c69856L ^ key));
        quads.reset();
        modeling.write(quads, widgets, v.time);
        shadow.meshBuffer.upload(quads.data(), quads.quads(), null);
    }

    private void updateCamera(float delta, long key, class_310 client, IdleMotion.View view) {
        HomeModule mod = module;
        TerrainMap mapSnapshot = map;
        boolean reduced = MotionPreset.reduced();
        float scrollTarget = mod.flags.is(string(482468670 - (char) -2300, -482468670 - -(char) -5767, (int) key))
                && !reduced
                ? (float) (1.7 * client.field_1690.method_45581().method_41753()) : 0.0f;
        cyaw += delta * zoomer.target(scrollTarget).update(delta);
        float yaw = grownYaw + cyaw;
        float tilt = 9.0f;
        float eyeX = mapSnapshot == null ? 0.5f : mapSnapshot.spawnX;
        float eyeY = mapSnapshot == null ? 70.0f : mapSnapshot.spawnY;
        float eyeZ = mapSnapshot == null ? 0.5f : mapSnapshot.spawnZ;
        if (mod.flags.is(string(482468670 - (char) -2294, -482337600 + -(char) -18610, (int) key)) && !reduced) {
            yaw += (float) Math.sin(seconds * 0.045) * 24.0f;
            tilt += (float) Math.sin(seconds * 0.07) * 1.6f;
            eyeY += (float) Math.sin(seconds * 0.33) * 0.18f;
        }
        class_1041 window = client.method_22683();
        float mouseX = (float) (client.field_1729.method_1603() / Math.max(1, window.method_4480())) - 0.5f;
        float mouseY = (float) (client.field_1729.method_1604() / Math.max(1, window.method_4507())) - 0.5f;
        float hoverDelta = MotionPreset.HOVER.dt(delta) * 0.35f;
        yaw += scroller.target(reduced ? 0.0f : mouseX).update(hoverDelta) * 3.2f;
        tilt += lifter.target(reduced ? 0.0f : mouseY).update(hoverDelta) * 2.0f;
        // While the intro is held back the camera stays at its starting pose.
        boolean holding = introedAt < 0.0 && !introPlayed && AnimMath.holdsIntro();
        if (introedAt >= 0.0 || holding) {
            float progress = holding ? 0.0f : (float) Math.min(1.0, (seconds - introedAt) / 2.70);
            float intro = 1.0f - (float) Math.pow(1.0f - progress, 3.0);
            intro = intro * intro * (3.0f - 2.0f * intro);
            tilt = PoseIO.lerp(-20.0f, tilt, intro);
            eyeY += (1.0f - intro) * 2.5f;
            yaw -= (1.0f - intro) * 16.0f;
            if (progress >= 1.0f) {
                introedAt = -1.0;
                introPlayed = true;
            }
        }

        class_276 target = client.method_1522();
        float aspect = (float) Math.max(1, target.field_1482) / Math.max(1, target.field_1481);
        Matrix4f camera = new Matrix4f()
                .rotateX((float) Math.toRadians(tilt))
                .rotateY((float) Math.toRadians(yaw))
                .translate(-eyeX, -eyeY, -eyeZ);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES), aspect, 0.05f, 420.0f);
        view.viewProj.set(projection).mul(camera);
        view.viewProj.invert(view.invViewProj);
        view.projection.set(projection);
        view.forwardX = -camera.m02();
        view.forwardY = -camera.m12();
        view.forwardZ = -camera.m22();
        view.eyeX = eyeX;
        view.eyeY = eyeY;
        view.eyeZ = eyeZ;
        view.rightX = camera.m00();
        view.rightY = camera.m10();
        view.rightZ = camera.m20();
        view.upX = camera.m01();
        view.upY = camera.m11();
        view.upZ = camera.m21();
    }

    private void updateTreeEffects(IdleMotion.View view, long key) {
        Forest growingSnapshot = scatter;
        view.sinceGrowth = (float) Math.min(1.0e6, seconds - growUntil);
        Forest oldSnapshot = oldScatter;
        if (oldSnapshot == null) {
            view.forestAge = 1.0e6f;
        } else {
            view.forestAge = (float) (seconds - forestSwitch);
            view.forestDuration = oldSnapshot.growTime;
            if (view.forestAge > 0.40f + oldSnapshot.growTime * 0.30f) {
                oldScatter = null;
                shadow.forestBack.clear();
            }
        }
        if (growingSnapshot == null) return;
        double age = seconds - growUntil;
        while (growIndex < growSorted.size()
                && growSorted.get(growIndex).growAt <= age) {
            Forest.Tree tree = growSorted.get(growIndex++);
            if (age - tree.growAt < 0.50) {
                modeling.boneMeal(
                        tree.x + 0.5f,
                        tree.y + 0.15f,
                        tree.z + 0.5f,
                        intConst(24873, 0x25cd43bae125aeb4L ^ key),
                        0.9f);
                playSoundNear(class_3417.field_33433,
                        tree.x + 0.5f,
                        tree.y,
                        tree.z + 0.5f,
                        0.32f,
                        0.90f + (tree.x
                                * intConst(15847, 0x706de55c3527f27eL ^ key)
                                + tree.z
                                * intConst(26693, 0x64238f0e61aba7dfL ^ key)
                                & intConst(22082, 0x2f7cc4c50f9299d9L ^ key)) * 0.04f);
            }
        }
        while (boomIndex < combust.size()
                && combust.get(boomIndex).shedAt <= age) {
            Forest.Tree tree = combust.get(boomIndex++);
            if (age - tree.shedAt < 0.50 && tree.scale > 0.0f) {
                modeling.boneMeal(
                        tree.blossomX,
                        tree.blossomY - 0.5f,
                        tree.blossomZ,
                        intConst(3580, 0x390614a66c154262L ^ key),
                        tree.scale * 1.6f);
                playSoundNear(tree.cherry() ? class_3417.field_42559 : class_3417.field_28558,
                        tree.blossomX,
                        tree.blossomY,
                        tree.blossomZ,
                        0.22f,
                        0.95f + (tree.x * 5
                                + tree.z * 3 & intConst(22082, 0x2f7cc4c50f9299d9L ^ key)) * 0.03f);
            }
        }
    }

    private void playSoundNear(class_3414 event, float x, float y, float z, float volume, float pitch) {
        if (!UiSoundPolicy.active() || seconds - sound < 0.05) return;
        IdleMotion.View view = this.view;
        float dx = x - view.eyeX;
        float dy = y - view.eyeY;
        float dz = z - view.eyeZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float close = TerrainMap.smooth(6.0f, 42.0f, distance);
        float gain = volume * (1.0f - close);
        if (gain < 0.03f) return;
        sound = seconds;
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, Math.min(1.0f, gain)));
    }

    public void beginIntro() {
        if (introPlayed) return;
        introedAt = seconds;
        if (module.intro.enabled() && !MotionPreset.reduced()) {
            growUntil = seconds + 0.90;
            boomIndex = 0;
            growIndex = 0;
        }
    }

    public void regrow() {
        boolean recreate = widgets != null;
        if (map == null || !recreate || scattering != null) return;
        long entropy = class_156.method_648() ^ -7046029254386353131L * System.identityHashCode(this);
        module.seedText.set(Long.toHexString(entropy));
        startForestLoad(entropy, module.forestName.get(), true);
    }

    public boolean plant(double mouseX, double mouseY) {
        TerrainMap map = this.map;
        Forest scatter = this.scatter;
        boolean active = map != null && scatter != null && widgets != null && scattering == null;
        class_310 client = class_310.method_1551();
        active = active && client.field_1755 != null && GuiRenderer.get().frame() - lastDrawnFrame <= 2L;
        if (!active) return false;
        float nx = (float) (mouseX / Math.max(1, client.field_1755.field_22789)) * 2.0f - 1.0f;
        float ny = 1.0f - (float) (mouseY / Math.max(1, client.field_1755.field_22790)) * 2.0f;
        Vector4f nearPoint = new Vector4f(nx, ny, -1.0f, 1.0f).mul(view.invViewProj);
        Vector4f farPoint = new Vector4f(nx, ny, 1.0f, 1.0f).mul(view.invViewProj);
        nearPoint.div(nearPoint.w);
        farPoint.div(farPoint.w);
        float rdx = farPoint.x - nearPoint.x;
        float rdy = farPoint.y - nearPoint.y;
        float rdz = farPoint.z - nearPoint.z;
        float length = (float) Math.sqrt(rdx * rdx + rdy * rdy + rdz * rdz);
        rdx /= length;
        rdy /= length;
        rdz /= length;
        for (float t = 1.0f; t < 70.0f; t += 0.15f) {
            float px = this.view.eyeX + rdx * t;
            float py = this.view.eyeY + rdy * t;
            float pz = this.view.eyeZ + rdz * t;
            int tx = (int) Math.floor(px);
            int tz = (int) Math.floor(pz);
            if (!TerrainMap.inside(tx, tz)) return false;
            if (py <= map.heightAt(tx, tz) + 1) {
                if (tx * tx + tz * tz < 64 || map.water(tx, tz)) {
                    return false;
                }
                float grow = (float) (seconds - growUntil) + 0.05f;
                Forest.Tree planted = scatter.plant(map, tx, tz, grow);
                if (planted == null) return false;
                modeling.boneMeal(
                        tx + 0.5f,
                        planted.y + 0.2f,
                        tz + 0.5f,
                        12,
                        1.1f);
                startForestLoad(scatter.seed, scatter.name, false);
                return true;
            }
        }
        return false;
    }

    public boolean growing() {
        Forest current = scatter;
        return scattering != null || current != null && seconds - growUntil < current.growTime + 0.30
                && seconds >= growUntil - 1.0;
    }

    public float growProgress() {
        Forest current = scatter;
        if (scattering != null || current == null) return 0.0f;
        return (float) Math.max(0.0, Math.min(1.0, (seconds - growUntil) / (current.growTime + 0.30)));
    }

    private void syncWorld(long key) {
        class_310 client = class_310.method_1551();
        class_1059 atlas;
        try {
            atlas = client.method_72703().method_73025(class_10725.field_56382);
        } catch (RuntimeException error) {
            return;
        }
        Object atlasKey = Widgets.key(atlas);
        if (widgets == null || widgets.keyValue != atlasKey) {
            Widgets resolved = Widgets.read();
            if (resolved != null) {
                widgets = resolved;
                cloudMesh.load();
                if (mapping == null) startTerrainLoad();
                if (scatter != null && scattering == null) startForestLoad(scatter.seed, scatter.name, false);
            }
        }
        applyLoaded(key ^ 0x2a3caef5efdL);
        String folder = module.forestName.get();
        if (scatter == null) return;
        if (scattering == null && !folder.equals(scatterKey)) regrow();
    }

    private void startTerrainLoad() {
        Widgets spr = widgets;
        long seed = mapSeed;
        TerrainMap existing = map;
        mapping = CompletableFuture.supplyAsync(() -> {
            TerrainMap mapSnapshot = existing != null && existing.seed == seed
                    ? existing : new TerrainMap(seed);
            QuadBuffer[] built = TerrainBuilder.terrain(mapSnapshot, spr);
            return new TerrainBuild(mapSnapshot, built[0], built[1], spr);
        }, worker);
    }

    private void startForestLoad(long seed, String folder, boolean weather) {
        TerrainMap mapSnapshot = map;
        Widgets spr = widgets;
        Forest previous = weather ? null : scatter;
        scatterKey = folder;
        scattering = CompletableFuture.supplyAsync(() -> {
            Forest forest = previous != null && previous.seed == seed
                    ? previous : new Forest(mapSnapshot, seed, folder);
            return new ForestBuild(forest, TerrainBuilder.forest(mapSnapshot, forest, spr), spr, weather);
        }, worker);
    }

    private void applyLoaded(long key) {
        CompletableFuture<TerrainBuild> pendingTerrain = mapping;
        if (pendingTerrain != null && pendingTerrain.isDone()) {
            mapping = null;
            TerrainBuild built = joinFuture(key ^ 0xe5572ded1eeL, pendingTerrain);
            if (built != null) {
                if (built.sprites == widgets) {
                    shadow.solidBuffer.upload(built.solid.data(), built.solid.quads(), built.sprites.keyValue);
                    shadow.waterBuffer.upload(built.water.data(), built.water.quads(), built.sprites.keyValue);
                    boolean first = map == null;
                    map = built.world;
                    if (first) {
                        grownYaw = (float) Math.toDegrees(Math.atan2(built.world.centerX, -built.world.centerZ)) + 26.0f;
                    }
                } else startTerrainLoad();
                built.solid.free();
                built.water.free();
            }
        }

        if (map != null && scatter == null && scattering == null && widgets != null) {
            startForestLoad(resolveSeed(key ^ 0x70d3e34bea16L), module.forestName.get(), false);
        }
        CompletableFuture<ForestBuild> pendingForest = scattering;
        if (pendingForest == null || !pendingForest.isDone()) return;
        scattering = null;
        ForestBuild built = joinFuture(key ^ 0xe5572ded1eeL, pendingForest);
        if (built == null) return;
        if (built.sprites != widgets) {
            built.mesh.free();
            startForestLoad(built.forest.seed, built.forest.name, false);
            return;
        }
        Object spritesKey = built.sprites.keyValue;
        if (built.regrow && scatter != null) {
            // Keep the old forest on the back buffer so it can fade out while the new one grows.
            IdleMotion.SurfaceTextures oldBuffer = shadow.forestFront;
            shadow.forestFront = shadow.forestBack;
            shadow.forestBack = oldBuffer;
            oldScatter = scatter;
            forestSwitch = seconds;
            for (Forest.Tree tree : oldScatter.trees) {
                modeling.scatter(tree, tree.cherry() ? 3 : 2, intConst(2215, 0x19d9c6450f99f114L ^ key));
            }
            growUntil = seconds + 0.45;
            boomIndex = 0;
            growIndex = 0;
        } else if (settledOnce) {
            settledOnce = false;
            if (growUntil > -100000.0) {
                growUntil = Math.max(growUntil, seconds + 0.15);
            } else {
                growUntil = seconds - 100000.0;
            }
        }
        shadow.forestFront.upload(built.mesh.data(), built.mesh.quads(), spritesKey);
        built.mesh.free();
        scatter = built.forest;
        sortTrees(built.forest);
    }

    private void sortTrees(Forest forest) {
        growSorted.clear();
        growSorted.addAll(forest.trees);
        growSorted.sort(Comparator.comparingDouble(tree -> tree.growAt));
        combust.clear();
        combust.addAll(forest.trees);
        combust.sort(Comparator.comparingDouble(tree -> tree.shedAt));
        double grown = seconds - growUntil;
        // Skip the events that are already well in the past.
        growIndex = 0;
        while (growIndex < growSorted.size() && growSorted.get(growIndex).growAt < grown - 0.5) {
            growIndex++;
        }
        boomIndex = 0;
        while (boomIndex < combust.size() && combust.get(boomIndex).shedAt < grown - 0.5) {
            boomIndex++;
        }
    }

    private <T> @Nullable T joinFuture(long key, CompletableFuture<T> future) {
        try {
            return future.join();
        } catch (RuntimeException error) {
            VisualManager.LOGGER.error(string(-281145150 + -(char) -18359, 281145150 + (char) -5108, (int) key),
                    error);
            loadError = true;
            return null;
        }
    }

    private long resolveSeed(long key) {
        String textSeed = module.seedText.get();
        if (!textSeed.isEmpty()) {
            try {
                return Long.parseUnsignedLong(textSeed, intConst(19010, 0x526d24c8e353d9e4L ^ key));
            } catch (NumberFormatException ignoredError) {
                // fall through to a fresh seed
            }
        }
        long generated = class_156.method_648() * longConst(20875, 0xf1297fe20c53356L ^ key);
        module.seedText.set(Long.toHexString(generated));
        return generated;
    }

    private void updateTerrainMesh(IdleMotion.View view) {
        float clock = (float) (seconds * 0.6f);
        view.clock = clock;
        if (!cloudMesh.needsBuild(clock)) return;
        QuadBuffer skyQuads = cloudMesh.build(clock, view.eyeY + 72.0f);
        if (skyQuads == null) return;
        shadow.cloudBuffer.upload(skyQuads.data(), skyQuads.quads(), null);
        skyQuads.free();
    }

    static void persist() {
        long key = 115795664398526L;
        try {
            ModulePages.storeSettings(
                    string(-948815730 + -(char) -17074, 948946800 - (char) -14280, (int) key),
                    module.values());
        } catch (IOException error) {
            VisualManager.LOGGER.warn(string(-948815730 + -(char) -17082, 948815730 + (char) -1097, (int) key));
        }
    }

    static void play(UiSound photo) {
        UiSoundPolicy.play(photo.name());
    }

    void dispose() {
        long key = 19669962481651L;
        worker.shutdown();
        try {
            if (!worker.awaitTermination(8L, TimeUnit.SECONDS)) {
                worker.shutdownNow();
                throw new IllegalStateException(string(-987743520 - -4398, -987743520 - -15640, (int) key));
            }
        } catch (InterruptedException error) {
            worker.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(string(-987743520 - -4388, 987743520 + 9310, (int) key));
        } finally {
            if (mapping != null && mapping.isDone() && !mapping.isCompletedExceptionally()) {
                TerrainBuild built = mapping.join();
                built.solid.free();
                built.water.free();
            }
            if (scattering != null && scattering.isDone() && !scattering.isCompletedExceptionally()) {
                ForestBuild built = scattering.join();
                built.mesh.free();
            }
            mapping = null;
            scattering = null;
            if (quads != null) {
                quads.free();
                quads = null;
            }
            shadow.close();
            map = null;
            scatter = null;
            oldScatter = null;
            widgets = null;
            growSorted.clear();
            combust.clear();
        }
    }

    public static void install(HomeModule mod, ModuleContext ctx) {
        module = mod;
        context = ctx;
    }

    public static void metric(String metric) {
        long key = 43790117022706L;
        if (context != null) {
            context.metric(metric,
                    metric.equals(string(-1369550430 - -26212, -1369550430 - -(char) -21294, (int) key))
                            ? (double) ++loadFolder : ++renders);
        }
    }

    public static void uninstall() {
        try {
            HomeScene.get().dispose();
        } finally {
            ConfigStore.closeTextures();
        }
        module = null;
        context = null;
    }

    // Decodes a packed string from the table; the first char picks the start of the cipher stream.
    private static String string(int index, int mix, int key) {
        int slot = (index ^ key ^ 0x13ff) & 0xffff;
        if (DECODED_STRINGS[slot] == null) {
            char[] chars = ENCODED_STRINGS[slot].toCharArray();
            int start = STRING_KEY_TABLE[chars[0] & 0xff];
            int stream = mix ^ key;
            int even = (stream & 0xff) - start;
            if (even < 0) {
                even += 256;
            }
            int odd = ((stream & 0xffff) >>> 8) - start;
            if (odd < 0) {
                odd += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }
            DECODED_STRINGS[slot] = new String(chars).intern();
        }
        return DECODED_STRINGS[slot];
    }

    private static int intConst(int index, long key) {
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x63d7;
        if (DECODED_INTS[slot] == null) {
            DECODED_INTS[slot] = (int) (ENCODED_INTS[slot] ^ key);
        }
        return DECODED_INTS[slot];
    }

    private static long longConst(int index, long key) {
        int slot = (index ^ (int) key ^ 0x12ad) & 0x7fff;
        if (DECODED_LONGS[slot] == null) {
            DECODED_LONGS[slot] = ENCODED_LONGS[slot] ^ key;
        }
        return DECODED_LONGS[slot];
    }

    // Reads big-endian 8-byte blocks from both parts and unmasks them with the seed.
    private static long[] readLongs(int size, long seed, String first, String second)
            throws UnsupportedEncodingException {
        long[] values = new long[size];
        int count = 0;
        for (String data : new String[] {first, second}) {
            int pos = 0;
            do {
                byte[] bytes = data.substring(pos, pos + 8).getBytes("");
                pos += 8;
                long value = 0L;
                for (int i = 0; i < 8; i++) {
                    value = value << 8 | bytes[i] & 0xffL;
                }
                values[count++] = value ^ seed;
            } while (pos < data.length());
        }
        return values;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private record TerrainBuild(TerrainMap world, QuadBuffer solid, QuadBuffer water,
                                Widgets sprites) {
    }

    private record ForestBuild(Forest forest, QuadBuffer mesh, Widgets sprites, boolean regrow) {
    }

    private final class CameraContext implements ScreenOverlay.DrawStage {
        private final Vector3f eyePos = new Vector3f();
        private final Vector3f rightAxis = new Vector3f();
        private final Vector3f upAxis = new Vector3f();
        private final Vector3f forwardAxis = new Vector3f();

        @Override
        public Matrix4fc viewProj() {
            return view.viewProj;
        }

        @Override
        public Matrix4fc projection() {
            return view.projection;
        }

        @Override
        public Vector3fc eye() {
            return eyePos.set(view.eyeX, view.eyeY, view.eyeZ);
        }

        @Override
        public Vector3fc right() {
            return rightAxis.set(view.rightX, view.rightY, view.rightZ);
        }

        @Override
        public Vector3fc up() {
            return upAxis.set(view.upX, view.upY, view.upZ);
        }

        @Override
        public Vector3fc forward() {
            return forwardAxis.set(view.forwardX, view.forwardY, view.forwardZ);
        }

        @Override
        public @Nullable GpuTextureView depth() {
            return HomeScene.this.shadow.depth();
        }

        @Override
        public float trace(float dx, float dy, float dz, float distance, int[] part) {
            TerrainMap worldSnapshot = map;
            Forest scatterSnapshot = scatter;
            if (worldSnapshot == null) return Float.POSITIVE_INFINITY;

            float originX = view.eyeX;
            float originY = view.eyeY;
            float originZ = view.eyeZ;
            int cx = (int) Math.floor(originX);
            int cy = (int) Math.floor(originY);
            int cz = (int) Math.floor(originZ);
            int sx = dx > 0.0f ? 1 : -1;
            int sy = dy > 0.0f ? 1 : -1;
            int sz = dz > 0.0f ? 1 : -1;
            float deltaX = dx == 0.0f ? Float.POSITIVE_INFINITY : Math.abs(1.0f / dx);
            float deltaY = dy == 0.0f ? Float.POSITIVE_INFINITY : Math.abs(1.0f / dy);
            float deltaZ = dz == 0.0f ? Float.POSITIVE_INFINITY : Math.abs(1.0f / dz);
            float maxX = dx == 0.0f ? Float.POSITIVE_INFINITY : (dx > 0.0f ? cx + 1 - originX : originX - cx) * deltaX;
            float maxY = dy == 0.0f ? Float.POSITIVE_INFINITY : (dy > 0.0f ? cy + 1 - originY : originY - cy) * deltaY;
            float maxZ = dz == 0.0f ? Float.POSITIVE_INFINITY : (dz > 0.0f ? cz + 1 - originZ : originZ - cz) * deltaZ;
            float t = 0.0f;
            int steps = 2048;
            int water = 63;
            float waterTop = 63.875f;

            // Voxel walk: 0 = ground, 1 = water, 2 = plant or leaves.
            for (int step = 0; step < steps && t <= distance; step++) {
                int y = worldSnapshot.heightAt(cx, cz);
                if (cy <= y) {
                    part[0] = 0;
                    return t;
                }
                if (cy >= y + 2 && cy <= y + worldSnapshot.plantHeight(cx, cz)) {
                    part[0] = 2;
                    return t;
                }
                if (cy <= water && worldSnapshot.water(cx, cz)) {
                    part[0] = 1;
                    return cy >= water && !(dy >= 0.0f)
                            ? Math.max(t, (waterTop - originY) / dy)
                            : t;
                }
                if (scatterSnapshot != null) {
                    Forest.Cell current = scatterSnapshot.cells.get(Forest.pack(cx, cy, cz));
                    if (current != null && current.kind <= 3) {
                        part[0] = 2;
                        return t;
                    }
                }
                if (maxX < maxY && maxX < maxZ) {
                    t = maxX;
                    maxX += deltaX;
                    cx += sx;
                } else if (maxY < maxZ) {
                    t = maxY;
                    maxY += deltaY;
                    cy += sy;
                } else {
                    t = maxZ;
                    maxZ += deltaZ;
                    cz += sz;
                }
            }
            return Float.POSITIVE_INFINITY;
        }

        @Override
        public float ground(float worldX, float worldZ) {
            TerrainMap worldSnapshot = map;
            if (worldSnapshot == null) return 65.0f;
            int x = (int) Math.floor(worldX);
            int z = (int) Math.floor(worldZ);
            return worldSnapshot.water(x, z)
                    ? 63.875f
                    : worldSnapshot.heightAt(x, z) + 1;
        }

        @Override
        public float dark() {
            return view.pose == null ? 0.0f : view.pose.darkness;
        }

        @Override
        public boolean settled() {
            return introPlayed && map != null && scatter != null;
        }
    }
}
