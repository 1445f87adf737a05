// Plain stand-in for a particle_core add-on invoker interface (the add-on is not served).
package me.fzzyhmstrs.particle_core.mixins;

import net.minecraft.client.particle.Particle;

public interface ParticleGroupAccessor {
    void callTickParticle(Particle particle);
}
