// Stand-in for Fabric API's WorldRenderContext: passed through to world-render listeners only.
package net.fabricmc.fabric.api.client.rendering.v1.world;

public interface WorldRenderContext {
}
