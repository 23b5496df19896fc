/*
 * Manages config photos: fetching, decoding and GPU display, plus importing a chosen picture as a
 * resized JPEG and deleting stale files. Requests start from get, which the draw code calls every
 * frame; a miss queues load, which reads the cached file or downloads it and decodes it on the
 * single IO thread. The result is posted back through class_310.method_1551().execute into SHOWN,
 * LOADING and FAILED. tick, called once a frame, supplies the clock in now, uploads at most one
 * texture and evicts old ones. Imports follow a similar path: encode runs on IO, and finish clears
 * IMPORTING and calls the callback back on the posting thread.
 */
package dev.bellevo.config;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.photo.ImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_12137;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageResize;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Config photos: loading, showing, importing and tidying them. */
final class Photo {

	/** Formats that can be decoded and imported. */
	static final Set<String> READABLE = Set.of("png", "jpg", "jpeg", "jfif", "bmp", "gif", "tga");
	/** Picture formats that are recognised but cannot be decoded. */
	private static final Set<String> UNREADABLE = Set.of("webp", "heic", "heif", "avif", "tif", "tiff", "svg");

	/**
	 * Longest side, in pixels, of an imported JPEG; smaller pictures keep their size.
	 */
	private static final int LONG_SIDE = 1280;
	/**
	 * JPEG quality passed straight to stbi_write_jpg_to_func.
	 */
	private static final int QUALITY = 88;
	/** Files over this size are not taken in. */
	private static final long MAX_BYTES = 60L << 20;
	/** Decode size for card photos. */
	private static final int CARD_SHORT = 300;
	/** How many photos stay in GPU memory at once. */
	private static final int MAX_TEXTURES = 24;
	/** Let go of a photo nobody has looked at for this long. */
	private static final float IDLE_SECONDS = 20f;
	/** The dark colour transparent pictures are flattened onto. */
	private static final int BACKDROP = 0x120E22;

	/**
	 * A single worker, so all photo file reads, writes, decodes and sweeps run one at a time in
	 * submit order; as a daemon it does not keep the JVM alive on exit.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Bellevo Config Photos");
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		return t;
	});

	/** A photo decoded and now living on the GPU. */
	static final class ShownPhoto {
		/**
		 * Set to null by close, so a closed photo can never be drawn again.
		 */
		private @Nullable ImageTexture texture;
		/**
		 * Width over height of the decoded pixels, used by draw to crop.
		 */
		float aspect = 1f;
		/**
		 * NaN until get first returns this photo; then it holds the clock value that appear's fade
		 * counts from.
		 */
		float readyAt = Float.NaN;
		/**
		 * The now value from the last time get asked for this photo; tick uses it both to pick
		 * which photo to upload and to evict.
		 */
		float usedAt;
		/**
		 * Set only by tick after the first view() call; until then get reports the photo as not
		 * ready.
		 */
		boolean uploaded;
	}

	/**
	 * Keyed by file key plus "|big" or "|card", so the two decode sizes of one photo are held as
	 * separate textures.
	 */
	private static final Map<String, ShownPhoto> SHOWN = new HashMap<>();
	/** Keys being fetched or decoded, and keys that have failed, so we do not retry. */
	private static final Set<String> LOADING = new HashSet<>();
	/**
	 * Keyed by file key without the size suffix, so a failure at one size stops both sizes from
	 * loading.
	 */
	private static final Set<String> FAILED = new HashSet<>();
	/** Entry ids whose photo is being converted right now. */
	private static final Set<String> IMPORTING = new HashSet<>();
	/**
	 * True while a picker dialog is open, so choose ignores repeat calls until the callback has
	 * run.
	 */
	private static boolean picking;
	/**
	 * The seconds value from the latest tick; every usedAt, readyAt and fade timing is measured on
	 * this clock.
	 */
	private static float now;

	private Photo() {
	}

	/** Where a config's photo lives: inside its own folder for your files, in the shared cache for theirs. */
	private static @Nullable String key(Config e) {
		// A config with no photo has no key, so get, has and read all treat it as photo-less.
		if (e.photo == null) {
			return null;
		}
		// Cached downloads include the code and photo value in their file name, so a new photo
		// value for the same code gives a new file instead of reusing the old one.
		String key = e.mine() ? "mine/" + e.photo : "discover/" + e.code + "-" + e.photo + ".jpg";
		// Example: a photo of "../x" gives "mine/../x", which resolves to photos/../x and
		// normalizes to folder/x; that lies outside photos, so no key is given.
		return within(key) ? key : null;
	}

	/** Whether a key's file lies inside the folder its kind of photo belongs in. */
	private static boolean within(String key) {
		try {
			// Both paths are made absolute and normalized before comparing, so ".." segments are
			// resolved before the prefix test.
			Path base = ConfigLibrary.folder().resolve(key.startsWith("mine/") ? "photos" : "discover").toAbsolutePath().normalize();
			Path path = file(key).toAbsolutePath().normalize();
			// The key must name something strictly below the base; a key that resolves to the base
			// folder itself is refused.
			return path.startsWith(base) && !path.equals(base);
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	private static Path file(String key) {
		// "mine/" keys swap their prefix for "photos/" (substring(5) drops the five characters of
		// "mine/"); "discover/" keys already match their folder name.
		return ConfigLibrary.folder().resolve(key.startsWith("mine/") ? "photos/" + key.substring(5) : key);
	}

	/** The raw photo bytes of your own config, as they are kept. */
	static byte @Nullable [] read(Config entry) {
		String key = key(entry);
		// Only your own configs are read here; a downloaded photo is never handed out by this
		// method.
		if (key == null || !entry.mine()) {
			return null;
		}
		try {
			return Files.readAllBytes(file(key));
		} catch (IOException e) {
			return null;
		}
	}

	/** Once a frame, give one photo a GPU upload, so we never upload every new photo on the same frame. */
	static void tick(float seconds) {
		// Stored before anything else, so get calls made later in this frame use this frame's
		// time.
		now = seconds;
		for (ShownPhoto photo : SHOWN.values()) {
			// Only a photo asked for within the last second is uploaded, so one that scrolled away
			// does not take this frame's single upload.
			if (!photo.uploaded && photo.texture != null && seconds - photo.usedAt < 1f) {
				// The first time a view is asked for uploads the pixels.
				photo.texture.view();
				photo.uploaded = true;
				break;
			}
		}
		if (SHOWN.size() <= 0) {
			return;
		}
		// The entries are copied into a separate list so SHOWN can be changed inside the loop
		// without breaking iteration.
		List<Map.Entry<String, ShownPhoto>> idle = new ArrayList<>();
		for (Map.Entry<String, ShownPhoto> entry : SHOWN.entrySet()) {
			idle.add(entry);
		}
		idle.sort((a, b) -> Float.compare(a.getValue().usedAt, b.getValue().usedAt));
		// Example: with 26 photos, over is 2, so the two least recently used go whatever their
		// age; after that, a photo goes only if it has been idle for over 20 seconds.
		int over = SHOWN.size() - MAX_TEXTURES;
		for (Map.Entry<String, ShownPhoto> entry : idle) {
			ShownPhoto photo = entry.getValue();
			if (over <= 0 && !(seconds - photo.usedAt > IDLE_SECONDS)) {
				continue;
			}
			// The texture is released before the entry leaves the map, so no texture is left
			// without an owner.
			close(photo);
			SHOWN.remove(entry.getKey());
			over--;
		}
	}

	private static void close(ShownPhoto photo) {
		if (photo.texture != null) {
			photo.texture.close();
			photo.texture = null;
		}
	}

	/**
	 * @return The photo of this config ready to show, or null while it loads, or because it has none.<br>
	 * Asking for it is how it loads, so a card that scrolls into view pulls its own photo.
	 */
	static @Nullable ShownPhoto get(Config e, boolean big) {
		String file = key(e);
		if (file == null) {
			return null;
		}
		// The size suffix keeps the card and big decodes in separate SHOWN entries.
		String key = file + (big ? "|big" : "|card");
		ShownPhoto photo = SHOWN.get(key);
		// Each hit refreshes usedAt, so a photo that keeps being drawn is never evicted for
		// idleness.
		if (photo != null) {
			photo.usedAt = now;
			// A photo that is decoded but not yet uploaded stays hidden, so it appears on a frame
			// after tick has uploaded it.
			if (!photo.uploaded) {
				return null;
			}
			if (Float.isNaN(photo.readyAt)) {
				// The fade starts the frame the photo first draws, so it is seen beginning from nothing.
				photo.readyAt = now;
			}
			return photo;
		}
		// Only one fetch per photo: LOADING holds it until it lands, FAILED holds it for good once it has failed.
		if (!LOADING.contains(key) && !FAILED.contains(file)) {
			// Your own photos pass no URL and are read only from disk; other photos get a server
			// path that includes the photo value.
			load(key, file, big, e.mine() ? null : "/api/configs/" + e.code + "/photo?v=" + e.photo);
		}
		return null;
	}

	/** Whether this config has a photo that is not known to be missing. */
	static boolean has(Config e) {
		// Also true while the photo is still loading, so callers can keep room for it.
		String file = key(e);
		return file != null && !FAILED.contains(file);
	}

	/** Whether this config's photo is being converted right now. */
	static boolean importing(Config e) {
		return IMPORTING.contains(e.id);
	}

	/** Which edge a photo lets the backdrop through from. */
	enum FadeSide {NONE, BOTTOM, LEFT}

	/** How far along this photo's fade-in is, 0 to 1, eased, so callers can fade their own chrome in with it. */
	static float appear(Config e, boolean big) {
		ShownPhoto photo = get(e, big);
		if (photo == null || photo.texture == null) {
			return 0f;
		}
		// Smoothstep over 0.45 seconds; for example, 0.1125 s after readyAt t is 0.25, which eases
		// to 0.15625, and from 0.45 s on it is 1.
		float t = Math.min(1f, Math.max(0f, (now - photo.readyAt) / 0.45f));
		return t * t * (3f - 2f * t);
	}

	/**
	 * Draws a photo into the rectangle, cropped to fill it, so nothing is stretched and nothing shows around it.
	 *
	 * @param zoom How far in the crop goes, 1 being fill-the-box, 2 being half of what that shows.
	 * @param pan How far the crop slides sideways, from -1 (all the way one way) to 1 (all the way the other), 0 being the middle.
	 * @param panV How far the crop slides up or down, in the same range.
	 * @param fade Which edge melts into the backdrop.
	 * @param fadeShare How far the melt reaches, 0 to 1 of the box.
	 * @return How far along the photo's fade-in is, 0 to 1, so callers can fade their own chrome in with it.
	 */
	static float draw(GuiPainter c, Config e, float x, float y, float w, float h, float radius, float zoom, float pan, float panV, boolean big,
					  FadeSide fade, float fadeShare) {
		ShownPhoto photo = get(e, big);
		if (photo == null || photo.texture == null || w <= 0f || h <= 0f) {
			return 0f;
		}
		float appear = appear(e, big);
		// Crop to keep the box full: take the part of the photo whose shape matches the box.
		float boxAspect = w / h;
		float uw = 1f;
		float vh = 1f;
		// Example: a photo with aspect 2 in a square box keeps half its width (uw 0.5) and all of
		// its height; a taller photo keeps full width and trims height instead.
		if (photo.aspect > boxAspect) {
			uw = boxAspect / photo.aspect;
		} else {
			vh = photo.aspect / boxAspect;
		}
		uw /= zoom;
		vh /= zoom;
		// pan shifts the crop centre only by the slack left outside the crop. With uw 0.5 and pan
		// 1, cu is 0.75, so u runs from 0.5 to 1 and the crop touches the right edge.
		float cu = 0.5f + pan * (1f - uw) * 0.5f;
		float cv = 0.5f + panV * (1f - vh) * 0.5f;
		float u0 = cu - uw / 2f;
		float v0 = cv - vh / 2f;
		float u1 = cu + uw / 2f;
		float v1 = cv + vh / 2f;

		// Vertex colours: opaque white, and white with no alpha for the faded edge.
		GpuTextureView view = photo.texture.view();
		class_12137 sampler = photo.texture.sampler();
		int solid = 0xFFFFFFFF;
		int clear = 0xFFFFFF;
		// The fade-in alpha is pushed around all the drawing and popped after the switch, so every
		// branch is dimmed the same way.
		c.pushAlpha(appear);
		switch (fade) {
			case BOTTOM -> {
				// The photo cedes to the backdrop along the bottom, in two draws: one full-photo band, one clear-to-dark band.
				float split = h * (1f - fadeShare);
				float splitV = v0 + (v1 - v0) * (1f - fadeShare);
				// The top band runs a little into the lower one, to hide the seam.
				float bleed = Math.min(2f, h * fadeShare);
				// The texture v range is extended by the same fraction of the box as the bleed, so
				// the overlapping strip samples the same pixels the lower band shows there.
				c.imageCorners(view, sampler, true, x, y, w, split + bleed, u0, v0, u1, splitV + (v1 - v0) * bleed / h, radius, radius, 0, 0, solid, solid, solid, solid);
				// The corner radii are split between the two bands, so the pair draws the rounded
				// outline a single image would have.
				c.imageCorners(view, sampler, true, x, y + split, w, h - split, u0, splitV, u1, v1, 0, 0, radius, radius, solid, solid, clear, clear);
			}
			case LEFT -> {
				// The photo cedes to the backdrop along the left, clear-at-left to full-at-right, in two draws.
				float split = w * fadeShare;
				float splitU = u0 + (u1 - u0) * fadeShare;
				// The right band starts a little inside the left one, to hide the seam.
				float bleed = Math.min(2f, w * fadeShare);
				c.imageCorners(view, sampler, true, x, y, split, h, u0, v0, splitU, v1, radius, 0, 0, radius, clear, solid, solid, clear);
				// The start of u is moved left by the bleed's share of the crop width, so the
				// overlap lines up with the left band's pixels.
				c.imageCorners(view, sampler, true, x + split - bleed, y, w - split + bleed, h, splitU - (u1 - u0) * bleed / w, v0, u1, v1, 0, radius, radius, 0, solid, solid, solid, solid);
			}
			default -> c.image(view, sampler, true, x, y, w, h, u0, v0, u1, v1, radius, solid);
		}
		c.popAlpha();
		return appear;
	}

	/** Fetches and decodes one photo off the render thread, then hands it to the render thread. */
	private static void load(String key, String file, boolean big, @Nullable String url) {
		// Added before any work is queued, so a get on the next frame does not start a second load
		// for the same key.
		LOADING.add(key);
		Path path = file(file);
		Runnable decode = () -> {
			class_1011 pixels = null;
			try {
				// Touching the file makes tidy measure age from the last view, so a cached photo
				// in use is not swept after its 14 days; a missing file fails here and ends up in
				// FAILED.
				Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
				// Big views are decoded with a limit of 4096 and cards with CARD_SHORT.
				ImageDecoder.DecodedImage image = ImageDecoder.decode(Files.readAllBytes(path), big ? 4096 : CARD_SHORT);
				pixels = new class_1011(image.width(), image.height(), false);
				int[] argb = image.argb();
				// The argb array is row-major, so the pixel at (x, y) is at y * width + x.
				for (int y = 0; y < image.height(); y++) {
					for (int x = 0; x < image.width(); x++) {
						pixels.method_61941(x, y, argb[y * image.width() + x]);
					}
				}
			} catch (IOException | RuntimeException ex) {
				VisualManager.LOGGER.warn("Could not show the config photo {}: {}", path, ex.toString());
			}
			// An effectively final copy for the posted lambda; it is null if any step above threw.
			class_1011 decoded = pixels;
			class_310.method_1551().execute(() -> {
				LOADING.remove(key);
				if (decoded == null) {
					// A photo that could not be decoded is not tried again.
					FAILED.add(file);
					return;
				}
				ShownPhoto photo = new ShownPhoto();
				// The aspect is the value of method_4307 divided by method_4323.
				photo.aspect = (float) decoded.method_4307() / decoded.method_4323();
				photo.texture = ImageTexture.of("config photo", decoded);
				photo.usedAt = now;
				// A photo already under this key is replaced and its texture released, so the same
				// key never holds two textures.
				ShownPhoto old = SHOWN.put(key, photo);
				if (old != null) {
					close(old);
				}
			});
		};
		// The server is contacted only for someone else's photo that is not yet cached on disk.
		if (url == null || Files.isRegularFile(path)) {
			IO.execute(decode);
			return;
		}
		// Running the completion on IO keeps the file write and the decode on the same worker as
		// every other photo job.
		ConfigServer.bytes(url).whenCompleteAsync((bytes, error) -> {
			// A null body without an error only clears LOADING, so the photo is fetched again the
			// next time it is asked for.
			if (error != null || bytes == null) {
				class_310.method_1551().execute(() -> {
					LOADING.remove(key);
					// An unreachable server is not the photo failing, so a later look tries again.
					if (error != null && !ConfigServer.unreachable(error)) {
						FAILED.add(file);
					}
				});
				return;
			}
			try {
				Files.createDirectories(path.getParent());
				// The bytes go to a ".part" sibling and are then moved over the real name, so
				// decode never reads a half-written file; tidy later removes ".part" leftovers by
				// age.
				Path temp = path.resolveSibling(path.getFileName() + ".part");
				Files.write(temp, bytes);
				Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				VisualManager.LOGGER.warn("Could not keep the config photo {}: {}", path, ex.toString());
			}
			// Runs even if saving failed; decode then reads whatever is at the path, and marks the
			// photo failed if nothing is there.
			decode.run();
		}, IO);
	}

	/** Opens the system file picker for a photo, off the render thread. The callback gets null if nothing is chosen. */
	static void choose(Consumer<@Nullable Path> done) {
		// Only one dialog can be open; a second call is dropped and its callback never runs.
		if (picking) {
			return;
		}
		picking = true;
		Thread thread = new Thread(() -> {
			String picked = null;
			// The pattern strings live on the MemoryStack frame, which is popped only after the
			// dialog has returned.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				String[] patterns = {"*.png", "*.jpg", "*.jpeg", "*.jfif", "*.bmp", "*.gif", "*.tga"};
				PointerBuffer filters = stack.mallocPointer(patterns.length);
				for (String pattern : patterns) {
					filters.put(stack.UTF8(pattern));
				}
				// flip sets the limit to the number of patterns put, so the dialog sees exactly
				// seven filters.
				filters.flip();
				Path pictures = Path.of(System.getProperty("user.home"), "Pictures");
				// The trailing separator makes the dialog open inside Pictures; without that
				// folder it gets an empty start path.
				String start = Files.isDirectory(pictures) ? pictures + File.separator : "";
				picked = TinyFileDialogs.tinyfd_openFileDialog(Translator.tr("Choose a photo for this config"), start, filters, Translator.tr("Pictures (PNG, JPG)"), false);
			} catch (Throwable t) {
				VisualManager.LOGGER.warn("Could not open the file picker", t);
			}
			String chosen = picked;
			// picking is cleared on the posting thread just before the callback, so a callback may
			// open the picker again.
			class_310.method_1551().execute(() -> {
				picking = false;
				done.accept(chosen == null || chosen.isBlank() ? null : Path.of(chosen));
			});
		}, "Bellevo Photo Picker");
		thread.setDaemon(true);
		thread.start();
	}

	/** Whether a file's extension names a picture format at all. */
	static boolean picture(Path path) {
		String extension = extension(path);
		return READABLE.contains(extension) || UNREADABLE.contains(extension);
	}

	private static String extension(Path path) {
		// Locale.ROOT keeps the lowercasing the same on every system locale, so "PHOTO.JPG" gives
		// "jpg".
		String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
		int dot = name.lastIndexOf('.');
		// A name with no dot gives an empty extension, which is in neither set; only the text
		// after the last dot counts, so "a.tar.gz" gives "gz".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Brings one file into the library as a photo of one config, converting it to JPEG on the way. */
	static void importPicture(Config entry, Path source, BiConsumer<@Nullable String, @Nullable String> done) {
		// Rejected before IMPORTING is touched, so an unsupported pick never shows as converting.
		if (!READABLE.contains(extension(source))) {
			// Any extension that cannot be decoded gets this same answer.
			done.accept(null, "This kind of picture is not supported. Use a PNG or a JPG.");
			return;
		}
		// Every path below ends in finish, which removes this id again.
		IMPORTING.add(entry.id);
		IO.execute(() -> {
			try {
				// MAX_BYTES is 60 << 20, which is 62,914,560 bytes.
				if (Files.size(source) > MAX_BYTES) {
					finish(entry, null, "That picture is too large. Use one under 60 MB.", done);
					return;
				}
				encode(entry, Files.readAllBytes(source), done);
			} catch (IOException e) {
				finish(entry, null, "That picture could not be read. Try another PNG or JPG.", done);
			}
		});
	}

	/** Brings finished picture bytes in as a photo. */
	static void importBytes(Config entry, byte[] bytes, BiConsumer<@Nullable String, @Nullable String> done) {
		// Like importPicture but with no size or extension checks; encode decides whether the
		// bytes are usable.
		IMPORTING.add(entry.id);
		IO.execute(() -> encode(entry, bytes, done));
	}

	/** Decodes, shrinks, flattens transparency, and writes one JPEG into the photos folder, all off the render thread. */
	private static void encode(Config entry, byte[] bytes, BiConsumer<@Nullable String, @Nullable String> done) {
		try {
			// The value given to the decoder is LONG_SIDE * 3 / 4, which is 960.
			ImageDecoder.DecodedImage src = ImageDecoder.decode(bytes, LONG_SIDE * 3 / 4);
			int sw;
			int sh;
			{
				int shortSide = Math.min(src.width(), src.height());
				// Pictures whose shorter side is under 16 pixels are refused before any buffer is
				// allocated.
				if (shortSide < 16) {
					finish(entry, null, "That picture is too small for a photo.", done);
					return;
				}
				sw = src.width();
				sh = src.height();
			}
			// Only shrinks: 4000 by 3000 gives scale 0.32 and an output of 1280 by 960, while 800
			// by 600 keeps scale 1.
			float scale = Math.min(1f, (float) LONG_SIDE / Math.max(sw, sh));
			// Each side is at least 16, so a very thin picture is not rounded down to nothing.
			// Example: 5000 by 20 scales to 1280 by 5.12, which becomes 1280 by 16.
			int ow = Math.max(16, Math.round(sw * scale));
			int oh = Math.max(16, Math.round(sh * scale));

			// Flatten transparency onto the backdrop before resizing, so no edge bleeds dark.
			ByteBuffer rgb = MemoryUtil.memAlloc(sw * sh * 3);
			ByteBuffer out = MemoryUtil.memAlloc(ow * oh * 3);
			byte[] jpeg;
			try {
				int[] argb = src.argb();
				// The argb array must hold sw * sh pixels, so that three bytes each fill rgb
				// exactly.
				for (int c : argb) {
					// Unsigned shift, so the alpha is 0 to 255 even when the top bit is set.
					int a = c >>> 24;
					rgb.put((byte) blend((c >> 16) & 0xFF, 18, a));
					rgb.put((byte) blend((c >> 8) & 0xFF, 14, a));
					rgb.put((byte) blend(c & 0xFF, 34, a));
				}
				// flip resets the position to 0 so memCopy and the resize read from the start of
				// the pixels.
				rgb.flip();
				// When no scaling is needed the pixels are copied as they are instead of going
				// through the resizer.
				if (ow == sw && oh == sh) {
					MemoryUtil.memCopy(rgb, out);
				} else if (STBImageResize.stbir_resize_uint8_linear(rgb, sw, sh, 0, out, ow, oh, 0, 3) == null) {
					throw new IOException("resize failed");
				}

				// stb writes the JPEG in chunks through the callback; each chunk is copied out of
				// native memory into this stream.
				ByteArrayOutputStream written = new ByteArrayOutputStream(256 * 1024);
				try (STBIWriteCallback sink = STBIWriteCallback.create((context, data, size) -> {
					ByteBuffer chunk = STBIWriteCallback.getData(data, size);
					byte[] part = new byte[size];
					chunk.get(part);
					written.write(part, 0, size);
				})) {
					// A return of 0 from stb means failure, and it becomes an IOException so the
					// catch below reports it.
					if (STBImageWrite.stbi_write_jpg_to_func(sink, 0L, ow, oh, 3, out, QUALITY) == 0) {
						throw new IOException("JPEG encoding failed");
					}
				}
				jpeg = written.toByteArray();
			} finally {
				// Both native buffers are freed even when resizing or encoding throws.
				MemoryUtil.memFree(rgb);
				MemoryUtil.memFree(out);
			}

			// Named by the first characters of the config id and a hash of the bytes.
			String name = entry.id.substring(0, Math.min(8, entry.id.length())) + "-" + hash(jpeg).substring(0, 12) + ".jpg";
			Path target = ConfigLibrary.photos().resolve(name);
			Files.createDirectories(target.getParent());
			// Written to ".tmp" and then moved, so the target name only ever holds a complete
			// JPEG; stray ".tmp" files are unused names that tidy clears after a day.
			Path temp = target.resolveSibling(name + ".tmp");
			Files.write(temp, jpeg);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
			finish(entry, name, null, done);
		} catch (IOException | RuntimeException e) {
			VisualManager.LOGGER.warn("Could not read a picture for config {}: {}", entry.name, e.toString());
			finish(entry, null, "That picture could not be read. Try another PNG or JPG.", done);
		}
	}

	/**
	 * Rounded alpha blend: alpha 255 gives c, alpha 0 gives under, and c 255 at alpha 128 over 18
	 * gives 35053 / 255, which is 137. The under values 18, 14 and 34 passed in encode equal the
	 * bytes of BACKDROP.
	 */
	private static int blend(int c, int under, int alpha) {
		return (c * alpha + under * (255 - alpha) + 127) / 255;
	}

	private static void finish(Config entry, @Nullable String file, @Nullable String problem, BiConsumer<@Nullable String, @Nullable String> done) {
		// IMPORTING is cleared and the callback runs on the posting thread, so callers may touch
		// UI and config state directly.
		class_310.method_1551().execute(() -> {
			IMPORTING.remove(entry.id);
			done.accept(file, problem);
		});
	}

	/** Carries an online config's photo along to its copy, fetching the bytes only if they are not already cached. */
	static void adopt(Config online, Config copy) {
		// Returns when the online config has no usable key; in that case the copy is never marked
		// as importing.
		String key = key(online);
		if (key == null) {
			return;
		}
		Path cached = file(key);
		String url = "/api/configs/" + online.code + "/photo?v=" + online.photo;
		// IMPORTING is cleared by finish on every path below, including failures.
		IMPORTING.add(copy.id);
		IO.execute(() -> {
			try {
				// Cached bytes are used when present; otherwise join blocks the IO worker until
				// the download ends, and a failed download throws into the catch below.
				byte[] bytes = Files.isRegularFile(cached) ? Files.readAllBytes(cached) : ConfigServer.bytes(url).join();
				// The copy is updated and persisted only on success; a failed encode leaves its
				// photo as it was.
				encode(copy, bytes, (file, problem) -> {
					if (file != null) {
						copy.photo = file;
						ConfigStore.persist();
					}
				});
			} catch (IOException | RuntimeException e) {
				VisualManager.LOGGER.warn("Could not bring the photo of {} along: {}", online.name, e.toString());
				// A no-op callback, passed only so finish still clears IMPORTING.
				finish(copy, null, null, (file, problem) -> {
				});
			}
		});
	}

	/** Removes your pictures no config uses once they are a day old, and downloaded ones left untouched for two weeks. */
	static void tidy(List<Config> library) {
		// Photo names are collected on the calling thread, so the worker never reads the library
		// list itself.
		Set<String> used = new HashSet<>();
		for (Config entry : library) {
			if (entry.photo != null) {
				used.add(entry.photo);
			}
		}
		IO.execute(() -> {
			long day = 86_400_000L;
			// Wall-clock milliseconds, compared with file modified times; this is not the tick
			// clock held in the field of the same name.
			long now = System.currentTimeMillis();
			// Your own photos are deleted only if no config names them and they were last changed
			// over a day ago.
			sweep(ConfigLibrary.photos(), name -> !used.contains(name), now - day);
			// Every downloaded file counts as unused here, so only its age, which load refreshes
			// on each decode, decides.
			sweep(ConfigLibrary.discover(), name -> true, now - 14 * day);
		});
	}

	private static void sweep(Path dir, Predicate<String> unused, long before) {
		if (!Files.isDirectory(dir)) {
			return;
		}
		// The directory stream is closed by try-with-resources even if iteration throws.
		try (Stream<Path> files = Files.list(dir)) {
			Iterator<Path> it = files.iterator();
			while (it.hasNext()) {
				Path path = it.next();
				String name = path.getFileName().toString();
				try {
					// Each file is checked and deleted on its own, and its IOException is ignored,
					// so one locked file does not stop the rest of the sweep.
					if (Files.isRegularFile(path) && unused.test(name) && Files.getLastModifiedTime(path).toMillis() < before) {
						Files.delete(path);
					}
				} catch (IOException ignored) {
				}
			}
		} catch (IOException ignored) {
		}
	}

	private static String hash(byte[] bytes) {
		try {
			// Every Java platform must provide SHA-256, so the catch below is not expected to run.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
