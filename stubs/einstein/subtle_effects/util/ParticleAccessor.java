// Plain stand-in for a subtle_effects add-on interface on particles (the add-on is not served).
package einstein.subtle_effects.util;

public interface ParticleAccessor {
    void subtleEffects$ignoresCulling();
}
