// Plain stand-in for the game's particle (the game is not served), with the flags that the subtle_effects and
// particle_core add-ons give it.
package net.minecraft.client.particle;

import einstein.subtle_effects.util.ParticleAccessor;
import java.util.Optional;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;

/**
 * Ticking here only raises age toward a fixed lifetime of 20, while the game's particle also moves
 * as it ticks.
 */
public abstract class Particle implements ParticleAccessor, FrustumBlacklisted {
    protected final ClientLevel level;
    public double x, y, z;
    public int age;
    public int lifetime = 20;
    public ParticleLimit limit;
    public boolean ignoresCulling;
    public boolean blacklisted;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        age++;
    }

    public boolean isAlive() {
        return age < lifetime;
    }

    public Optional<ParticleLimit> getParticleLimit() {
        return Optional.ofNullable(limit);
    }

    public abstract ParticleRenderType getGroup();

    @Override
    public void subtleEffects$ignoresCulling() {
        ignoresCulling = true;
    }

    @Override
    public void particle_core_setBlacklisted() {
        blacklisted = true;
    }
}
