// Plain stand-in for the game's default quad particle group (the game is not served).
package net.minecraft.client.particle;

public class QuadParticleGroup extends ParticleGroup<SingleQuadParticle> {
    public QuadParticleGroup(ParticleEngine engine, ParticleRenderType type) {
        super(engine, type);
    }
}
