// Plain stand-in for the game's particle resources (the game is not served): providers keyed by type id.
package net.minecraft.client.particle;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleResources {
    private final Int2ObjectMap<ParticleProvider<?>> providers = new Int2ObjectOpenHashMap<>();

    public Int2ObjectMap<ParticleProvider<?>> getProviders() {
        return providers;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(BuiltInRegistries.PARTICLE_TYPE.getId(type), provider);
    }
}
