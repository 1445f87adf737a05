// Plain stand-in for the game's client level (the game is not served): water colours per block and the
// particle engine that addParticle hands particles to.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;

public class ClientLevel {
    private final Map<BlockPos, Integer> waterColors = new HashMap<>();
    private ParticleEngine particleEngine;

    public void setParticleEngine(ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    public void setWaterColor(BlockPos pos, int color) {
        waterColors.put(pos, color);
    }

    public int getWaterColor(BlockPos pos) {
        return waterColors.getOrDefault(pos, 0x3F76E4);
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
        particleEngine.createParticle(options, x, y, z, xa, ya, za);
    }
}
