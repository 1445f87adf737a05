// Plain stand-in for a particle_core add-on interface (the add-on is not served).
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

public interface CachedLightProvider {
    ConcurrentHashMap particle_core_getCache();
}
