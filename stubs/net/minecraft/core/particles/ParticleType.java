// Plain stand-in for the game's particle type (the game is not served): compared by identity.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
