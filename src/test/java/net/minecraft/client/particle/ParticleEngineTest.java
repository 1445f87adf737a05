/*
 * Exercises ParticleEngine through its entry points. createParticle runs the filters and queues a
 * particle, tick joins queued particles to their render-type groups and drops the dead, and
 * extract fills a ParticlesRenderState in render order. Each test instance builds its own level,
 * resources and engine. The config, the add-on switches, the tag binding and the render order are
 * static and shared, so reset restores them after each test. Probe particles record the thread
 * that ticked them and can throw off the main thread, which lets the async tests tell worker ticks
 * from calling-thread ticks.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.*;

import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;
import einstein.subtle_effects.data.BCWPPackManager;
import einstein.subtle_effects.init.ModConfigs;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.mehvahdjukaar.polytone.Polytone;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticleEngineTest {
    /**
     * Registered once, at class load, under the "test" namespace. The constructor gives providers
     * to PLAIN and LIMITED only, so creating NO_PROVIDER yields null.
     */
    static final ParticleType<ParticleOptions> PLAIN = register("plain"), LIMITED = register("limited"), NO_PROVIDER = register("no_provider");
    /**
     * Rebound to an empty list by reset; binding PLAIN into it is one of the filters that reject
     * creation.
     */
    static final TagKey<ParticleType<?>> EXCLUDED = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));
    /**
     * Snapshot taken at class load so that reset can put the render order back after a test has
     * changed it.
     */
    static final List<ParticleRenderType> ORDER = List.copyOf(ParticleEngine.RENDER_ORDER);
    /**
     * Not in ORDER, so its group is ticked but not drawn until a test adds it to the render order;
     * with no factory registered for it, it lands in a QuadParticleGroup.
     */
    static final ParticleRenderType CUSTOM = new ParticleRenderType("CUSTOM");
    /**
     * Captured when JUnit builds the test instance, on the thread that also calls engine.tick, so
     * a Probe can tell a worker thread from this one.
     */
    final Thread main = Thread.currentThread();
    final ClientLevel level = new ClientLevel();
    final ParticleResources resources = new ParticleResources();
    final ParticleEngine engine = new ParticleEngine(level, resources);
    /**
     * A shared singleton, unlike the per-instance engine, which is why reset must undo every
     * change.
     */
    final PcConfig.Impl config = PcConfig.INSTANCE.getImpl();

    /**
     * The level is given its engine before any particle is made. LIMITED particles have a limit of
     * 2 and a lifetime of 1, so they die on the tick after the one that joins them.
     */
    ParticleEngineTest() {
        level.setParticleEngine(engine);
        resources.register(PLAIN, (options, level, x, y, z, xa, ya, za, random) -> new SingleQuadParticle(level, x, y, z));
        resources.register(LIMITED, (options, level, x, y, z, xa, ya, za, random) -> {
            SingleQuadParticle particle = new SingleQuadParticle(level, x, y, z);
            particle.limit = new ParticleLimit(2);
            particle.lifetime = 1;
            return particle;
        });
    }

    static ParticleType<ParticleOptions> register(String path) {
        return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("test", path), new ParticleType<>());
    }

    /**
     * Also called directly inside eachFilterAloneRejectsAndQueuesNothing between filters. The
     * values match the config's starting values (false, false, 16384).
     */
    @AfterEach
    void reset() {
        EditorStateManager.setCurrent(null);
        config.getDisableParticles().validateAndSet(false);
        config.getAsynchronousTicking().validateAndSet(false);
        config.getMaxParticlesPerSheet().validateAndSet(16384);
        config.spawnChances.clear();
        config.blacklistedParticles.clear();
        SodiumExtraClientMod.options().particleSettings.particles = true;
        SodiumExtraClientMod.options().particleSettings.otherMap.clear();
        BuiltInRegistries.PARTICLE_TYPE.bindTag(EXCLUDED, List.of());
        Polytone.PARTICLE_MODIFIERS.clear();
        ModConfigs.GENERAL.particleCullingBlocklist.set(Set.of());
        BCWPPackManager.load(List.of());
        // A fresh copy, so that ORDER itself is never handed to the engine and changed.
        ParticleEngine.setRenderOrder(new ArrayList<>(ORDER));
    }

    /**
     * Floored, the position falls in block (1, -1, 3), which is the block whose water colour the
     * colouring test sets.
     */
    Particle create(ParticleType<?> type) {
        return engine.createParticle(() -> type, 1.7, -0.2, 3.0, 0.0, 0.0, 0.0);
    }

    /** A particle of any render type that records the thread it ticked on and fails off this thread. */
    class Probe extends Particle {
        final ParticleRenderType group;
        final RuntimeException failure;
        /**
         * Volatile because a worker thread writes it and the test thread reads it after tick
         * returns.
         */
        volatile Thread tickedOn;

        Probe(ParticleRenderType group, RuntimeException failure) {
            super(ParticleEngineTest.this.level, 0.0, 0.0, 0.0);
            this.group = group;
            this.failure = failure;
        }

        @Override
        public void tick() {
            tickedOn = Thread.currentThread();
            // Throws only off the main thread, so a retry on the calling thread succeeds and
            // super.tick advances the age.
            if (failure != null && tickedOn != main) throw failure;
            super.tick();
        }

        @Override
        public ParticleRenderType getGroup() {
            return group;
        }
    }

    /**
     * Makes every probe first and then passes each one to engine.add, which skips the
     * createParticle filters.
     */
    List<Probe> add(int count, Supplier<Probe> maker) {
        List<Probe> probes = new ArrayList<>();
        for (int i = 0; i < count; i++) probes.add(maker.get());
        probes.forEach(engine::add);
        return probes;
    }

    /**
     * Uses a fresh state, a default frustum and camera, and a partial tick of 0.
     */
    List<ParticlesRenderState.Group> extract() {
        ParticlesRenderState state = new ParticlesRenderState();
        engine.extract(state, new Frustum(), new Camera(), 0.0F);
        return state.groups;
    }

    /**
     * With a per-sheet maximum of 10, largeGroupsTickOnWorkersAndTheRestHere expects a group of
     * four to tick on workers and a group of three to tick here.
     */
    void asyncAboveThreeAndAHalf() {
        config.getAsynchronousTicking().validateAndSet(true);
        config.getMaxParticlesPerSheet().validateAndSet(10);
    }

    /**
     * Seven filters, each applied on its own. Each must make create return null, and reset clears
     * it before the next. The final tick and the count of "0" show that no rejected particle was
     * queued.
     */
    @Test
    void eachFilterAloneRejectsAndQueuesNothing() {
        List<Runnable> filters = List.of(
                () -> EditorStateManager.setCurrent(new EditorState() {{ replayVisuals.renderParticles = false; }}),
                () -> EditorStateManager.setCurrent(new EditorState() {{ filteredParticles.add("test:plain"); }}),
                () -> config.getDisableParticles().validateAndSet(true),
                () -> BuiltInRegistries.PARTICLE_TYPE.bindTag(EXCLUDED, List.of(PLAIN)),
                () -> config.spawnChances.put(PLAIN, 0.0F),
                () -> SodiumExtraClientMod.options().particleSettings.particles = false,
                () -> SodiumExtraClientMod.options().particleSettings.otherMap.put(BuiltInRegistries.PARTICLE_TYPE.getKey(PLAIN), false));
        for (Runnable filter : filters) {
            filter.run();
            assertNull(create(PLAIN));
            reset();
        }
        engine.tick();
        assertEquals("0", engine.countParticles());
    }

    /**
     * Every post-creation hook is set for PLAIN. The Polytone modifier sets the lifetime to 5, the
     * culling blocklist sets ignoresCulling, and blacklistedParticles sets blacklisted. The loaded
     * pack plus the water colour 0xFF0000 at the particle's block gives red 255/255 = 1.0, green 0
     * and blue 0. NO_PROVIDER returns null and is not queued, so the count is "1".
     */
    @Test
    void aParticleThatPassesIsModifiedColouredFlaggedAndQueued() {
        Polytone.PARTICLE_MODIFIERS.put(PLAIN, particle -> particle.lifetime = 5);
        ModConfigs.GENERAL.particleCullingBlocklist.set(Set.of(PLAIN));
        BCWPPackManager.load(List.of(PLAIN));
        level.setWaterColor(new BlockPos(1, -1, 3), 0xFF0000);
        config.blacklistedParticles.add(PLAIN);
        SingleQuadParticle particle = (SingleQuadParticle) create(PLAIN);
        assertEquals(5, particle.lifetime);
        assertTrue(particle.ignoresCulling);
        assertTrue(particle.blacklisted);
        assertArrayEquals(new float[] {1.0F, 0.0F, 0.0F}, new float[] {particle.rCol, particle.gCol, particle.bCol});
        assertNull(create(NO_PROVIDER));
        engine.tick();
        assertEquals("1", engine.countParticles());
    }

    /**
     * Runs synchronously and then asynchronously. create returns all three LIMITED particles, but
     * only two join, because their limit is 2. They die on the next tick (lifetime 1), which frees
     * the limit, so a new one joins. The last tick kills it before the next pass. The async check
     * shows no fallback turned async off.
     */
    @Test
    void limitedParticlesQueueBelowTheirLimitAndFreeItWhenTheyDieOnEitherPath() {
        for (boolean async : new boolean[] {false, true}) {
            if (async) asyncAboveThreeAndAHalf();
            config.getMaxParticlesPerSheet().validateAndSet(1);
            for (int i = 0; i < 3; i++) assertNotNull(create(LIMITED));
            engine.tick();
            assertEquals("2", engine.countParticles());
            engine.tick();
            assertEquals("0", engine.countParticles());
            create(LIMITED);
            engine.tick();
            assertEquals("1", engine.countParticles());
            engine.tick();
            assertEquals(async, config.getAsynchronousTicking().get());
        }
        // Ten rounds of 200000 parallel adds, each with its own ParticleLimit(100000). A count of
        // exactly 100000 means that equal limits share one counter and that concurrent adds never
        // overshoot it.
        for (int round = 0; round < 10; round++) {
            engine.clearParticles();
            IntStream.range(0, 200000).parallel().forEach(i -> {
                SingleQuadParticle particle = new SingleQuadParticle(level, 0.0, 0.0, 0.0);
                particle.limit = new ParticleLimit(100000);
                engine.add(particle);
            });
            engine.tick();
            assertEquals("100000", engine.countParticles());
        }
    }

    /**
     * The factory registry is static and is never reset. WATER_SPLASH and ITEM_PICKUP have
     * factories registered, yet the test expects them to get their own groups. The factory is used
     * only for withFactory, and CUSTOM, which has neither a built-in group nor a factory, falls
     * back to QuadParticleGroup.
     */
    @Test
    void groupsAreChosenBySplashThenBuiltInThenFactoryThenQuad() {
        ParticleRenderType withFactory = new ParticleRenderType("WITH_FACTORY");
        for (ParticleRenderType type : List.of(withFactory, ParticleRenderType.ITEM_PICKUP, WaterSplashParticle.WATER_SPLASH_TYPE)) {
            ParticleGroupRegistryImpl.INSTANCE.register(type, NoRenderParticleGroup::new);
        }
        engine.add(new WaterSplashParticle(level, 0.0, 0.0, 0.0));
        for (ParticleRenderType type : List.of(ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS, ParticleRenderType.NO_RENDER, withFactory, CUSTOM)) {
            engine.add(new Probe(type, null));
        }
        engine.tick();
        assertInstanceOf(WaterSplashParticle.WaterSplashParticleGroup.class, engine.particles.get(WaterSplashParticle.WATER_SPLASH_TYPE));
        assertInstanceOf(ItemPickupParticleGroup.class, engine.particles.get(ParticleRenderType.ITEM_PICKUP));
        assertInstanceOf(ElderGuardianParticleGroup.class, engine.particles.get(ParticleRenderType.ELDER_GUARDIANS));
        assertInstanceOf(NoRenderParticleGroup.class, engine.particles.get(ParticleRenderType.NO_RENDER));
        assertInstanceOf(NoRenderParticleGroup.class, engine.particles.get(withFactory));
        assertInstanceOf(QuadParticleGroup.class, engine.particles.get(CUSTOM));
    }

    /**
     * After the first tick the light cache is empty, the probe's age is still 0 and it is counted.
     * So the tick cleared the cache, and the probe joined after the groups had ticked. Its
     * lifetime of 1 makes it leave on the second tick.
     */
    @Test
    void queuedParticlesJoinAfterTheGroupsTickAndTheDeadLeave() {
        Probe probe = add(1, () -> new Probe(CUSTOM, null)).get(0);
        probe.lifetime = 1;
        engine.particle_core_getCache().put("light", 15);
        engine.tick();
        assertTrue(engine.particle_core_getCache().isEmpty());
        assertEquals(0, probe.age);
        assertEquals("1", engine.countParticles());
        engine.tick();
        assertEquals("0", engine.countParticles());
    }

    /**
     * After three ticks only two particles are expected, so the emitter does not spawn on every
     * tick it is kept.
     */
    @Test
    void trackingEmittersSpawnWhileAliveAndAreDropped() {
        engine.createTrackingEmitter(new Entity(0.0, 0.0, 0.0), () -> PLAIN, 2);
        for (int i = 0; i < 3; i++) engine.tick();
        assertEquals("2", engine.countParticles());
    }

    /**
     * The first tick only joins the probes. The second ticks each probe once, so every age is 1
     * whichever thread ran it.
     */
    @Test
    void largeGroupsTickOnWorkersAndTheRestHere() {
        asyncAboveThreeAndAHalf();
        List<Probe> large = add(4, () -> new Probe(CUSTOM, null));
        List<Probe> small = add(3, () -> new Probe(ParticleRenderType.SINGLE_QUADS, null));
        engine.tick();
        engine.tick();
        large.forEach(probe -> assertNotSame(main, probe.tickedOn));
        small.forEach(probe -> assertSame(main, probe.tickedOn));
        large.forEach(probe -> assertEquals(1, probe.age));
        small.forEach(probe -> assertEquals(1, probe.age));
    }

    @Test
    void crossThreadFailuresAreTickedHereFromThenOn() {
        IllegalStateException detected = new IllegalStateException("checked");
        // Has a generic message but a top frame in ThreadingDetector.check. The test expects it to
        // be handled like the two cases that are named by their message.
        detected.setStackTrace(new StackTraceElement[] {new StackTraceElement("net.minecraft.util.ThreadingDetector", "check", null, 1)});
        List<Supplier<Probe>> unsafe = List.of(
                () -> new Probe(CUSTOM, new IllegalStateException("Accessing LegacyRandomSource from multiple threads")) {},
                () -> new Probe(CUSTOM, new IllegalStateException("ThreadLocalRandom accessed from a different thread")) {},
                () -> new Probe(CUSTOM, detected) {});
        asyncAboveThreeAndAHalf();
        for (Supplier<Probe> maker : unsafe) {
            engine.clearParticles();
            List<Probe> safe = add(3, () -> new Probe(CUSTOM, null));
            Probe failing = add(1, maker).get(0);
            // Tick one joins the probes, and ticks two and three tick them. An age of 2 on the
            // calling thread means the worker failure was retried here in the same tick and kept
            // here afterwards. The safe probes stay on workers and async stays on.
            for (int tick = 0; tick < 3; tick++) engine.tick();
            assertEquals(2, failing.age);
            assertSame(main, failing.tickedOn);
            assertNotSame(main, safe.get(0).tickedOn);
            assertTrue(config.getAsynchronousTicking().get());
        }
    }

    /**
     * First, a plain RuntimeException on a worker turns async off. Second, a group where all four
     * probes throw a cross-thread error also turns it off, and all four end up ticked on the main
     * thread.
     */
    @Test
    void otherExceptionsAndMostlyFailingGroupsTurnAsyncOff() {
        asyncAboveThreeAndAHalf();
        add(3, () -> new Probe(CUSTOM, null));
        add(1, () -> new Probe(CUSTOM, new RuntimeException("broken")));
        engine.tick();
        engine.tick();
        assertFalse(config.getAsynchronousTicking().get());

        engine.clearParticles();
        config.getAsynchronousTicking().validateAndSet(true);
        List<Probe> failing = add(4, () -> new Probe(CUSTOM, new IllegalStateException("Accessing LegacyRandomSource from multiple threads")) {});
        engine.tick();
        engine.tick();
        assertFalse(config.getAsynchronousTicking().get());
        failing.forEach(probe -> assertSame(main, probe.tickedOn));
    }

    /**
     * An empty extract draws nothing and skips the view-distance setup. Once groups exist, one
     * extract adds exactly one setup. SINGLE_QUADS is drawn before ELDER_GUARDIANS although it was
     * added later, CUSTOM is not drawn, and each group carries its particle count. Turning off
     * replay particle rendering empties the result.
     */
    @Test
    void extractDrawsListedGroupsInRenderOrderUnlessStopped() {
        int setups = config.viewDistanceSetups;
        assertEquals(List.of(), extract());
        assertEquals(setups, config.viewDistanceSetups);
        add(1, () -> new Probe(ParticleRenderType.ELDER_GUARDIANS, null));
        add(2, () -> new Probe(ParticleRenderType.SINGLE_QUADS, null));
        add(1, () -> new Probe(CUSTOM, null));
        engine.tick();
        assertEquals(List.of(new ParticlesRenderState.Group(ParticleRenderType.SINGLE_QUADS, 2), new ParticlesRenderState.Group(ParticleRenderType.ELDER_GUARDIANS, 1)), extract());
        assertEquals(setups + 1, config.viewDistanceSetups);
        EditorStateManager.setCurrent(new EditorState() {{ replayVisuals.renderParticles = false; }});
        assertEquals(List.of(), extract());
    }

    @Test
    void renderOrderGrowsAfterClassInitAndASetListIsWalked() {
        add(1, () -> new Probe(ParticleRenderType.SINGLE_QUADS, null));
        add(1, () -> new Probe(CUSTOM, null));
        engine.tick();
        // Adding CUSTOM to the list after class init makes it drawn after SINGLE_QUADS. A Polytone
        // order then replaces the walked list, so only CUSTOM is drawn.
        ParticleEngine.getParticleRenderTypes().add(CUSTOM);
        assertEquals(List.of(ParticleRenderType.SINGLE_QUADS, CUSTOM), extract().stream().map(ParticlesRenderState.Group::type).toList());
        ParticleEngine.setPolytoneRenderOrder(List.of(CUSTOM));
        assertEquals(List.of(CUSTOM), extract().stream().map(ParticlesRenderState.Group::type).toList());
    }

    @Test
    void setLevelDropsParticlesQueueEmittersAndCounts() {
        create(LIMITED);
        create(LIMITED);
        engine.tick();
        create(PLAIN);
        // The count is "2" and not "3", so countParticles counts only joined particles, not the
        // queued PLAIN.
        assertEquals("2", engine.countParticles());
        engine.createTrackingEmitter(new Entity(0.0, 0.0, 0.0), () -> PLAIN);
        // Drops the joined particles, the queue, the emitter and the limit counts. The later tick
        // still shows "0", and two fresh LIMITED particles can join again under their limit of 2.
        engine.setLevel(new ClientLevel());
        assertEquals("0", engine.countParticles());
        engine.tick();
        assertEquals("0", engine.countParticles());
        create(LIMITED);
        create(LIMITED);
        engine.tick();
        assertEquals("2", engine.countParticles());
    }

    @Test
    void createSafeSkipsFiltersAndQueueAndTheFrustumIsShared() {
        config.getDisableParticles().validateAndSet(true);
        // Returns a particle even while particles are disabled, and does not queue it, so the
        // count stays "0".
        assertNotNull(engine.particle_core_createSafe(() -> PLAIN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        engine.tick();
        assertEquals("0", engine.countParticles());
        Frustum frustum = new Frustum();
        new ParticleEngine(level, resources).particle_core_setFrustum(frustum);
        // A frustum set through another engine is returned by this one, so the frustum is shared
        // between engines.
        assertSame(frustum, engine.particle_core_getFrustum());
    }
}
