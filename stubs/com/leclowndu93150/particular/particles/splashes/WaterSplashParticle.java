// Plain stand-in for the particular add-on's water splash (the add-on is not served): a particle with its own group.
package com.leclowndu93150.particular.particles.splashes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;

public class WaterSplashParticle extends SingleQuadParticle {
    public static final ParticleRenderType WATER_SPLASH_TYPE = new ParticleRenderType("WATER_SPLASH");

    public WaterSplashParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public ParticleRenderType getGroup() {
        return WATER_SPLASH_TYPE;
    }

    public static class WaterSplashParticleGroup extends ParticleGroup<WaterSplashParticle> {
        public WaterSplashParticleGroup(ParticleEngine engine) {
            super(engine, WATER_SPLASH_TYPE);
        }
    }
}
