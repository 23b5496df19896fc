package dev.bellevo.features.skins3d;

/** Crouching skin motion: a low stride, a squatting rest pose, a raised-arm sway pose and three habits. */
public final class CrouchSkinMotion implements SkinMotion {
	/** Keyframe used for both ends of the stride. */
	private static final PoseMath.PoseFrame crouchPose =
			new PoseMath.PoseFrame(0.5F, 0.0F, 0.0F, 0.0F, 0.15F, 0.22F, 0.55F, 0.12F, 0.0F, 0.0F, 0.1F, 0.06F, 0.6F, 1.2F, 0.09F, 0.25F, 0.04F);

	private final PartTransform strideBuffer = new PartTransform();

	private final PartTransform restBuffer = new PartTransform();

	private final PartTransform liftBuffer = new PartTransform();

	@Override
	public float cadence(float crouchAmount) {
		return PoseMath.mix(1.7f, 1.25f, crouchAmount);
	}

	@Override
	public int habits() {
		return 3;
	}

	@Override
	public float habitSeconds(int habit) {
		return habit == 3 ? 1.4f : habit == 2 ? 3.0f : 2.6f;
	}

	@Override
	public void move(final PartTransform t, final PartTransform rest, final AnimationState cycle) {
		applyArmReach(t, cycle);
		if (cycle.strideWeight > 0f) {
			strideBuffer.set(rest);
			PoseMath.stride(strideBuffer, cycle, CrouchSkinMotion.crouchPose, CrouchSkinMotion.crouchPose);
			applyArmSwing(strideBuffer, cycle);
			if (cycle.reach > 0f) {
				// Blend toward the squatting rest pose as the reach rises.
				restBuffer.set(rest);
				applyRestPose(restBuffer, cycle);
				strideBuffer.lerp(restBuffer, cycle.reach * (1f - cycle.blend));
			}
			t.lerp(strideBuffer, cycle.strideWeight);
		}

		if (cycle.swayWeight > 0f) {
			liftBuffer.set(t);
			applyCrouchPose(liftBuffer, cycle);
			t.lerp(liftBuffer, cycle.swayWeight);
		}

		// While lifted, spread the legs and lean the body forward.
		float linger = cycle.lift;
		if (linger > 0f) {
			t.rightLegRoll += 0.30f * linger;
			t.leftLegRoll -= 0.30f * linger;
			t.bodyX += 0.20f * linger;
			t.bodyPitch -= 0.20f * linger;
		}

		PoseMath.busyArms(t, rest, cycle);
	}

	/**
	 * Breathing arm rest pose plus the crouch, followed by the gesture of the active habit.
	 */
	private static void applyArmReach(PartTransform t, AnimationState cycle) {
		float b = PoseMath.breath(cycle, 2.2f);

		if (cycle.leftEnabled) {
			t.rightArmPitch = -0.45f - 0.04f * b;
			t.rightArmYaw = 0f;
			t.rightArmRoll = 0.05f;
			t.rightArmX = 0f;
		}

		if (cycle.rightEnabled) {
			t.leftArmPitch = -0.45f - 0.04f * b;
			t.leftArmYaw = 0f;
			t.leftArmRoll = -0.05f;
			t.leftArmX = 0f;
		}

		t.bodyPitch += 0.03f * b;
		applyArmSwing(t, cycle);
		if (cycle.stance == 1) {
			// Habit 1: roll the body to one side.
			final float w = PoseMath.hold(cycle.cycle, 0.25f, 0.25f);
			t.bodyRoll += 0.38f * w;
			t.bodyPitch -= 0.06f * w;
			return;
		}
		if (cycle.stance == 2) {
			// Habit 2: twist the body back and forth.
			final float ph = cycle.cycle;
			t.bodyYaw += 0.65f * (float) Math.sin(ph * Math.PI * 2.0) * PoseMath.hold(ph, 0.12f, 0.12f);
			return;
		}
		if (cycle.stance == 3) {
			// Habit 3: raise both arms forward and swell the scale.
			final float ph = cycle.cycle;
			final float w = PoseMath.hold(ph, 0.18f, 0.30f);
			if (cycle.leftEnabled) {
				t.rightArmPitch = PoseMath.mix(t.rightArmPitch, -2.6f, w);
				t.rightArmRoll = PoseMath.mix(t.rightArmRoll, 0.45f, w);
			}
			if (cycle.rightEnabled) {
				t.leftArmPitch = PoseMath.mix(t.leftArmPitch, -2.6f, w);
				t.leftArmRoll = PoseMath.mix(t.leftArmRoll, -0.45f, w);
			}
			t.scale += 2.2f * (float) Math.sin(Math.PI * PoseMath.clamp01((ph - 0.12f) / 0.38f));
			t.bodyPitch -= 0.20f * w;
		}
	}

	/**
	 * Deepens the crouch with the blend: the body leans further, the arms are pulled toward a low
	 * reach and the legs spread. Does nothing while the blend is not above zero.
	 */
	private static void applyArmSwing(PartTransform t, AnimationState cycle) {
		float blend = cycle.blend;
		if (blend <= 0f) return;
		t.bodyX += 0.50f * blend;
		t.bodyPitch -= 0.45f * blend;
		if (cycle.leftEnabled) {
			t.rightArmPitch = PoseMath.mix(t.rightArmPitch, -0.55F, blend);
		}

		if (cycle.rightEnabled) {
			t.leftArmPitch = PoseMath.mix(t.leftArmPitch, -0.55F, blend);
		}

		t.rightLegRoll += 0.45F * blend;
		t.leftLegRoll -= 0.45F * blend;
	}

	/**
	 * A deep squat that bobs with the walk phase, swinging the arms and legs and pulsing the scale.
	 */
	private static void applyRestPose(PartTransform t, AnimationState cycle) {
		float dropPhase = cycle.phase + 1.2f;
		float low = 1.0f + 0.14f * (float) Math.sin(dropPhase);
		t.bodyX = low;
		t.bodyZ = 0f;
		t.bodyPitch = t.bodyPitch - low * 0.85f - 0.12f;
		t.bodyYaw *= 0.5f;
		if (cycle.leftEnabled) {
			t.rightArmPitch = -low + 0.85f * (float) Math.sin(cycle.phase);
			t.rightArmYaw = 0f;
			t.rightArmRoll = 0.12f;
			t.rightArmX = 0f;
		}

		if (cycle.rightEnabled) {
			t.leftArmPitch = -low + 0.85f * (float) Math.sin(cycle.phase - 0.35f);
			t.leftArmYaw = 0f;
			t.leftArmRoll = -0.12f;
			t.leftArmX = 0f;
		}

		t.rightLegPitch = -0.10f + 0.9f * (float) Math.sin(cycle.phase + 2.6f);
		t.leftLegPitch = -0.10f + 0.9f * (float) Math.sin(cycle.phase + 2.25f);
		t.rightLegRoll = 0.05f;
		t.leftLegRoll = -0.05f;
		t.rightArmY = 0f;
		t.leftArmY = 0f;
		t.scale = 1.6f * Math.max(0f, (float) Math.sin(cycle.phase + 0.4f));
		t.headPitch = 0f;
		t.headYaw = 0f;
	}

	/** Raises both arms overhead and bends the legs; the reach flattens the pose. */
	private static void applyCrouchPose(PartTransform t, AnimationState cycle) {
		float reach = cycle.reach * (1f - cycle.blend);
		float fold = cycle.crouch;
		float pitch = PoseMath.mix(-2.4f, -2.0f, reach);
		float flap = PoseMath.mix(0.45f, 0.12f, reach);
		if (cycle.leftEnabled) {
			t.rightArmPitch = pitch;
			t.rightArmYaw = 0f;
			t.rightArmRoll = flap;
		}

		if (cycle.rightEnabled) {
			t.leftArmPitch = pitch;
			t.leftArmYaw = 0f;
			t.leftArmRoll = -flap;
		}

		float squash = PoseMath.mix(-0.70f * fold, 1.0f, reach);
		t.rightLegPitch = squash;
		t.leftLegPitch = squash;
		t.bodyX = PoseMath.mix(0.05f, 0.85f, reach);
		t.bodyPitch -= t.bodyX * 0.85f;
		t.scale = 0f;
	}

}
