// Plain stand-in for the game's tracking emitter (the game is not served): spawns particles at an entity
// through the level for a number of ticks.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter {
    private final ClientLevel level;
    private final Entity entity;
    private final ParticleOptions options;
    private final int lifeTime;
    private int life;

    public TrackingEmitter(ClientLevel level, Entity entity, ParticleOptions options) {
        this(level, entity, options, 3);
    }

    public TrackingEmitter(ClientLevel level, Entity entity, ParticleOptions options, int lifeTime) {
        this.level = level;
        this.entity = entity;
        this.options = options;
        this.lifeTime = lifeTime;
    }

    public void tick() {
        level.addParticle(options, entity.x, entity.y, entity.z, 0.0, 0.0, 0.0);
        life++;
    }

    public boolean isAlive() {
        return life < lifeTime;
    }
}
