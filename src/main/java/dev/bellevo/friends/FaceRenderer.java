/*
 * Picks a skin texture for a friend, or for a connected player's profile, and draws the face and
 * hat squares from it. For a friend, the live player-list entry found through Friends.presence
 * wins. Otherwise the friend's Minecraft uuid is turned into a profile object, cached in PROFILES,
 * and handed to the client's skin lookup. Both draw methods return false instead of drawing while
 * no texture view is available.
 */
package dev.bellevo.friends;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.GuiPainter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_9296;

import org.jspecify.annotations.Nullable;

/**
 * Head textures for the friends list: an online account uses its player-info
 * skin directly, while otherwise the vanilla skin manager is asked for the
 * profile of the friend's Minecraft account. A contact without a Minecraft
 * account has no face.
 *
 * <p>{@link #draw} reports whether it could, so the caller can keep its fallback
 * until the face resolves on a later frame.</p>
 */
public final class FaceRenderer {
	/** Profiles cached by account id; cleared once past 256 entries. */
	private static final Map<String, class_9296> PROFILES = new HashMap<>();

	private FaceRenderer() {
	}

	/** The live account's skin when it is online, the cached profile otherwise. */
	public static boolean draw(GuiPainter painter, Friend friend, float x, float y, float size, float radius, int tint) {
		@Nullable GpuTextureView view = view(friend);
		if (view == null) return false;
		face(painter, view, x, y, size, radius, tint);
		return true;
	}

	/** The face of a profile that is in the current connection's player list. */
	public static boolean draw(GuiPainter painter, GameProfile profile, float x, float y, float size, float radius, int tint) {
		class_634 connection = class_310.method_1551().method_1562();
		class_640 info = connection == null ? null : connection.method_2871(profile.id());
		// No connection, or no player-list entry for the profile id, means false.
		@Nullable GpuTextureView view = info == null ? null : texture(info.method_52810().comp_1626().comp_3627());
		if (view == null) return false;
		face(painter, view, x, y, size, radius, tint);
		return true;
	}

	/** Draws the face and then the hat layer of a 64x64 skin. */
	private static void face(GuiPainter painter, GpuTextureView view, float x, float y, float size, float radius, int tint) {
		// NEAREST sampling keeps the 8x8 skin pixels sharp when scaled up.
		class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
		// UVs are fractions of a 64x64 skin. The face is the square from 8/64 (0.125) to 16/64
		// (0.25) on both axes. The hat overlay at 40/64 to 48/64 horizontally is drawn second so
		// it sits on top.
		painter.image(view, sampler, false, x, y, size, size, 8f / 64f, 8f / 64f, 16f / 64f, 16f / 64f, radius, tint);
		painter.image(view, sampler, false, x, y, size, size, 40f / 64f, 8f / 64f, 48f / 64f, 16f / 64f, radius, tint);
	}

	/** Whether {@link #draw} would find something to show. */
	public static boolean ready(Friend friend) {
		// Being in the player list counts as ready even before its texture loads. Otherwise
		// readiness is whether the future returned for the cached profile is done.
		if (Friends.presence(friend).info() != null) {
			return true;
		}
		@Nullable class_9296 profile = profile(friend);
		return profile != null && class_310.method_1551().method_73362().method_74320(profile).isDone();
	}

	private static @Nullable GpuTextureView view(Friend friend) {
		var presence = Friends.presence(friend);
		class_640 info = presence.info();
		if (info != null) {
			@Nullable GpuTextureView face = texture(info.method_52810().comp_1626().comp_3627());
			// An online entry without a usable texture falls through to the profile path rather
			// than returning null.
			if (face != null) return face;
		}
		@Nullable class_9296 profile = profile(friend);
		if (profile == null) return null;
		return class_310.method_1551().method_73362().method_73495(profile).method_74051();
	}

	/** The cached profile of the friend's Minecraft account, or null without one. */
	private static @Nullable class_9296 profile(Friend friend) {
		@Nullable UUID id = friend.minecraftId();
		if (id == null) return null;
		String key = id.toString();
		@Nullable class_9296 profile = PROFILES.get(key);
		if (profile == null) {
			// The whole cache is dropped when it exceeds 256 entries, so at most 257 profiles are
			// held, and a dropped entry is rebuilt on its next use.
			if (PROFILES.size() > 256) PROFILES.clear();
			profile = class_9296.method_73312(id);
			PROFILES.put(key, profile);
		}
		return profile;
	}

	private static @Nullable GpuTextureView texture(@Nullable class_2960 id) {
		if (id == null) return null;
		try {
			return class_310.method_1551().method_1531().method_4619(id).method_71659();
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
