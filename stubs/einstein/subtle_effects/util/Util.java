// Plain stand-in for the subtle_effects add-on's helpers (the add-on is not served).
package einstein.subtle_effects.util;

import net.minecraft.client.particle.SingleQuadParticle;

public class Util {
    public static void setColorFromHex(SingleQuadParticle particle, int hex) {
        particle.setColor((hex >> 16 & 255) / 255.0F, (hex >> 8 & 255) / 255.0F, (hex & 255) / 255.0F);
    }
}
