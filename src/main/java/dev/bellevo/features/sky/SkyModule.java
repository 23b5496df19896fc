/*
 * Sky: one of eight sky pictures, its palette recoloured toward a colour of your choice. No pass
 * that would draw the pictures exists in this tree (nor their shaders), so the vanilla sky stays;
 * running, the module eases its SkyColourSmoother toward the chosen picture each time the sky is
 * extracted and recolours the fog and the clouds with it, and shows the picture cards (SkyPicker)
 * as its preview.
 */
package dev.bellevo.features.sky;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_12076;
import net.minecraft.class_638;

import org.joml.Matrix4f;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class SkyModule extends FabricModule {
    /** In SkyPicture order. */
    final ModeSetting mode = mode("picture", "Sky", null, "Preset", "Preset", "Borealis", "Glow", "Rain", "Waves", "Snow", "Stars", "Embers");
    final ModeSetting preset = mode("preset", "Preset", "The palette of the preset sky", "Twilight", PalettePresets.NAMES);
    final NumberSetting speed = number("speed", "Speed", "How fast the sky moves", 1, 0, 2, 0.05, PERCENT);
    /** One per SkyPicture, each shown only while its picture is chosen. */
    final List<Colours> colours = Arrays.stream(SkyPicture.values()).map(this::colours).toList();

    public SkyModule() {
        super("sky", "Sky", "Paint the sky in your colours", "cloud-sun");
        preset.visibleWhen(() -> mode.index() == SkyPicture.PRESET.ordinal());
    }

    private Colours colours(SkyPicture picture) {
        ColorSetting colour = color(picture.name().toLowerCase(Locale.ROOT) + "_colour", "Colour",
                "The colour the picture leans toward", (picture.palette != null ? picture.palette : PalettePresets.DEFAULT.palette).key(), false);
        colour.visibleWhen(() -> mode.index() == picture.ordinal());
        return new Colours(colour);
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(VisualHooks.SKY.subscribe(0, new VisualHooks.SkyListener() {
            /** Made on the first extraction, since SkyColourSmoother only loads once its tables do. */
            private SkyColourSmoother smoother;
            private long last;

            @Override
            public void extract(class_638 level, class_12076 state) {
                if (smoother == null) smoother = new SkyColourSmoother();
                long now = System.nanoTime();
                // The first extraction jumps; after that the colours ease in over about a second.
                float blend = last == 0 ? 1 : 1 - (float) Math.exp(-Math.min((now - last) / 1.0E9F, 0.1F) * 7);
                last = now;
                smoother.follow(SkyModule.this, SkyPicture.values()[mode.index()], blend);
            }

            @Override
            public void projection(Matrix4f projection) {
            }

            @Override
            public void steady(Matrix4f projection, Matrix4f pose) {
            }

            @Override
            public boolean replace() {
                return false;
            }

            @Override
            public void overlay() {
            }

            @Override
            public boolean cloudsHidden() {
                return false;
            }

            @Override
            public int fog(class_638 level, int color) {
                return smoother == null ? color : smoother.carry(color);
            }

            @Override
            public int clouds(int color) {
                return smoother == null ? color : smoother.carry(color);
            }

            @Override
            public float presence() {
                return 0;
            }
        }));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new PreviewHost.PreviewWidget() {
            /** Made on the first render, since SkyPicker only loads once its tables do. */
            private SkyPicker picker;

            @Override
            public float height() {
                return SkyPicker.totalHeight;
            }

            @Override
            public void render(UiContext frame, float x, float y, float width, boolean interactive) {
                if (picker == null) picker = new SkyPicker(SkyModule.this);
                picker.render(frame, x, y, width, interactive);
            }

            @Override
            public boolean mouseDown(float x, float y, int button) {
                return picker != null && picker.mouseDown(x, y, button);
            }
        };
    }

    /** A picture's colour; original while it is left at the picture's own key colour. */
    static final class Colours {
        private final ColorSetting colour;

        Colours(ColorSetting colour) {
            this.colour = colour;
        }

        boolean original() {
            return colour.isDefault();
        }

        int colour() {
            return colour.argb();
        }
    }
}
