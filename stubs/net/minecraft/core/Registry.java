// Plain stand-in for the game's registry (the game is not served): numeric ids, keys and bound tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Ids are list positions found by an identity scan, or -1 when absent; register here accepts
 * duplicate keys and values, which the game's registry rejects.
 */
public class Registry<T> {
    private final List<T> entries = new ArrayList<>();
    private final List<Identifier> keys = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public <V extends T> V register(Identifier key, V value) {
        entries.add(value);
        keys.add(key);
        return value;
    }

    public int getId(T value) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) == value) return i;
        }
        return -1;
    }

    public Identifier getKey(T value) {
        int id = getId(value);
        return id < 0 ? null : keys.get(id);
    }

    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.put(tag, Set.copyOf(values));
    }

    public Holder<T> wrapAsHolder(T value) {
        return new Holder<>(this, value);
    }

    public record Holder<T>(Registry<T> registry, T value) {
        public boolean is(TagKey<T> tag) {
            return registry.tags.getOrDefault(tag, Set.of()).contains(value);
        }
    }
}
