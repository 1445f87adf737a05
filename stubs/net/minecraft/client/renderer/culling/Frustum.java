// Plain stand-in for the game's view frustum (the game is not served): only passed through and stored.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
