/*
 * The vehicles the mount can be: one RenderSettings per style, with its kind, wheels, seat, eye,
 * grips, steering parts, exhausts, mirrors, dashboard screen, paints and model bounds, all in the
 * vehicle's own space (x across to the left, y up, z forward, the origin on the ground under the
 * middle of the body). Styles are listed and found by name; the id names the model and thumbnail.
 */
package dev.bellevo.features.mount;

import java.util.List;

import org.joml.Vector3f;

public final class SpecRegistry {
    public enum VehicleKind { CAR, SCOOTER, STUNT_BIKE, MOWER }

    /** A wheel: its hub, radius and spin axis. */
    public record Wheel(Vector3f center, float radius, Vector3f axle) {
    }

    /** A part that turns about an axis through a pivot, by ratio times the driving angle. */
    public record Part(Vector3f pivot, Vector3f axis, float ratio) {
    }

    /** The dashboard screen: its top-left corner, unit right and down edges, facing normal and size. */
    public record ScreenSpec(Vector3f topLeft, Vector3f right, Vector3f down, Vector3f normal, float width, float height) {
    }

    public record Paint(String name, int color) {
    }

    /** A rear-view mirror: where it sits, where it looks (yaw from the body, fov) and its glass corners. */
    public record MirrorConfig(Vector3f center, float yaw, float fov, float width, float height, boolean inner,
                               Vector3f tl, Vector3f tr, Vector3f bl) {
    }

    public record RenderSettings(String id, String name, String line, String credit, VehicleKind kind, boolean bike,
                                 boolean hasEngine, Wheel[] wheels, float wheelbase, float track, float halfWidth,
                                 float halfLength, float height, Vector3f eye, Vector3f seat, Vector3f grip,
                                 Vector3f gripLeft, Vector3f gripRight, Part steer, Part fork, Part swing, Part crank,
                                 float turnAngle, float steerVisual, float rimRadius, List<Vector3f> exhausts,
                                 List<MirrorConfig> mirrors, ScreenSpec screen, List<Paint> paints, Vector3f lo,
                                 Vector3f hi) {
        static boolean enabled;
    }

    private static final Vector3f AXLE = new Vector3f(1, 0, 0);

    private static final List<RenderSettings> specs = List.of(
            new RenderSettings("roadster", "Roadster", "Two seats, hard top", "", VehicleKind.CAR, false, true,
                    wheels(0.76f, 1.26f, 0.33f, 0.33f, false), 2.52f, 1.52f, 0.92f, 2.1f, 1.28f,
                    v(0.36f, 1.06f, -0.24f), v(0.36f, 0.42f, -0.24f), null, v(0.52f, 0.86f, 0.2f), v(0.2f, 0.86f, 0.2f),
                    new Part(v(0.36f, 0.86f, 0.22f), v(0, 0.42f, -0.91f), 2.6f), null, null, null, 34, 28, 0.17f,
                    List.of(v(-0.42f, 0.3f, -2.06f), v(-0.58f, 0.3f, -2.06f)),
                    List.of(new MirrorConfig(v(0.98f, 0.98f, 0.58f), 180 - 14, 52, 0.2f, 0.11f, false, null, null, null),
                            new MirrorConfig(v(-0.98f, 0.98f, 0.58f), 180 + 14, 52, 0.2f, 0.11f, false, null, null, null),
                            new MirrorConfig(v(0, 1.22f, 0.42f), 180, 64, 0.28f, 0.08f, true, null, null, null)),
                    new ScreenSpec(v(0.1f, 0.98f, 0.4f), v(-1, 0, 0), v(0, -0.5f, 0.866f), v(0, 0.866f, 0.5f), 0.2f, 0.12f),
                    List.of(new Paint("Racing red", 0xFFC8102E), new Paint("Arctic white", 0xFFECEFF1),
                            new Paint("Midnight", 0xFF1B1F2A), new Paint("British green", 0xFF1F4D36),
                            new Paint("Sunburst", 0xFFF2A900)),
                    v(-0.95f, 0, -2.1f), v(0.95f, 1.28f, 2.1f)),
            new RenderSettings("scooter", "Scooter", "A city runabout with a horn", "", VehicleKind.SCOOTER, true, true,
                    wheels(0, 0.64f, 0.24f, 0.24f, true), 1.28f, 0.3f, 0.36f, 0.92f, 1.22f,
                    v(0, 1.52f, -0.2f), v(0, 0.74f, -0.24f), null, v(0.31f, 1.02f, 0.5f), v(-0.31f, 1.02f, 0.5f),
                    new Part(v(0, 0.96f, 0.56f), v(0, 0.94f, -0.34f), 1), new Part(v(0, 0.96f, 0.56f), v(0, 0.94f, -0.34f), 1),
                    null, null, 36, 30, 0, List.of(v(-0.16f, 0.26f, -0.86f)), List.of(), null,
                    List.of(new Paint("Mint", 0xFF9ED9C4), new Paint("Cream", 0xFFF3E9D2), new Paint("Cherry", 0xFFB3243A),
                            new Paint("Sky", 0xFF7FB8E6)),
                    v(-0.36f, 0, -0.92f), v(0.36f, 1.22f, 0.92f)),
            new RenderSettings("stunt_bike", "Stunt bike", "Pedal power for wheelies", "", VehicleKind.STUNT_BIKE, true,
                    false, wheels(0, 0.52f, 0.3f, 0.3f, true), 1.04f, 0.2f, 0.3f, 0.84f, 1.05f,
                    v(0, 1.58f, -0.1f), v(0, 0.86f, -0.16f), v(0, 0.17f, 0), v(0.3f, 1.02f, 0.38f), v(-0.3f, 1.02f, 0.38f),
                    new Part(v(0, 0.94f, 0.42f), v(0, 0.96f, -0.28f), 1), new Part(v(0, 0.94f, 0.42f), v(0, 0.96f, -0.28f), 1),
                    new Part(v(0, 0.42f, -0.16f), AXLE, 1), new Part(v(0, 0.3f, -0.02f), AXLE, 0.36f), 42, 34, 0, List.of(),
                    List.of(), null,
                    List.of(new Paint("Chrome", 0xFFC9CED6), new Paint("Neon", 0xFF39FF14), new Paint("Grape", 0xFF6A3FB5),
                            new Paint("Matte black", 0xFF222222)),
                    v(-0.3f, 0, -0.84f), v(0.3f, 1.05f, 0.84f)),
            new RenderSettings("mower", "Mower", "Sit-on lawn tractor", "", VehicleKind.MOWER, false, true,
                    new Wheel[]{new Wheel(v(0.46f, 0.18f, 0.52f), 0.18f, AXLE), new Wheel(v(-0.46f, 0.18f, 0.52f), 0.18f, AXLE),
                            new Wheel(v(0.48f, 0.3f, -0.5f), 0.3f, AXLE), new Wheel(v(-0.48f, 0.3f, -0.5f), 0.3f, AXLE)},
                    1.02f, 0.94f, 0.6f, 0.95f, 1.1f,
                    v(0, 1.5f, -0.32f), v(0, 0.72f, -0.36f), null, v(0.15f, 1.0f, 0.08f), v(-0.15f, 1.0f, 0.08f),
                    new Part(v(0, 1.0f, 0.1f), v(0, 0.8f, -0.6f), 3), null, null, null, 38, 34, 0.16f,
                    List.of(v(0.3f, 0.62f, 0.7f)), List.of(), null,
                    List.of(new Paint("Field green", 0xFF2E7D32), new Paint("Harvest yellow", 0xFFF9C80E),
                            new Paint("Barn red", 0xFF9B2226)),
                    v(-0.6f, 0, -0.95f), v(0.6f, 1.1f, 0.95f)));
    private static final List<String> names = specs.stream().map(RenderSettings::name).toList();

    private SpecRegistry() {
    }

    /** The style names, in menu order. */
    public static List<String> names() {
        return names;
    }

    /** The style with this name, or the first style for an unknown one. */
    public static RenderSettings get(String name) {
        for (RenderSettings spec : specs) if (spec.name().equals(name)) return spec;
        return specs.getFirst();
    }

    private static Vector3f v(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /** Four wheels at ±x and ±z, or only slots 0 and 2 (front, rear) for a two-wheeler. */
    private static Wheel[] wheels(float x, float z, float front, float rear, boolean two) {
        return new Wheel[]{new Wheel(v(x, front, z), front, AXLE), two ? null : new Wheel(v(-x, front, z), front, AXLE),
                new Wheel(v(x, rear, -z), rear, AXLE), two ? null : new Wheel(v(-x, rear, -z), rear, AXLE)};
    }
}
