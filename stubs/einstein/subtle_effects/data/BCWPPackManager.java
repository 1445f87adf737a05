// Plain stand-in for the subtle_effects add-on's biome-coloured particles pack (the add-on is not served).
package einstein.subtle_effects.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.particles.ParticleType;

public class BCWPPackManager {
    public static final Set<ParticleType<?>> BIOME_COLORED_PARTICLES = new HashSet<>();
    private static boolean packLoaded;

    public static void load(Collection<ParticleType<?>> types) {
        BIOME_COLORED_PARTICLES.clear();
        BIOME_COLORED_PARTICLES.addAll(types);
        packLoaded = true;
    }

    public static boolean isPackLoaded() {
        return packLoaded;
    }
}
