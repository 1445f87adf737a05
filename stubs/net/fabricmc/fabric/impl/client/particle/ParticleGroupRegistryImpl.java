// Plain stand-in for the modding API's particle group registry (the API is not served): a factory per render type.
package net.fabricmc.fabric.impl.client.particle;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

public class ParticleGroupRegistryImpl {
    public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();
    private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new IdentityHashMap<>();

    public void register(ParticleRenderType type, Function<ParticleEngine, ParticleGroup<?>> factory) {
        factories.put(type, factory);
    }

    public Function<ParticleEngine, ParticleGroup<?>> getFactory(ParticleRenderType type) {
        return factories.get(type);
    }
}
