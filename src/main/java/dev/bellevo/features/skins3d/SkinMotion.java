package dev.bellevo.features.skins3d;

/**
 * One skin's own body motion, driven by {@link AnimationState}.
 */
public interface SkinMotion {

	/**
	 * The cycle speed for the blend {@code u}.
	 */
	float cadence(float u);

	/** Number of idle habits (0 = the skin has no habit). */
	default int habits() {
		return 0;
	}

	/** A habit's cycle length in seconds. */
	default float habitSeconds(int index) {
		return 3.0f;
	}

	/**
	 * Build this frame's pose into {@code t}.
	 *
	 * @param rest the rest pose the motion starts from
	 */
	void move(PartTransform t, PartTransform rest, AnimationState state);

	/** Optional pass that scales the finished pose buffer. */
	default void finish(PoseBuffer buffer, AnimationState state) {
	}

}
