// Plain stand-in for the mod loader's side annotation (the loader is not served).
package net.fabricmc.api;

public @interface Environment {
    EnvType value();
}
