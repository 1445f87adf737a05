// Plain stand-in for an add-on's accessor interface on the particle engine (the add-on is not served); the
// engine carries the accessors itself.
package net.fabricmc.fabric.mixin.client.particle;

public interface ParticleEngineAccessor {
}
