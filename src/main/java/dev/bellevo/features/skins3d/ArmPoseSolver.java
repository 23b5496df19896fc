/*
 * Poses a character for a two-variant timed animation, keyed by state.variant (1 or 2) and
 * state.airTime. pose() nudges body and arm angles and offsets in a PartTransform. figure() works
 * on a PoseBuffer: it caches part 0's world matrix and rotation, records part 2's palm, moves hand
 * parts 2 and 3 toward scripted targets through IkSolver, and may write an object transform into a
 * PoseResult relative to part 0. Every helper reads and writes the shared static scratch objects
 * below, so calls must not overlap, and updateRootMatrix must run before any helper that reads
 * ROOT_MATRIX or BASE_ROTATION.
 */
package dev.bellevo.features.skins3d;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArmPoseSolver {
	/**
	 * Variant values; the methods compare state.variant against the literals 1 and 2, which match
	 * MODE_ONE and MODE_TWO.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	/**
	 * Phase boundaries on the state.airTime scale; the methods use matching literals instead of
	 * these names.
	 */
	public static final float RAISE_END = 0.30F;
	public static final float HOLD_END = 0.95F;
	public static final float PUSH_END = 1.85F;
	public static final float ARM_LENGTH_SLIM = 2.30F;
	public static final float CAST_END = 0.30F;
	public static final float SPRING_START = 0.60F;
	public static final float LOWER_START = 0.95F;
	public static final float LIFT_END = 1.35F;
	public static final float ARM_LENGTH_WIDE = 1.95F;
	private static final float SWEEP_START = 0.42F;
	private static final float PALM_REACH = 9.4F;
	private static final Vector3f BODY_OFFSET = new Vector3f(-0.6F, -7.7F, 1.2F);
	private static final float UNIT_SCALE = 1.0F;
	private static final Vector3f LEFT_SHOULDER = new Vector3f(-3.0F, -1.8F, -0.2F);
	private static final Vector3f RIGHT_SHOULDER = new Vector3f(3.0F, -1.8F, -0.2F);
	private static final Vector3f LEFT_HAND_REST = new Vector3f(-2.6F, -1.6F, -1.0F);
	private static final Vector3f RIGHT_HAND_REST = new Vector3f(2.6F, -1.6F, -1.0F);
	private static final Vector3f LEFT_PALM = new Vector3f(-1.0F, 0.35F, 0.3F);
	private static final Vector3f RIGHT_PALM = new Vector3f(1.0F, 0.35F, 0.3F);
	private static final Vector3f CHEST_TARGET = new Vector3f(-2.4F, -2.6F, -8.6F);
	private static final Vector3f HEAD_TARGET = new Vector3f(0.0F, -0.5F, -3.9F);
	/**
	 * A half turn about Y followed by a quarter turn about X, the base orientation that
	 * applyRecoil wobbles around.
	 */
	private static final Quaternionf FLIP_ROTATION = new Quaternionf().rotationY((float) Math.PI).rotateX(-1.5707964F);
	private static final float RECOVER_TIME = 0.12F;
	private static final float SMOOTH_WINDOW = 0.18F;
	private static final Vector3f RAISED_TARGET = new Vector3f(-2.8F, 3.8F, -6.6F);
	/**
	 * Scratch storage reused and overwritten by every call, so no result may be held across calls.
	 */
	private static final Matrix4f ROOT_MATRIX = new Matrix4f();
	private static final Matrix4f WORK_MATRIX = new Matrix4f();
	private static final Vector3f HAND_POS = new Vector3f();
	private static final Vector3f PALM_POS = new Vector3f();
	private static final Vector3f SCRATCH_POS = new Vector3f();
	private static final Vector3f SCRATCH_POS_B = new Vector3f();
	private static final Vector3f SCALE_OUT = new Vector3f();
	private static final Vector3f ANGLE_OUT = new Vector3f();
	private static final Quaternionf BASE_ROTATION = new Quaternionf();
	private static final Quaternionf WORK_ROTATION = new Quaternionf();
	private static final Quaternionf TMP_ROTATION = new Quaternionf();
	private static final Quaternionf SCRATCH_ROTATION = new Quaternionf();

	private ArmPoseSolver() {
	}

	/**
	 * Variant 1 is true from 0.30 onward and variant 2 only before 1.35; for example, at elapsed
	 * 0.5 both are true, and any other variant is always false.
	 */
	public static boolean bare(int variant, float elapsed) {
		return variant == 1 ? elapsed >= 0.30F : variant == 2 && elapsed < 1.35F;
	}

	/**
	 * Gives 2.30 for variant 1, 1.95 for variant 2 and 0 otherwise.
	 */
	public static float length(int variant) {
		return variant == 1 ? 2.30F : variant == 2 ? 1.95F : 0.0F;
	}

	/**
	 * Adds offsets to the existing pose values or blends them toward targets, and changes nothing
	 * for variants other than 1 and 2.
	 */
	public static void pose(PartTransform pose, AnimationState state) {
		float elapsed = state.airTime;
		if (state.variant == 1) {
			// An eased lift over 0–0.30 plus a smaller lift over 0.42–0.95 (0.42 + 0.53), then a
			// spring that starts at 0.90 and pulls the pitch toward a slight dip.
			float raise = 0.50F * PoseMath.easeInOut(elapsed / 0.30F) + 0.14F * PoseMath.smooth((elapsed - 0.42F) / 0.53F);
			float heavy = PoseMath.spring((elapsed - 0.95F + 0.05F) / 0.45F);
			pose.bodyPitch = PoseMath.mix(pose.bodyPitch + raise, pose.bodyPitch - 0.04F, heavy);
			pose.bodyYaw -= 0.12F * PoseMath.hold(elapsed / 0.95F, 0.30F, 0.20F);
			// The shake window opens at 1.07 and lasts 0.55; it runs 2.5 sine cycles and shrinks
			// linearly to zero, and the guard skips it outside the open window.
			float shake = PoseMath.clamp01((elapsed - 0.95F - 0.12F) / 0.55F);
			if (shake > 0.0F && shake < 1.0F) {
				pose.bodyYaw += 0.34F * (float) Math.sin(shake * Math.PI * 2.0 * 2.5) * (1.0F - shake);
				pose.bodyRoll += 0.08F * (float) Math.sin(shake * Math.PI * 2.0 * 2.5 + 0.8F) * (1.0F - shake);
			}

			pose.bodyX += 0.12F * PoseMath.hold(elapsed / 0.95F, 0.35F, 0.15F);
			pose.bodyZ -= 0.10F * PoseMath.hold(elapsed / 0.95F, 0.40F, 0.20F);
			pose.bodyZ += 0.16F * PoseMath.hold((elapsed - 1.62F) / 0.50F, 0.40F, 0.60F);
			// leftEnabled drives the rightArm fields and rightEnabled drives the leftArm fields.
			if (state.leftEnabled) {
				float push = PoseMath.hold(elapsed / 1.15F, 0.30F, 0.30F);
				pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -2.6F, push);
				pose.rightArmRoll = PoseMath.mix(pose.rightArmRoll, -0.2F, push);
				pose.rightArmX = PoseMath.mix(pose.rightArmX, 0.6F, push);
			}

			if (state.rightEnabled) {
				float push = PoseMath.hold(elapsed / 1.25F, 0.35F, 0.30F);
				pose.leftArmRoll = PoseMath.mix(pose.leftArmRoll, -0.32F, push);
				pose.leftArmPitch = PoseMath.mix(pose.leftArmPitch, -0.30F, push);
				pose.leftArmX = PoseMath.mix(pose.leftArmX, 0.55F, push);
			}
		} else if (state.variant == 2) {
			float attack = PoseMath.hold(elapsed / 0.70000005F, 0.35F, 0.25F);
			// The body yaw and pitch blend toward state.turn and state.yaw, capped at 80% and 70%
			// of the attack weight.
			pose.bodyYaw = PoseMath.mix(pose.bodyYaw, state.turn, attack * 0.80F);
			pose.bodyPitch = PoseMath.mix(pose.bodyPitch, state.yaw, attack * 0.70F);
			pose.bodyZ += 0.35F * state.turn * attack;
			pose.bodyPitch += 0.28F * PoseMath.hold((elapsed - 0.95F + 0.10F) / 0.50000006F, 0.50F, 0.30F);
			pose.bodyPitch += 0.12F * PoseMath.hold((elapsed - 1.35F) / 0.45F, 0.30F, 0.60F);
			// Spans 0.60 to 1.95 and drives both arms' throw offsets.
			float throwHold = PoseMath.hold((elapsed - 0.60F) / 1.35F, 0.20F, 0.30F);
			if (state.leftEnabled) {
				pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -1.5F, PoseMath.hold(elapsed / 1.95F, 0.12F, 0.20F));
				pose.rightArmX = PoseMath.mix(pose.rightArmX, 0.80F, throwHold);
			}

			if (state.rightEnabled) {
				pose.leftArmPitch = PoseMath.mix(pose.leftArmPitch, -2.4F, throwHold);
				pose.leftArmRoll = PoseMath.mix(pose.leftArmRoll, 0.20F, throwHold);
				pose.leftArmX = PoseMath.mix(pose.leftArmX, 1.20F, throwHold);
			}
		}
	}

	/**
	 * Resets both flags but leaves the transform fields as they were, so callers must check
	 * hasTransform. palmOut receives part 2's palm after this frame's edits.
	 */
	public static void figure(PoseBuffer buffer, AnimationState state, PoseResult result, Vector3f palmOut) {
		result.hasTransform = false;
		result.recoilApplied = false;
		float elapsed = state.airTime;
		updateRootMatrix(buffer);
		// Captures part 2's palm before any edits; variant 1's grab starts its arc from here.
		IkSolver.palm(buffer, 2, 9.4F, PALM_POS);
		if (state.variant == 1) {
			applyPhaseOne(buffer, state, elapsed, result);
		} else if (state.variant == 2) {
			applyPhaseTwo(buffer, state, elapsed, result);
		}

		IkSolver.palm(buffer, 2, 9.4F, palmOut);
	}

	private static void applyPhaseOne(
		PoseBuffer buffer, AnimationState state, float elapsed, PoseResult result
	) {
		int side = 2;
		// BODY_OFFSET is lowered one unit by the grip flag and taken to world space.
		Vector3f anchor = offsetPoint(BODY_OFFSET, 0.0F, 0.0F, SCRATCH_POS);
		float spring = PoseMath.hold(elapsed / 0.95F, 0.30F, 0.20F);
		// Part 2 sinks by up to 1.3 while the hold window is active.
		buffer.posY[side] -= 1.3F * spring;
		if (elapsed < 0.30F) {
			float grab = PoseMath.easeInOut(elapsed / 0.30F);
			// The hand moves from the captured palm to the anchor on an arc whose sine terms peak
			// at grab 0.5, dipping y by 2.4 and z by 0.8.
			HAND_POS.set(PALM_POS).lerp(anchor, grab).add(0.30F, -2.4F * (float) Math.sin(Math.PI * grab), -0.8F * (float) Math.sin(Math.PI * grab));
			// The IK weight ramps in over the first 0.18 and is zero when leftEnabled is false.
			reachPalm(buffer, side, HAND_POS, PoseMath.smooth(elapsed / 0.18F) * (state.leftEnabled ? 1.0F : 0.0F));
		} else if (elapsed < 0.42F) {
			// The divisor 0.12 maps 0.30–0.42 onto 0–1.
			float lift = (elapsed - 0.30F) / 0.119999975F;
			HAND_POS.set(anchor).add(0.0F, -0.25F * PoseMath.smooth(lift), -0.1F * PoseMath.smooth(lift));
			reachPalm(buffer, side, HAND_POS, state.leftEnabled ? 1.0F : 0.0F);
			// Anchors the object at BODY_OFFSET in the hand, with the root's rotation, and
			// stretches it up to 1.05 tall.
			writeTransform(result, BODY_OFFSET, HAND_POS, BASE_ROTATION, UNIT_SCALE, UNIT_SCALE + 0.05F * PoseMath.smooth(lift), UNIT_SCALE);
		} else if (elapsed < 0.95F) {
			float sweep = (elapsed - 0.42F) / 0.53F;
			float toChest = PoseMath.easeInOut(sweep);
			HAND_POS.set(anchor).add(0.0F, -0.25F, 0.0F).lerp(CHEST_TARGET, toChest).add(0.0F, -2.4F * (float) Math.sin(Math.PI * sweep), 0.0F);
			reachPalm(buffer, side, HAND_POS, state.leftEnabled ? 1.0F : 0.0F);
			float smack = (float) Math.sin(Math.PI * sweep);
			WORK_ROTATION.set(BASE_ROTATION).rotateX(-1.85F * PoseMath.easeIn(Math.min(UNIT_SCALE, sweep * 1.1F)) - 0.25F * toChest);
			// HAND_POS is overwritten with the palm the IK actually reached, so the object follows
			// the real hand rather than the target.
			IkSolver.palm(buffer, side, 9.4F, HAND_POS);
			// At sweep 0.5, smack is 1, which gives scales 0.93, 1.325 and 0.95.
			writeTransform(result, BODY_OFFSET, HAND_POS, WORK_ROTATION, UNIT_SCALE - 0.07F * smack, 1.05F + 0.30F * smack - 0.05F * sweep, UNIT_SCALE - 0.05F * smack);
		} else {
			float toChest = PoseMath.easeInOut((elapsed - 0.95F) / 0.30F);
			Vector3f chest = SCRATCH_POS_B.set(-3.4F, 4.20F, -6.20F);
			if (elapsed < 1.62F) {
				HAND_POS.set(CHEST_TARGET).lerp(chest, toChest).add(0.0F, 0.35F * (float) Math.sin(elapsed * 9.0F) * toChest, 0.0F);
			} else if (elapsed < 1.85F) {
				// hover maps 1.62–1.85 onto 0–1; the first blend finishes at hover 0.45 and the
				// second runs from 0.45 to 0.90.
				float hover = (elapsed - 1.62F) / 0.23000002F;
				HAND_POS.set(chest).lerp(SCRATCH_POS.set(-4.8F, 9.20F, -0.60F), PoseMath.easeInOut(hover / 0.45F));
				HAND_POS.lerp(SCRATCH_POS.set(-3.0F, 6.4F, -9.0F), PoseMath.easeOut((hover - 0.45F) / 0.45F));
			} else {
				float snap = (elapsed - 1.85F) / 0.44999993F;
				// Multiplying snap by 1.6 lets the last move finish early in its 0.45 window.
				HAND_POS.set(-3.0F, 6.4F, -9.0F).lerp(SCRATCH_POS.set(-3.6F, 9.6F, -5.0F), PoseMath.easeOut(snap * 1.6F));
			}

			// Full weight until 1.85, then it fades out over 1.95–2.30.
			float fade = elapsed < 1.85F ? 1.0F : 1.0F - PoseMath.smooth((elapsed - 1.85F - 0.10F) / 0.34999993F);
			reachPalm(buffer, side, HAND_POS, fade * (state.leftEnabled ? 1.0F : 0.0F));
			// After 1.85 no transform is written, so hasTransform stays false.
			if (elapsed < 1.85F) {
				IkSolver.palm(buffer, side, 9.4F, HAND_POS);
				// short squash right after the chest hit, then the recoil wobble takes over
				if (elapsed < 1.0699999F) {
					float eased = PoseMath.easeIn((elapsed - 0.95F) / 0.12F);
					WORK_ROTATION.set(BASE_ROTATION).rotateX(-2.10F - 0.50F * eased);
					writeTransform(result, BODY_OFFSET, HAND_POS, WORK_ROTATION, PoseMath.mix(0.93F, 0.55F, eased), PoseMath.mix(UNIT_SCALE, 0.45F, eased), PoseMath.mix(0.95F, 0.55F, eased));
				} else {
					// The recoil clock starts at 0 at 1.07, the point where the squash ends.
					applyRecoil(result, HAND_POS, elapsed - 0.95F - 0.12F);
				}
			}
		}
	}

	private static void applyPhaseTwo(
		PoseBuffer buffer, AnimationState state, float elapsed, PoseResult result
	) {
		int side = 2;
		int other = 3;
		// leftEnabled gates the moves of part 2 and rightEnabled gates those of part 3.
		boolean helperPending = state.leftEnabled;
		boolean helperHand = state.rightEnabled;
		if (elapsed < 0.60F) {
			float cast = PoseMath.smooth(elapsed / 0.22F);
			SCRATCH_POS.set(state.axis[0], state.axis[1], state.axis[2]);
			// SCRATCH_POS.mul scales the axis in place, and the target lies 9.7 units along
			// state.axis from part 2.
			Vector3f palm = SCRATCH_POS_B.set(buffer.posX[side], buffer.posY[side], buffer.posZ[side]).add(SCRATCH_POS.mul(9.7F));
			// Drops toward RAISED_TARGET over 0.34–0.60.
			float drop = PoseMath.easeIn((elapsed - 0.30F - 0.04F) / 0.26000002F);
			float geyser = PoseMath.hold((elapsed - 0.30F + 0.03F) / 0.10F, 0.30F, 0.70F);
			HAND_POS.set(palm).add(0.0F, -0.9F * geyser, 0.0F).lerp(RAISED_TARGET, drop);
			reachPalm(buffer, side, HAND_POS, cast * (helperPending ? 1.0F : 0.0F));
		} else {
			// settle runs over 0.68–0.95 and lower over 0.95–1.35.
			float settle = PoseMath.easeInOut((elapsed - 0.60F - 0.08F) / 0.26999998F);
			float lower = PoseMath.easeInOut((elapsed - 0.95F) / 0.40000004F);
			// The offset shrinks from 7.2 to 0 as lower goes from 0 to 1.
			float off = 7.2F * (UNIT_SCALE - lower);
			float taper = PoseMath.mix(1.14F, UNIT_SCALE, lower);
			float widen = PoseMath.mix(1.05F, UNIT_SCALE, lower);
			if (elapsed < 1.35F) {
				// The target is LEFT_SHOULDER, scaled about the body, lowered by 1 + off and
				// pushed back by 0.8 × (1 − lower).
				HAND_POS.set(RAISED_TARGET).lerp(blendTarget(LEFT_SHOULDER, off, 0.80F * (UNIT_SCALE - lower), widen, taper, SCALE_OUT), settle);
				reachPalm(buffer, side, HAND_POS, helperPending ? 1.0F : 0.0F);
				IkSolver.palm(buffer, side, 9.4F, HAND_POS);
				if (elapsed < 0.78000003F) {
					// Here dt runs from 0.30 to 0.48, so the wobble starts partway through its
					// decay.
					applyRecoil(result, HAND_POS, elapsed - 0.60F + 0.30F);
				} else {
					float smash = 0.25F * (float) Math.sin((elapsed - 0.60F) * 10.0F) * (UNIT_SCALE - settle);
					WORK_ROTATION.identity().rotateX(0.35F + smash).rotateZ(0.25F);
					// Blends toward the root rotation, reaching it when settle is 1.
					WORK_ROTATION.slerp(BASE_ROTATION, settle);
					float arm = PoseMath.mix(0.60F, widen, settle);
					float chest = PoseMath.mix(0.55F, taper, settle);
					writeTransform(result, LEFT_SHOULDER, HAND_POS, WORK_ROTATION, arm, chest, arm);
					if (helperHand) {
						float helper = PoseMath.smooth((elapsed - 0.60F - 0.12F) / 0.22999996F);
						// The offset between the shoulders is scaled, then rotated in place by
						// transform() and added to the hand, which puts part 3 on the object's
						// other shoulder.
						SCRATCH_POS_B.set(RIGHT_SHOULDER).sub(LEFT_SHOULDER).mul(arm, chest, arm);
						reachPalm(buffer, other, WORK_ROTATION.transform(SCRATCH_POS_B).add(HAND_POS), helper);
					}
				}
			} else {
				float recoil = elapsed - 1.35F;
				// recoil maps 1.35–1.95 onto 0–1.
				recoil /= 0.60F;
				float reach = 0.90F * PoseMath.hold(recoil / 0.50F, 0.40F, 0.60F);
				float fade = UNIT_SCALE - PoseMath.smooth((recoil - 0.35F) / 0.65F);
				// With grip false there is no extra unit of drop, so passing -reach raises the
				// rest point by reach.
				computeAnchor(LEFT_HAND_REST, -reach, 0.0F, HAND_POS, false);
				reachPalm(buffer, side, HAND_POS, fade * (helperPending ? 1.0F : 0.0F));
				if (helperHand) {
					computeAnchor(RIGHT_HAND_REST, -reach, 0.0F, HAND_POS, false);
					reachPalm(buffer, other, HAND_POS, fade);
				}
			}
		}
	}

	/**
	 * Swings the head-anchored object with an amplitude of 0.45 × sin(9·dt) × e^(−3.2·dt); at dt 0
	 * the swing is 0, which leaves the pure flip. It always writes a transform and sets
	 * recoilApplied.
	 */
	private static void applyRecoil(PoseResult result, Vector3f palm, float dt) {
		// damped wobble around the flipped head orientation
		float snap = 0.45F * (float) Math.sin(dt * 9.0F) * (float) Math.exp(-dt * 3.2F);
		WORK_ROTATION.set(FLIP_ROTATION).premul(TMP_ROTATION.rotationX(snap).rotateZ(0.20F * snap));
		writeTransform(result, HEAD_TARGET, palm, WORK_ROTATION, 0.92F, UNIT_SCALE, 0.82F);
		result.recoilApplied = true;
	}

	/**
	 * Part 2 uses the LEFT_PALM offset and every other side uses RIGHT_PALM.
	 */
	private static void reachPalm(PoseBuffer buffer, int side, Vector3f desired, float mix) {
		IkSolver.reach(buffer, side, desired, 9.4F, side == 2 ? LEFT_PALM : RIGHT_PALM, mix);
	}

	/**
	 * ROOT_MATRIX is part 0's translate·rotate·scale matrix, and BASE_ROTATION is its rotation
	 * alone with the same ZYX angle order.
	 */
	private static void updateRootMatrix(PoseBuffer buffer) {
		int root = 0;
		ROOT_MATRIX.translation(buffer.posX[root], buffer.posY[root], buffer.posZ[root])
			.rotateZYX(buffer.angleZ[root], buffer.angleY[root], buffer.angleX[root])
			.scale(buffer.scaleX[root], buffer.scaleY[root], buffer.scaleZ[root]);
		BASE_ROTATION.rotationZYX(buffer.angleZ[root], buffer.angleY[root], buffer.angleX[root]);
	}

	private static Vector3f offsetPoint(Vector3f local, float lower, float rearOff, Vector3f destination) {
		return computeAnchor(local, lower, rearOff, destination, true);
	}

	// local body point, shifted down and back, then moved into world space by the root matrix
	private static Vector3f computeAnchor(Vector3f local, float lower, float rearOff, Vector3f destination, boolean grip) {
		destination.set(local.x, local.y - (grip ? UNIT_SCALE : 0.0F) - lower, local.z + rearOff);
		return ROOT_MATRIX.transformPosition(destination);
	}

	/**
	 * Scales the local point about BODY_OFFSET, with width applied to x and z and height to y; for
	 * example, LEFT_SHOULDER x becomes −0.6 + (−2.4 × 1.05) = −3.12. The point is then lowered by
	 * 1 + lower and shifted by near in z before it goes to world space.
	 */
	private static Vector3f blendTarget(Vector3f local, float lower, float near, float width, float height, Vector3f destination) {
		destination.set(
			BODY_OFFSET.x + (local.x - BODY_OFFSET.x) * width,
			BODY_OFFSET.y + (local.y - BODY_OFFSET.y) * height,
			BODY_OFFSET.z + (local.z - BODY_OFFSET.z) * width
		);
		destination.y -= UNIT_SCALE + lower;
		destination.z += near;
		return ROOT_MATRIX.transformPosition(destination);
	}

	// builds the world transform around the anchor and stores it relative to the root part
	private static void writeTransform(PoseResult result, Vector3f anchor, Vector3f position, Quaternionf rotation, float x, float y, float z) {
		// The final translate(-anchor) makes the anchor point land exactly at position once
		// rotation and scale are applied.
		WORK_MATRIX.translation(position).rotate(rotation).scale(x, y, z).translate(-anchor.x, -anchor.y, -anchor.z);
		// invert into a new matrix leaves ROOT_MATRIX intact and re-expresses the transform in
		// part 0's local space.
		WORK_MATRIX.mulLocal(ROOT_MATRIX.invert(new Matrix4f()));
		WORK_MATRIX.getTranslation(SCRATCH_POS);
		WORK_MATRIX.getScale(SCALE_OUT);
		// The rotation is normalized to strip scale before IkSolver converts it to angles.
		IkSolver.angles(WORK_MATRIX.getNormalizedRotation(TMP_ROTATION), ANGLE_OUT);
		result.hasTransform = true;
		result.transX = SCRATCH_POS.x;
		result.transY = SCRATCH_POS.y;
		result.transZ = SCRATCH_POS.z;
		result.rotX = ANGLE_OUT.x;
		result.rotY = ANGLE_OUT.y;
		result.rotZ = ANGLE_OUT.z;
		result.scaleX = SCALE_OUT.x;
		result.scaleY = SCALE_OUT.y;
		result.scaleZ = SCALE_OUT.z;
	}

	/**
	 * The values are meaningful only when hasTransform is true; the scales start at 1.
	 */
	public static final class PoseResult {
		public boolean hasTransform;
		public float transX;
		public float transY;
		public float transZ;
		public float rotX;
		public float rotY;
		public float rotZ;
		public float scaleX = UNIT_SCALE;
		public float scaleY = UNIT_SCALE;
		public float scaleZ = UNIT_SCALE;
		public boolean recoilApplied;
	}
}
