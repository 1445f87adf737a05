// Plain stand-in for a particle_core add-on interface (the add-on is not served).
package me.fzzyhmstrs.particle_core.interfaces;

public interface FrustumBlacklisted {
    void particle_core_setBlacklisted();
}
