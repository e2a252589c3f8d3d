// Stand-in for Minecraft: the keyed values a block entity loads; a missing key gives the fallback.
package net.minecraft.world.level.storage;

import java.util.Map;
import java.util.Optional;

public class ValueInput {
    private final Map<String, Object> values;

    /** Reads back what was written. */
    public ValueInput(ValueOutput written) {
        this.values = Map.copyOf(written.values);
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] array ? Optional.of(array.clone()) : Optional.empty();
    }
}
