// Plain stand-in for the game's camera (the game is not served): only passed through to the groups.
package net.minecraft.client;

public class Camera {
}
