// Plain stand-in for the mod loader's side marker (the loader is not served).
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
