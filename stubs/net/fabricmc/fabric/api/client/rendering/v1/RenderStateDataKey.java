// Stand-in for Fabric API's RenderStateDataKey: a key for mod data attached to a render state.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

public final class RenderStateDataKey<T> {
    private RenderStateDataKey() {}

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName) {
        return new RenderStateDataKey<>();
    }
}
