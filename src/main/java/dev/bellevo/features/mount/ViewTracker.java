/*
 * Keeps the last camera view and projection matrices and returns a Snapshot per accepted sample.
 * Within the reuse window, the Snapshot carries the previous sample's matrices plus the camera
 * movement since then; otherwise it carries fresh copies of the given ones. A skipSample call or
 * skip() only counts a skip. reset forgets the matrices and key so the next sample cannot reuse
 * them; the counters and stored camera position are kept.
 */
package dev.bellevo.features.mount;

import dev.bellevo.features.mount.SpecRegistry.RenderSettings;

public final class ViewTracker {
  public record Snapshot(float[] view, float[] projection, float dx, float dy, float dz) {
  }

  private float[] lastView;
  private float[] lastProjection;
  private Object lastKey;

  private double lastX;
  private double lastY;
  private double lastZ;
  private long lastTimestamp;

  private long acceptedCount;
  private long skippedCount;
  private float lastViewChange;
  private float lastProjectionChange;

  public Snapshot sample(boolean skipSample, Object frameKey, long timestamp,
      float[] view, float[] projection, double cameraX, double cameraY, double cameraZ) {
    if (skipSample) {
      this.skippedCount++;
      return null;
    }
    // Reuse the previous matrices when the same frame source reports again within half a second
    boolean reuse = this.lastKey == frameKey && this.lastView != null
        && timestamp >= this.lastTimestamp && timestamp - this.lastTimestamp < 500_000_000L;
    // On reuse, dx, dy and dz are the camera offsets from the previous sample; otherwise they are
    // 0.
    var snapshot = new Snapshot(
        reuse ? this.lastView : view.clone(),
        reuse ? this.lastProjection : projection.clone(),
        reuse ? (float) (cameraX - this.lastX) : 0,
        reuse ? (float) (cameraY - this.lastY) : 0,
        reuse ? (float) (cameraZ - this.lastZ) : 0);
    // On a fresh sample the Snapshot holds a clone of view, so the change is 0. On reuse it
    // measures the previous matrices against the new ones.
    this.lastViewChange = maxDelta(snapshot.view, view);
    this.lastProjectionChange = maxDelta(snapshot.projection, projection);
    // Stores copies, so later changes to the caller's arrays cannot alter the next comparison.
    this.lastView = view.clone();
    this.lastProjection = projection.clone();
    this.lastKey = frameKey;
    this.lastTimestamp = timestamp;
    this.lastX = cameraX;
    this.lastY = cameraY;
    this.lastZ = cameraZ;
    this.acceptedCount++;
    return snapshot;
  }

  public void skip() {
    this.skippedCount++;
  }

  public void reset() {
    this.lastView = this.lastProjection = null;
    this.lastKey = null;
    this.lastTimestamp = 0;
    this.lastViewChange = this.lastProjectionChange = 0;
  }

  public long accepted() {
    return this.acceptedCount;
  }

  public long skipped() {
    return this.skippedCount;
  }

  public float lastViewChange() {
    return this.lastViewChange;
  }

  public float lastProjectionChange() {
    return this.lastProjectionChange;
  }

  private static float maxDelta(float[] a, float[] b) {
    // Otherwise it returns the largest absolute element difference over the 16 entries of a 4x4
    // matrix.
    if (RenderSettings.enabled)
      return 0;
    float max = 0;
    for (int i = 0; i < 16; i++)
      max = Math.max(max, Math.abs(a[i] - b[i]));
    return max;
  }
}
