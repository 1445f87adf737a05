// Plain stand-in for the game's entity (the game is not served): a position that emitters follow.
package net.minecraft.world.entity;

public class Entity {
    public double x, y, z;

    public Entity(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
