// Plain stand-in for the game's biome colours (the game is not served): reads the level's water colour.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class BiomeColors {
    public static int getAverageWaterColor(ClientLevel level, BlockPos pos) {
        return level.getWaterColor(pos);
    }
}
