// Plain stand-in for the particle_core add-on's config (the add-on is not served): the settings the engine reads.
package me.fzzyhmstrs.particle_core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.particles.ParticleType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcConfig {
    public static final PcConfig INSTANCE = new PcConfig();
    private static final Logger LOGGER = LoggerFactory.getLogger("particle_core");
    private final Impl impl = new Impl();

    public Impl getImpl() {
        return impl;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    public static class Setting<T> {
        private volatile T value;

        Setting(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void validateAndSet(T value) {
            this.value = value;
        }
    }

    public static class Impl {
        private final Random random = new Random();
        private final Setting<Boolean> asynchronousTicking = new Setting<>(false);
        private final Setting<Boolean> disableParticles = new Setting<>(false);
        private final Setting<Integer> maxParticlesPerSheet = new Setting<>(16384);
        public final Map<ParticleType<?>, Float> spawnChances = new HashMap<>();
        public final Set<ParticleType<?>> blacklistedParticles = new HashSet<>();
        public int viewDistanceSetups;

        public Setting<Boolean> getAsynchronousTicking() {
            return asynchronousTicking;
        }

        public Setting<Boolean> getDisableParticles() {
            return disableParticles;
        }

        public Setting<Integer> getMaxParticlesPerSheet() {
            return maxParticlesPerSheet;
        }

        public boolean shouldSpawnParticle(ParticleType<?> type) {
            Float chance = spawnChances.get(type);
            return chance == null || random.nextFloat() < chance;
        }

        public boolean shouldBlacklistParticle(ParticleType<?> type) {
            return blacklistedParticles.contains(type);
        }

        public void setupParticleViewDistance() {
            viewDistanceSetups++;
        }
    }
}
