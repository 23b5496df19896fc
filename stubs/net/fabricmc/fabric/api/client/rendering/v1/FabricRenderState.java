// Stand-in for Fabric API's FabricRenderState, injected into render states: plain defaults.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    default <T> T getData(RenderStateDataKey<T> key) {
        return null;
    }

    default <T> void setData(RenderStateDataKey<T> key, T value) {
    }
}
