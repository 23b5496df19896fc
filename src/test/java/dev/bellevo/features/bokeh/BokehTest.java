/*
 * Three tests. The first starts bokeh from stored settings in Distance mode and checks the
 * preview: the distance setting is visible, the preview is 216 high, it draws frames, and it
 * refuses clicks. The second works through BokehFormulas.coc and FocusDamper.dioptre with worked
 * numbers. The third checks FocusDamper: it snaps on its first update, then glides down to its
 * target without overshooting, moves faster at a higher rate, and takes a median.
 */
package dev.bellevo.features.bokeh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.PreviewHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bokeh: the module and its preview, and the lens maths and focus pursuit under them. */
class BokehTest {
    @Test
    void startsFromStoredSettingsAndDrawsItsPreview(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("bokeh", Map.of("focus", "Distance", "distance", "2")));
        // The pinned distance is offered only in the stored Distance mode.
        assertTrue(PreviewHost.settingVisible("bokeh", "distance"));
        assertEquals(216, PreviewHost.height("bokeh"));
        for (int i = 0; i < 3; i++) Features.preview("bokeh");
        // Distance mode takes no clicks on the lights (Auto would focus the one clicked).
        assertFalse(PreviewHost.mouseDown("bokeh", 38, 168, 0));
    }

    @Test
    void blurGrowsWithTheDepthGapAndTheNearFactorScalesOnlyWhatIsNearerThanFocus() {
        // In dioptres, near is 1/1 = 1 and far is 1/16. Focus is a distance of 4, worth 1/4.
        float near = FocusDamper.dioptre(1), focus = 4, far = FocusDamper.dioptre(16);
        // A sample at the focus depth gives no blur whatever the near factor.
        assertEquals(0, BokehFormulas.coc(1, FocusDamper.dioptre(focus), focus, 0.5F, 10), 1e-6);
        assertEquals(0, BokehFormulas.coc(1, near, focus, 0, 10), 1e-6);
        // Near: |1 − 1/4| = 0.75, scaled by the near factor of 0.5. With a near factor of 0, the
        // line above gives 0.
        assertEquals(0.75F * 0.5F, Math.abs(BokehFormulas.coc(1, near, focus, 0.5F, 10)), 1e-6);
        // Far: |1/16 − 1/4| = 0.1875, with the near factor at 0 making no difference. A last
        // argument of 0.1 caps the result at 0.1.
        assertEquals(0.1875F, Math.abs(BokehFormulas.coc(1, far, focus, 0, 10)), 1e-6);
        assertEquals(0.1F, Math.abs(BokehFormulas.coc(1, far, focus, 0, 0.1F)), 1e-6);
        // An infinite distance is worth 0 dioptres, and distances below MIN_DISTANCE are raised to
        // it.
        assertEquals(0, FocusDamper.dioptre(Float.POSITIVE_INFINITY));
        assertEquals(1 / FocusDamper.MIN_DISTANCE, FocusDamper.dioptre(0.01F), 1e-4);
        // A 640 size gives a grid factor of 2; 3840 gives 4.
        assertEquals(2, BokehFormulas.gridFactor(640));
        assertEquals(4, BokehFormulas.gridFactor(3840));
    }

    @Test
    void focusSnapsAtFirstThenGlidesToTheTargetWithoutOvershootAndSettles() {
        FocusDamper damper = new FocusDamper();
        // The first update snaps straight to its target of 1.
        assertEquals(1, damper.update(1, 1, 0.016F));
        float previous = 1;
        for (int frame = 0; frame < 120; frame++) {
            // 120 frames at 1/60 s is two seconds of gliding from 1 toward 0.125. The value must
            // never rise and never drop below the target by more than 1e-4.
            float value = damper.update(0.125F, 1, 1 / 60F);
            assertTrue(value <= previous && value >= 0.125F - 1e-4F, "frame " + frame + ": " + value);
            previous = value;
        }
        assertEquals(0.125F, damper.value(), 1e-4);
        // A faster rate gets there sooner.
        FocusDamper slow = new FocusDamper(), fast = new FocusDamper();
        slow.snap(0);
        fast.snap(0);
        // From 0, one 0.2 s step toward 1 at rate 2 gets further than the same step at rate 0.5.
        assertTrue(fast.update(1, 2, 0.2F) > slow.update(1, 0.5F, 0.2F));
        // Sorted, the values are 1, 2, 3, 7, 9, so the median is 3.
        assertEquals(3, FocusDamper.median(new float[] {9, 1, 3, 7, 2}));
    }
}
