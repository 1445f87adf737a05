// Plain stand-in for the game's group of particles that are never drawn (the game is not served).
package net.minecraft.client.particle;

public class NoRenderParticleGroup extends ParticleGroup<Particle> {
    public NoRenderParticleGroup(ParticleEngine engine) {
        super(engine, ParticleRenderType.NO_RENDER);
    }
}
