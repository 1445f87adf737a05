// Plain stand-in for the game's item pickup particle group (the game is not served).
package net.minecraft.client.particle;

public class ItemPickupParticleGroup extends ParticleGroup<Particle> {
    public ItemPickupParticleGroup(ParticleEngine engine) {
        super(engine, ParticleRenderType.ITEM_PICKUP);
    }
}
