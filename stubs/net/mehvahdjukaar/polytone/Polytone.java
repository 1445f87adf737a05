// Plain stand-in for the polytone add-on (the add-on is not served): particle modifiers per type.
package net.mehvahdjukaar.polytone;

import java.util.HashMap;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class Polytone {
    public static final ParticleModifiers PARTICLE_MODIFIERS = new ParticleModifiers();

    public static class ParticleModifiers extends HashMap<ParticleType<?>, Consumer<Particle>> {
        public void maybeModify(ParticleOptions options, ClientLevel level, Particle particle) {
            Consumer<Particle> modifier = get(options.getType());
            if (modifier != null) modifier.accept(particle);
        }
    }
}
