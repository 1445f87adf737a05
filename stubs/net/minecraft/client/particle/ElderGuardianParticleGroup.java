// Plain stand-in for the game's elder guardian particle group (the game is not served).
package net.minecraft.client.particle;

public class ElderGuardianParticleGroup extends ParticleGroup<Particle> {
    public ElderGuardianParticleGroup(ParticleEngine engine) {
        super(engine, ParticleRenderType.ELDER_GUARDIANS);
    }
}
