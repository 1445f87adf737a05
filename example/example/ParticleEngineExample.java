/*
 * The start: does the game client's part. Registers particle types and their providers, binds the
 * particle_core:excluded_particles tag, creates the level, the resources and the engine, and then drives
 * the engine for a few frames, printing what it holds and what it extracts.
 */
package example;

import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * Each of three frames creates one particle of each of four types, adds another tracking emitter,
 * ticks, extracts and prints the counts.
 */
public class ParticleEngineExample {
    /**
     * One limit instance shared by every spore particle the provider makes.
     */
    private static final ParticleLimit SPORE_LIMIT = new ParticleLimit(2);

    public static void main(String[] args) {
        ParticleType<ParticleOptions> flame = register("flame");
        ParticleType<ParticleOptions> spore = register("spore_blossom_air");
        ParticleType<ParticleOptions> splash = register("splash");
        // Never registered and given no provider, so its creation is expected to yield null.
        ParticleType<ParticleOptions> unregistered = new ParticleType<>();
        // An empty binding leaves the excluded-particles filter rejecting nothing; the engine
        // reads this tag when filtering, so it is bound before any particle is created.
        BuiltInRegistries.PARTICLE_TYPE.bindTag(TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles")), List.of());

        ParticleResources resources = new ParticleResources();
        resources.register(flame, (options, level, x, y, z, xa, ya, za, random) -> new SingleQuadParticle(level, x, y, z));
        // Sets the limit after construction, so every spore particle the provider returns carries
        // SPORE_LIMIT.
        resources.register(spore, (options, level, x, y, z, xa, ya, za, random) -> {
            SingleQuadParticle particle = new SingleQuadParticle(level, x, y, z);
            particle.limit = SPORE_LIMIT;
            return particle;
        });
        // Gives splash its own render type, and so its own group in engine.particles.
        resources.register(splash, (options, level, x, y, z, xa, ya, za, random) -> new WaterSplashParticle(level, x, y, z));

        ClientLevel level = new ClientLevel();
        ParticleEngine engine = new ParticleEngine(level, resources);
        // The level is given its engine, as the tests do, before anything is created.
        level.setParticleEngine(engine);
        Entity entity = new Entity(0.5, 64.0, 0.5);

        for (int frame = 1; frame <= 3; frame++) {
            String at = "frame " + frame + ": ";
            for (ParticleType<ParticleOptions> type : List.of(flame, spore, splash, unregistered)) {
                // Returns null when a filter rejects the type or it has no provider, which is
                // printed as "null".
                Object particle = engine.createParticle(() -> type, 0.5, 64.0, 0.5, 0.0, 0.1, 0.0);
                System.out.println(at + "created " + BuiltInRegistries.PARTICLE_TYPE.getKey(type) + " -> " + (particle == null ? "null" : particle.getClass().getSimpleName()));
            }
            // A new emitter every frame, so the number of emitters grows by one per frame.
            engine.createTrackingEmitter(entity, () -> flame);
            // Joins the particles queued above, so the counts printed below include this frame's
            // particles.
            engine.tick();
            ParticlesRenderState state = new ParticlesRenderState();
            engine.extract(state, new Frustum(), new Camera(), 0.0F);
            System.out.println(at + "countParticles " + engine.countParticles());
            // One line per render-type group held, whether or not it is drawn.
            engine.particles.forEach((renderType, group) -> System.out.println(at + "group " + renderType.name() + " size " + group.size()));
            // Only groups in the render order reach the state, each with its particle count.
            state.groups.forEach(group -> System.out.println(at + "drew " + group.type().name() + " " + group.particles()));
        }
    }

    private static ParticleType<ParticleOptions> register(String path) {
        return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("minecraft", path), new ParticleType<>());
    }
}
