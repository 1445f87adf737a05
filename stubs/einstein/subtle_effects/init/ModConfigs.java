// Plain stand-in for the subtle_effects add-on's config (the add-on is not served).
package einstein.subtle_effects.init;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.particles.ParticleType;

public class ModConfigs {
    public static final General GENERAL = new General();

    public static class General {
        public final AtomicReference<Set<ParticleType<?>>> particleCullingBlocklist = new AtomicReference<>(Set.of());
    }
}
