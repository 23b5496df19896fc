package dev.bellevo.features.skins3d;

/**
 * Idle skin motion: a breathing arm rest pose, a blended stride, a raised-arm sway pose and two
 * habits (a body twist and a one-armed gesture).
 */
public final class IdleMotion implements SkinMotion {
	private static final PoseMath.PoseFrame calmPose =
			new PoseMath.PoseFrame(0.42F, 0.5F, 0.05F, 0.3F, 0.1F, 0.22F, 0.24F, 0.16F, 0.5F, 0.2F, -0.03F, 0.07F, 0.35F, 1.0F, 0.05F, 0.4F, 0.025F);

	private static final PoseMath.PoseFrame sprintPose =
			new PoseMath.PoseFrame(0.8F, 1.1F, 0.15F, 0.35F, 0.25F, 0.85F, 0.1F, 0.12F, 1.35F, 0.15F, 0.2F, 0.14F, 1.0F, 1.4F, 0.04F, 0.3F, 0.04F);

	private static final PoseMath.PoseFrame walkPose =
			new PoseMath.PoseFrame(0.55F, 1.25F, 0.35F, 0.2F, 0.45F, 0.1F, 0.8F, 0.06F, 1.05F, 0.1F, 0.42F, 0.04F, 0.6F, 0.8F, 0.03F, 0.2F, 0.02F);

	private final PartTransform strideBuffer = new PartTransform();

	private final PartTransform liftBuffer = new PartTransform();

	@Override
	public float cadence(float speed) {
		return PoseMath.mix(1.15F, 1.05F, speed);
	}

	@Override
	public int habits() {
		return 2;
	}

	@Override
	public float habitSeconds(int habit) {
		return habit == 2 ? 2.6F : 3.4F;
	}

	@Override
	public void move(PartTransform pose, PartTransform base, AnimationState state) {
		float speed = state.blend;
		applyArmPose(pose, state, speed);

		// The stride is built from the rest pose and only blended in while it has weight.
		if (state.strideWeight > 0.0F) {
			strideBuffer.set(base);
			PoseMath.stride(strideBuffer, state, PoseMath.PoseFrame.mix(calmPose, walkPose, speed), sprintPose);
			pose.lerp(strideBuffer, state.strideWeight);
		}

		if (state.swayWeight > 0.0F) {
			liftBuffer.set(pose);
			applyLegStride(liftBuffer, state);
			pose.lerp(liftBuffer, state.swayWeight);
		}

		applyTorsoLean(pose, state);

		PoseMath.busyArms(pose, base, state);
	}

	private static void applyArmPose(PartTransform pose, AnimationState state, float speed) {
		float breath = PoseMath.breath(state, 3.4F);

		if (state.leftEnabled) {
			pose.rightArmPitch = PoseMath.mix(-0.12F, -0.75F, speed);
			pose.rightArmYaw = 0.0F;
			pose.rightArmRoll = PoseMath.mix(0.13F + 0.025F * breath, 0.05F, speed);
			pose.rightArmX = PoseMath.mix(0.25F, 1.05F, speed);
		}
		if (state.rightEnabled) {
			pose.leftArmPitch = PoseMath.mix(-0.12F, -0.75F, speed);
			pose.leftArmYaw = 0.0F;
			pose.leftArmRoll = -PoseMath.mix(0.13F + 0.025F * breath, 0.05F, speed);
			pose.leftArmX = PoseMath.mix(0.25F, 1.05F, speed);
		}
		// Lean the body forward as the blend rises; the arms move along with it.
		pose.bodyX += 0.42F * speed;
		pose.bodyPitch -= 0.42F * speed;
		pose.rightArmY += 0.45F * speed;
		pose.leftArmY += 0.45F * speed;
		pose.bodyPitch += 0.02F * breath;

		if (state.stance == 1) {
			// Habit 1: twist the body back and forth.
			float phase = state.cycle;
			float press = PoseMath.hold(phase, 0.15F, 0.15F);
			float swing = (float) Math.sin(phase * Math.PI * 2.0) * press;
			pose.bodyYaw += 0.55F * swing;
			pose.bodyPitch -= 0.06F * Math.abs(swing);
			return;
		}

		if (state.stance == 2 && state.leftEnabled) {
			// Habit 2: raise the right arm forward and circle it three times.
			float phase = state.cycle;
			float gesture = PoseMath.hold(phase, 0.2F, 0.2F);
			float shake = (float) (phase * Math.PI * 2.0 * 3.0);

			pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -0.62F + 0.1F * (float) Math.sin(shake), gesture);
			pose.rightArmYaw = PoseMath.mix(pose.rightArmYaw, 0.35F, gesture);
			pose.rightArmRoll = PoseMath.mix(pose.rightArmRoll, -0.05F + 0.08F * (float) Math.cos(shake), gesture);
			pose.rightArmX = PoseMath.mix(pose.rightArmX, 1.05F, gesture);
			pose.bodyPitch += 0.12F * gesture;
		}
	}

	private static void applyLegStride(PartTransform pose, AnimationState state) {
		float grip = state.crouch;
		float drift = (float) Math.sin(state.clock * 16.0F) * 0.14F;

		if (state.leftEnabled) {
			pose.rightArmPitch = -2.2F - 0.35F * (1.0F - grip) + drift;
			pose.rightArmYaw = 0.0F;
			pose.rightArmRoll = 0.55F;
			pose.rightArmX = 0.35F;
		}

		if (state.rightEnabled) {
			pose.leftArmPitch = -2.2F - 0.35F * (1.0F - grip) - drift;
			pose.leftArmYaw = 0.0F;
			pose.leftArmRoll = -0.55F;
			pose.leftArmX = 0.35F;
		}

		// The side decides which leg bends and which arm reaches.
		pose.rightLegPitch = state.speed > 0.0F ? -0.45F * grip : 0.15F;
		pose.leftLegPitch = state.speed > 0.0F ? 0.15F : -0.45F * grip;
		pose.rightArmY = state.speed > 0.0F ? 0.8F * grip + 0.2F : 0.3F;
		pose.leftArmY = state.speed > 0.0F ? 0.3F : 0.8F * grip + 0.2F;
		pose.bodyX = -0.08F;
		pose.bodyPitch += 0.08F;
	}

	/**
	 * While lifted, pushes the arms out, bends the legs back and leans the body; the arm roll is
	 * only widened while it is still below its limit.
	 */
	private static void applyTorsoLean(PartTransform pose, AnimationState state) {
		float lean = state.lift;
		if (lean <= 0.0F) return;
		pose.rightArmY += 0.55F * lean;
		pose.leftArmY += 0.55F * lean;
		pose.rightLegPitch -= 0.25F * lean;
		pose.leftLegPitch -= 0.25F * lean;
		pose.bodyX += 0.12F * lean;
		pose.bodyPitch -= 0.10F * lean;
		if (pose.rightArmRoll < 0.5F) {
			pose.rightArmRoll += 0.25F * lean;
		}
		if (pose.leftArmRoll > -0.5F) {
			pose.leftArmRoll -= 0.25F * lean;
		}
	}

	@Override
	public void finish(PoseBuffer buffer, AnimationState state) {
		// Breathing swell while idle, plus a weight-shift sway while on the ground.
		float breathe = PoseMath.breath(state, 3.4F) * state.idle();
		float settle = (float) Math.sin(state.phase * 2.0F - 0.6F) * state.ground() * PoseMath.mix(0.012F, 0.030F, state.reach);
		buffer.scaleX[1] *= 1.0F + 0.012F * breathe + settle;
		buffer.scaleZ[1] *= 1.0F + 0.020F * breathe + settle;
	}
}
