// Plain stand-in for the game's particle options (the game is not served).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
