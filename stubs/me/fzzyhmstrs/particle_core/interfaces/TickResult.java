// Plain stand-in for a particle_core add-on type (the add-on is not served): one particle's tick outcome.
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

public record TickResult(boolean failure, Particle particle) {
    public record Results(List<TickResult> results, ParticleGroup<?> originalCollection) {
    }
}
