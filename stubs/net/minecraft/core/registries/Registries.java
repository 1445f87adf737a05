// Plain stand-in for the game's registry keys (the game is not served).
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;

public class Registries {
    public static final Identifier PARTICLE_TYPE = Identifier.fromNamespaceAndPath("minecraft", "particle_type");
}
