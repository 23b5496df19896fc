/*
 * Copies the card's rectangle out of a requested screenshot, fades its corners to a rounded shape,
 * and saves the result as a timestamped PNG. capture resets the shared result fields, then asks
 * GuiRenderer for a frame. The copy and the save run on the executor from class_156.method_27958.
 * Callers poll takeSaved and takeFailed later, and each read clears its field.
 */
package dev.bellevo.profile;

import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_1011;
import net.minecraft.class_156;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/** Saves the card's region of a screenshot as a PNG in the game's screenshots folder.
 *  The rounded corners are applied to the copied pixels afterward. */
final class CardCapture {
	private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
	/** Outcome of the last capture, set from another thread and read back once through
	 *  takeSaved and takeFailed. Both are reset before each request so a lost shot
	 *  doesn't report an earlier result. */
	private static volatile @Nullable Path saved;
	private static volatile boolean failed;

	private CardCapture() {
	}

	static void capture(float x, float y, float w, float h, float radius, float pixelScale) {
		saved = null;
		failed = false;
		// in screen pixels
		int px = Math.round(x * pixelScale);
		int py = Math.round(y * pixelScale);
		int pw = Math.round(w * pixelScale);
		int ph = Math.round(h * pixelScale);
		float r = radius * pixelScale;
		// The callback only hands work to the executor, so the file is written after capture
		// returns.
		GuiRenderer.get().requestScreenshot(frame -> class_156.method_27958().execute(() -> {
			// Both images close when the block ends, including the frame passed in.
			try (class_1011 ignored = frame; class_1011 card = new class_1011(pw, ph, false)) {
				// clamp the copied region to the frame's bounds
				int sx = Math.max(0, px);
				int sy = Math.max(0, py);
				// Where the card runs past the frame, only the overlapping part is copied.
				int cw = Math.min(pw, frame.method_4307() - sx);
				int ch = Math.min(ph, frame.method_4323() - sy);
				frame.method_47594(card, sx, sy, 0, 0, cw, ch, false, false);
				for (int j = 0; j < ph; j++)
					for (int i = 0; i < pw; i++) {
						// Sampled at pixel centres; only alpha is scaled by coverage, and the
						// colour stays unchanged.
						float cover = coverage(i + .5f, j + .5f, pw, ph, r);
						int argb = card.method_61940(i, j);
						int alpha = Math.round(((argb >>> 24) & 0xFF) * cover);
						card.method_61941(i, j, (alpha << 24) | (argb & 0xFFFFFF));
					}
				Path dir = class_310.method_1551().field_1697.toPath().resolve("screenshots");
				Files.createDirectories(dir);
				Path file = dir.resolve("bellevo-card_" + LocalDateTime.now().format(NAME) + ".png");
				card.method_4314(file);
				// Set only after the write succeeds.
				saved = file;
				VisualManager.LOGGER.info("Saved your Bellevo card as {}", file);
			} catch (Exception e) {
				failed = true;
				VisualManager.LOGGER.error("Could not save the Bellevo card", e);
			}
		}));
	}

	static @Nullable Path takeSaved() {
		Path path = saved;
		saved = null;
		return path;
	}

	/**
	 * Reading clears the flag, so each failure reports once.
	 */
	static boolean takeFailed() {
		boolean f = failed;
		failed = false;
		return f;
	}

	/** How much of the pixel at (x, y) lies inside a w-by-h rectangle with corners
	 *  rounded by r, from its signed distance to the rounded edge. */
	static float coverage(float x, float y, float w, float h, float r) {
		// E.g. a 100×100 card with r 10: pixel (0.5, 0.5) gives outside ≈ 3.43 and coverage 0,
		// while the centre gives outside -50 and coverage 1.
		float qx = Math.abs(x - w / 2) - (w / 2 - r);
		float qy = Math.abs(y - h / 2) - (h / 2 - r);
		float outside = (float) Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0) - r;
		return Math.max(0, Math.min(1, .5f - outside));
	}
}
