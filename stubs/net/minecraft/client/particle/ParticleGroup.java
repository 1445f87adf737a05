// Plain stand-in for the game's particle group (the game is not served): one render type's live particles,
// with the invoker that the particle_core add-on gives it.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

/**
 * Ticks every particle, then drops the dead ones and frees their limit slots in the engine.
 */
public abstract class ParticleGroup<P extends Particle> implements ParticleGroupAccessor {
    protected final ParticleEngine engine;
    protected final ParticleRenderType type;
    private final Queue<P> particles = new ArrayDeque<>();

    protected ParticleGroup(ParticleEngine engine, ParticleRenderType type) {
        this.engine = engine;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public void add(Particle particle) {
        particles.add((P) particle);
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    public int size() {
        return particles.size();
    }

    public Collection<P> getAll() {
        return particles;
    }

    public void tickParticles() {
        particles.forEach(this::tickParticle);
        particles.removeIf(particle -> {
            if (particle.isAlive()) return false;
            particle.getParticleLimit().ifPresent(limit -> engine.updateCount(limit, -1));
            return true;
        });
    }

    public void tickParticle(Particle particle) {
        try {
            particle.tick();
        } catch (Throwable throwable) {
            throw new ReportedException(throwable);
        }
    }

    @Override
    public void callTickParticle(Particle particle) {
        tickParticle(particle);
    }

    /**
     * Ignores the frustum, camera and partial tick and records only the type and count, where the
     * game's groups build drawing data from their particles.
     */
    public ParticlesRenderState.Group extractRenderState(Frustum frustum, Camera camera, float partialTick) {
        return new ParticlesRenderState.Group(type, particles.size());
    }
}
