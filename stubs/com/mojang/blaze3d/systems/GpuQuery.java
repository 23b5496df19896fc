// Stand-in for Blaze3D's GpuQuery: a timer query that never has a value.
package com.mojang.blaze3d.systems;

import java.util.OptionalLong;

public interface GpuQuery extends AutoCloseable {
    default OptionalLong getValue() {
        return OptionalLong.empty();
    }

    @Override
    default void close() {
    }
}
