// Plain stand-in for the game's particle render state (the game and its renderer are not served): collects
// which groups were extracted, in order, with how many particles.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.ParticleRenderType;

public class ParticlesRenderState {
    public final List<Group> groups = new ArrayList<>();

    public void add(Group group) {
        groups.add(group);
    }

    public record Group(ParticleRenderType type, int particles) {
    }
}
