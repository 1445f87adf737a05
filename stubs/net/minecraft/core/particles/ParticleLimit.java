// Plain stand-in for the game's particle limit (the game is not served).
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {
}
