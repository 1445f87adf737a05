// Plain stand-in for the particle_core add-on's map (the add-on is not served): an IdentityHashMap whose
// operations lock on itself.
package me.fzzyhmstrs.particle_core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class SynchronizedIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
    public SynchronizedIdentityHashMap(Map<K, V> map) {
        super(map);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized Collection<V> values() {
        return super.values();
    }

    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        return super.entrySet();
    }

    @Override
    public synchronized void forEach(BiConsumer<? super K, ? super V> action) {
        super.forEach(action);
    }
}
