// Plain stand-in for the sodium-extra add-on's options (the add-on is not served): the particle switches.
package me.flashyreese.mods.sodiumextra.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class SodiumExtraClientMod {
    private static final Options OPTIONS = new Options();

    public static Options options() {
        return OPTIONS;
    }

    public static class Options {
        public final ParticleSettings particleSettings = new ParticleSettings();
    }

    public static class ParticleSettings {
        public boolean particles = true;
        public final Map<Identifier, Boolean> otherMap = new HashMap<>();
    }
}
