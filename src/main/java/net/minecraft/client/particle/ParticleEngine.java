/*
 * Keeps the client's live particles, grouped by render type, and runs their creation, ticking and
 * render extraction. A new particle passes a chain of cancellable filter handlers, is built by the
 * provider registered for its type, and is then recoloured and queued. Each tick clears the light
 * cache, ticks every group on this thread or on worker threads, ticks the tracking emitters, and
 * only then moves queued particles into their groups. Per-limit counts rise when a particle is
 * queued and fall when a dead one is removed. RENDER_ORDER is a static list that accessors can
 * read or replace, and it decides which groups extract draws.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperationRuntime;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import einstein.subtle_effects.data.BCWPPackManager;
import einstein.subtle_effects.init.ModConfigs;
import einstein.subtle_effects.util.ParticleAccessor;
import einstein.subtle_effects.util.Util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.mehvahdjukaar.polytone.Polytone;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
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
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Debug(export = true)
@Environment(EnvType.CLIENT)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider, net.mehvahdjukaar.polytone.mixins.fabric.ParticleEngineAccessor, einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor {
    /**
     * Render types that extract visits, in this order. The static block calls fabricClassInit,
     * which swaps this immutable list for a mutable ArrayList. Groups whose type is not in the
     * list are still ticked but never extracted here.
     */
    @Final
    public static java.util.List<net.minecraft.client.particle.ParticleRenderType> RENDER_ORDER = java.util.List.of(ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS);
    protected ClientLevel level;
    /**
     * Live particle groups keyed by render type. Keys are compared by identity, because
     * setupSynchronizedParticleMap wraps an IdentityHashMap; asyncParticleTicking also locks on
     * this map.
     */
    @Final
    public final Map<ParticleRenderType, ParticleGroup<?>> particles;
    /**
     * Emitters that spawn particles for an entity; each tick removes those that report not alive.
     */
    private final Queue<TrackingEmitter> trackingEmitters;
    /**
     * New particles wait here until the end of tick, so no group gains members while it is being
     * ticked.
     */
    private final Queue<net.minecraft.client.particle.Particle> particlesToAdd;
    /**
     * Live count for each ParticleLimit, raised in add and lowered when finalizeParticles removes
     * a dead particle.
     */
    private final it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<net.minecraft.core.particles.ParticleLimit> trackedParticleCounts;
    public final ParticleResources resourceManager;
    private final RandomSource random;
    /**
     * The particle map comes from setupSynchronizedParticleMap, which is handed
     * newIdentityHashMapOperation to build the map it wraps.
     */
    public ParticleEngine(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.particle.ParticleResources resourceManager) {
      this.particles = this.setupSynchronizedParticleMap(ParticleEngine::newIdentityHashMapOperation);
      this.trackingEmitters = com.google.common.collect.Queues.newArrayDeque();
      this.particlesToAdd = com.google.common.collect.Queues.newArrayDeque();
      this.trackedParticleCounts = new it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<>();
      this.random = net.minecraft.util.RandomSource.create();
      this.level = level;
      this.resourceManager = resourceManager;
    }

    /**
     * Emitters are ticked by tick and dropped there once they stop being alive; setLevel and
     * clearParticles discard them.
     */
    public void createTrackingEmitter(net.minecraft.world.entity.Entity entity, net.minecraft.core.particles.ParticleOptions particle) {
      this.trackingEmitters.add(new net.minecraft.client.particle.TrackingEmitter(this.level, entity, particle));
    }

    public void createTrackingEmitter(net.minecraft.world.entity.Entity entity, net.minecraft.core.particles.ParticleOptions particle, int lifeTime) {
      this.trackingEmitters.add(new net.minecraft.client.particle.TrackingEmitter(this.level, entity, particle, lifeTime));
    }

    /**
     * Each filter handler gets its own cancellable callback. Setting a return value cancels it, so
     * the first handler that does so ends the call with that value, which is null in the handlers
     * here. After the three filters, the particle is built, recoloured by modifyColor, queued by
     * add, and then given to setupBlacklistForParticle as the return value of a non-cancellable
     * callback. A particle that add drops for its limit is still returned to the caller.
     */
    public net.minecraft.client.particle.@org.jspecify.annotations.Nullable Particle createParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
        CallbackInfoReturnable<Particle> flashbackCallback = new CallbackInfoReturnable<>("createParticle", true);
        flashbackCreateParticle(options, x, y, z, xa, ya, za, flashbackCallback);
        if (flashbackCallback.isCancelled()) { return flashbackCallback.getReturnValue(); }
        CallbackInfoReturnable<Particle> excludeCallback = new CallbackInfoReturnable<>("createParticle", true);
        excludeAndChanceParticles(options, x, y, z, xa, ya, za, excludeCallback);
        if (excludeCallback.isCancelled()) { return excludeCallback.getReturnValue(); }
        CallbackInfoReturnable<Particle> sodiumCallback = new CallbackInfoReturnable<>("createParticle", true);
        sodiumExtraAddParticle(options, x, y, z, xa, ya, za, sodiumCallback);
        if (sodiumCallback.isCancelled()) { return sodiumCallback.getReturnValue(); }
        net.minecraft.client.particle.Particle particle = this.makeParticle(options, x, y, z, xa, ya, za);
        CallbackInfoReturnable<Particle> blacklistCallback;
        if (particle != null) {
          modifyColor(options, x, y, z, xa, ya, za, null, particle);
          this.add(particle);
          blacklistCallback = new CallbackInfoReturnable<>("createParticle", false, particle);
          setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistCallback);
          return particle;
        }
        blacklistCallback = new CallbackInfoReturnable<>("createParticle", false, null);
        setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistCallback);
        return null;
    }

    /**
     * The provider is looked up by the numeric registry id of the particle type. With no provider
     * the result is null, and applyPolytoneModifiers returns that null unchanged.
     */
    private <T extends net.minecraft.core.particles.ParticleOptions> net.minecraft.client.particle.@org.jspecify.annotations.Nullable Particle makeParticle(T options, double x, double y, double z, double xa, double ya, double za) {
      net.minecraft.client.particle.ParticleProvider<T> particleProvider = (ParticleProvider<T>)this.resourceManager.getProviders().get(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType()));
      if (particleProvider == null) {
        // Polytone: also pass null particles
        return applyPolytoneModifiers(null, options);
      } else {
        // Polytone: apply modifiers to created particles
        return applyPolytoneModifiers(particleProvider.createParticle(options, this.level, x, y, z, xa, ya, za, this.random), options);
      }
    }

    /**
     * A particle with a limit is queued only while its count is below that limit, and the count
     * rises at once, before the particle reaches a group. For example, with a limit of 3 and a
     * count of 3 the particle is silently dropped. Particles without a limit are always queued.
     * Both paths add under the shared static lock, which also covers the limit check and count.
     */
    public void add(net.minecraft.client.particle.Particle p) {
      Optional<ParticleLimit> limit = p.getParticleLimit();
      if (limit.isPresent()) {
         synchronized (lock) {
            if (this.hasSpaceInParticleLimit(limit.get())) {
               synchronizeParticleAdds(this.particlesToAdd, p, ParticleEngine::queueAddOperation);
               this.updateCount(limit.get(), 1);
            }
         }
      } else {
         synchronizeParticleAdds(this.particlesToAdd, p, ParticleEngine::queueAddOperation);
      }
    }

    public void tick() {

      // Replacing the light cache first means no cached light value is carried over into this
      // tick.
      clearCache(null);

      // asyncParticleTicking decides the path. If asynchronous ticking is off, it runs
      // mapForEachOperation with this lambda, ticking each group inside its own profiler section.
      asyncParticleTicking(
              particles, (BiConsumer<ParticleRenderType, ParticleGroup>) (particleType, particleCollection) -> {
                 net.minecraft.util.profiling.Profiler.get().push(particleType.name());
                 particleCollection.tickParticles();
                 net.minecraft.util.profiling.Profiler.get().pop();
              }, ParticleEngine::mapForEachOperation);

      if (!this.trackingEmitters.isEmpty()) {
         // Dead emitters are collected first and removed after the loop, so the queue is not
         // changed while it is being iterated.
         List<TrackingEmitter> deadEmitters = Lists.newArrayList();

         for(TrackingEmitter trackingEmitter : this.trackingEmitters) {
            trackingEmitter.tick();
            if (!trackingEmitter.isAlive()) {
               deadEmitters.add(trackingEmitter);
            }
         }

         this.trackingEmitters.removeAll(deadEmitters);
      }

      if (!this.particlesToAdd.isEmpty()) {
         net.minecraft.client.particle.Particle particle;
         while((particle = this.particlesToAdd.poll()) != null) {
            // Queued particles join their groups only after the groups have ticked, so a new
            // particle is first ticked on the next tick. computeIfAbsent builds a missing group
            // through createParticleGroup.
            this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup).add(particle);
         }
      }

   }

   /**
    * Group choice runs in this order: onCreateParticleGroup for the water-splash type, then the
    * three built-in special types, then a factory registered for the type, and otherwise a
    * QuadParticleGroup.
    */
   private ParticleGroup<?> createParticleGroup(ParticleRenderType particleRenderType) {
      CallbackInfoReturnable<ParticleGroup<?>> groupCallback = new CallbackInfoReturnable<>("createParticleGroup", true);
      onCreateParticleGroup(particleRenderType, groupCallback);
      if (groupCallback.isCancelled()) { return groupCallback.getReturnValue(); }
      if (particleRenderType == ParticleRenderType.ITEM_PICKUP) {
         return new ItemPickupParticleGroup(this);
      } else if (particleRenderType == ParticleRenderType.ELDER_GUARDIANS) {
         return new ElderGuardianParticleGroup(this);
      } else if (particleRenderType == ParticleRenderType.NO_RENDER) {
         return new NoRenderParticleGroup(this);
      } else {
         CallbackInfoReturnable<ParticleGroup<?>> fabricGroupCallback = new CallbackInfoReturnable<>("createParticleGroup", true);
         fabricCreateParticleGroup(particleRenderType, fabricGroupCallback);
         if (fabricGroupCallback.isCancelled()) { return fabricGroupCallback.getReturnValue(); }
         return new QuadParticleGroup(this, particleRenderType);
      }
   }

   /**
    * addTo starts a missing key at fastutil's default of 0, so the first particle of a limit
    * stores 1. The shared lock keeps worker adds and main-thread removals from racing.
    */
   protected void updateCount(ParticleLimit limit, int change) {
      synchronized (lock) {
         this.trackedParticleCounts.addTo(limit, change);
      }
   }

   /**
    * Extraction stops at once when flashbackExtract cancels. Only types listed in RENDER_ORDER are
    * visited; missing or empty groups are skipped.
    */
   public void extract(ParticlesRenderState particlesRenderState, Frustum frustum, Camera camera, float partialTickTime) {
      CallbackInfo extractCallback = new CallbackInfo("extract", true);
        flashbackExtract(extractCallback);
        if (extractCallback.isCancelled()) { return; }
      CallbackInfo renderCallback = new CallbackInfo("extract", true);
        onRender(renderCallback);
        if (renderCallback.isCancelled()) { return; }
      setupViewDistance(particlesRenderState, frustum, camera, partialTickTime, null);
      for(ParticleRenderType particleRenderType : RENDER_ORDER) {
         ParticleGroup<?> particleGroup = this.particles.get(particleRenderType);
         if (particleGroup != null && !particleGroup.isEmpty()) {
            particlesRenderState.add(particleGroup.extractRenderState(frustum, camera, partialTickTime));
         }
      }
   }

   /**
    * Switching level, or passing null, drops every particle, queued particle, emitter and limit
    * count.
    */
   public void setLevel(net.minecraft.client.multiplayer.@org.jspecify.annotations.Nullable ClientLevel level) {
      this.level = level;
      this.clearParticles();
      this.trackingEmitters.clear();
   }

   /**
    * Sums only the group sizes, so particles still waiting in particlesToAdd are not counted.
    */
   public String countParticles() {
      return String.valueOf(this.particles.values().stream().mapToInt(ParticleGroup::size).sum());
   }

   /**
    * getInt returns the default 0 for a limit never counted, so an unseen limit has space whenever
    * its limit is above zero.
    */
   private boolean hasSpaceInParticleLimit(net.minecraft.core.particles.ParticleLimit limit) {
      return this.trackedParticleCounts.getInt(limit) < limit.limit();
   }

   /**
    * Limit counts are reset together with the particles, which keeps each count in step with the
    * live particles of its limit.
    */
   public void clearParticles() {
      this.particles.clear();
      this.particlesToAdd.clear();
      this.trackingEmitters.clear();
      this.trackedParticleCounts.clear();
   }

   /**
    * Runs from the static block after RENDER_ORDER is set. Copying the list into an ArrayList
    * makes it possible to add types later.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private static void fabricClassInit(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
       RENDER_ORDER = new java.util.ArrayList<>(RENDER_ORDER);
   }

   /**
    * Used only for render types that are not built in. When a factory is registered for the type,
    * its group is returned and the default QuadParticleGroup is skipped.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void fabricCreateParticleGroup(net.minecraft.client.particle.ParticleRenderType type, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.client.particle.ParticleGroup<?>> cir) {
     Function factory = ParticleGroupRegistryImpl.INSTANCE.getFactory(type);

     if (factory != null) {
       cir.setReturnValue((ParticleGroup<?>) factory.apply(this));
     }
   }

   /**
    * Applies only while an editor state is active. Particles are rejected when replay particle
    * rendering is off, or when the type's identifier string, such as "minecraft:flame", is in the
    * filtered set.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "com.moulberry.flashback.mixin.visuals.MixinParticleEngine", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   public void flashbackCreateParticle(ParticleOptions particleOptions, double x, double y, double z, double velocityX, double velocityY, double velocityZ, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Particle> cir) {
     EditorState editorState = EditorStateManager.getCurrent();
     if (editorState != null) {
       if (!editorState.replayVisuals.renderParticles) {
         cir.setReturnValue(null);
         return;
       }

       if (!editorState.filteredParticles.isEmpty()) {
         ParticleType<?> particleType = particleOptions.getType();
         Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleType);
         if (particleTypeId != null) {
           if (editorState.filteredParticles.contains(particleTypeId.toString())) {
             cir.setReturnValue(null);
           }
         }
       }
     }
   }

   /**
    * Cancelling here makes extract return before any group is drawn, while ticking goes on.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "com.moulberry.flashback.mixin.visuals.MixinParticleEngine", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   public void flashbackExtract(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
     EditorState editorState = EditorStateManager.getCurrent();
     if (editorState != null) {
       if (!editorState.replayVisuals.renderParticles) {
         ci.cancel();
       }
     }
   }

   /**
    * Light cache shared with particles through particle_core_getCache. It is volatile so that
    * threads ticking particles see the map that clearCache puts in place.
    */
   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap<>(64, 0.75f);

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   public ConcurrentHashMap particle_core_getCache() {
      return cachedLightMap;
   }

   /**
    * Swaps in a new map instead of clearing the old one, sized from the last count. A tick that
    * cached 200 entries starts the next with an initial capacity of 200.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void clearCache(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
      cachedLightMap = new ConcurrentHashMap<>(cachedLightMap.size(), 0.75F);
   }

   /**
    * Builds a particle through makeParticle only, without the filter chain of createParticle and
    * without queueing it; the caller owns the result.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @Override
   public Particle particle_core_createSafe(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
      return particle_core_makeParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
   }

   /**
    * Static, so every engine instance shares one stored frustum.
    */
   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private static Frustum cachedFrustum;

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @Override
   public void particle_core_setFrustum(Frustum frustum) {
      cachedFrustum = frustum;
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @Override
   public Frustum particle_core_getFrustum() {
      return cachedFrustum;
   }

   /**
    * Reads the particle from the callback's return value; null results are ignored. Particles of
    * configured types are marked through the FrustumBlacklisted interface.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void setupBlacklistForParticle(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable cir) {
      Particle part = (Particle) cir.getReturnValue();
      if (part != null) {
         if (PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.getType())) {
            ((FrustumBlacklisted) part).particle_core_setBlacklisted();
         }
      }

   }

   /**
    * Three separate checks: the global disable switch, membership in the excluded_particles tag,
    * and a per-type spawn setting. Any check that fails sets null, which cancels creation.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void excludeAndChanceParticles(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable cir) {
      // If particles are disabled, cancel the creation
      if (PcConfig.INSTANCE.getImpl().getDisableParticles().get()) {
         cir.setReturnValue(null);
      }

      if (BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(parameters.getType()).is(tag)) {
         cir.setReturnValue(null);
      }

      if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.getType())) {
         cir.setReturnValue(null);
      }
   }

   /**
    * Tag of particle types that excludeAndChanceParticles always rejects.
    */
   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private final TagKey tag = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));

   /**
    * Supplies a dedicated group for the water-splash render type before the built-in cases are
    * checked.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "com.leclowndu93150.particular.mixin.ParticleEngineMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void onCreateParticleGroup(ParticleRenderType renderType, CallbackInfoReturnable<ParticleGroup<?>> cir) {
      if (renderType == WaterSplashParticle.WATER_SPLASH_TYPE) {
         cir.setReturnValue(new WaterSplashParticle.WaterSplashParticleGroup(this));
      }
   }


   /**
    * Modifies the particle in place and returns the same reference; null is passed through
    * untouched.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.mehvahdjukaar.polytone.mixins.ParticleEngineMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.jetbrains.annotations.Nullable
   public Particle applyPolytoneModifiers(@org.jetbrains.annotations.Nullable Particle original, ParticleOptions particleData) {
      if (original != null) {
         // edits the particle
         Polytone.PARTICLE_MODIFIERS.maybeModify(particleData, level, original);
      }
      return original;
   }


   /**
    * With particles switched off globally every creation is rejected. Otherwise the per-type map
    * decides, and a type not yet in the map is stored as true and allowed.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   public void sodiumExtraAddParticle(ParticleOptions particleOptions, double x, double y, double z, double velocityX, double velocityY, double velocityZ, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Particle> cir) {
     if (SodiumExtraClientMod.options().particleSettings.particles) {
       Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());
       if (!SodiumExtraClientMod.options().particleSettings.otherMap.computeIfAbsent(particleTypeId, k -> true)) {
         cir.setReturnValue(null);
       }
     } else {
       cir.setReturnValue(null);
     }
   }

   /**
    * Acts only on SingleQuadParticle. BlockPos.containing floors each coordinate, so (1.7, -0.2,
    * 3.0) samples the water colour at block (1, -1, 3) for the types listed by the loaded pack.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void modifyColor(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable cir, Particle particle) {
      if (particle instanceof SingleQuadParticle sqParticle) {
         ParticleType<?> type = options.getType();

         if (ModConfigs.GENERAL.particleCullingBlocklist.get().contains(type)) {
            ((ParticleAccessor) particle).subtleEffects$ignoresCulling();
         }

         if (BCWPPackManager.isPackLoaded()) {
            if (BCWPPackManager.BIOME_COLORED_PARTICLES.contains(type)) {
               Util.setColorFromHex(sqParticle, BiomeColors.getAverageWaterColor(this.level, BlockPos.containing(x, y, z)));
            }
         }
      }
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager", priority = 1200, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void onRender(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
      if (this.particles.isEmpty()) ci.cancel();
   }

   /**
    * A single static monitor shared by all engine instances, so queue adds from any instance
    * happen one at a time.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @Unique
   private static final Object lock = new Object() {
   };

   /**
    * Particle classes found to fail off the main thread. Members are never removed, so from then
    * on every instance of such a class is ticked by finalizeParticles instead.
    */
   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private static final Set unsafeParticles = ConcurrentHashMap.newKeySet();

   static {
      fabricClassInit(null);
   }

   /**
    * Wraps the IdentityHashMap built by the passed operation in a SynchronizedIdentityHashMap,
    * which is what the particles field holds.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private IdentityHashMap setupSynchronizedParticleMap(Operation original) {
      return new SynchronizedIdentityHashMap((IdentityHashMap)original.call());
   }

   /**
    * Runs the queue add under the shared lock and returns the queue's add result.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private boolean synchronizeParticleAdds(Queue instance, Object e, Operation original) {
      synchronized (lock) {
         return (boolean)original.call(instance,e);
      }
   }

   /**
    * When asynchronous ticking is on, the lambda from tick is not used. Groups larger than 35% of
    * the per-sheet maximum are ticked on the common pool, and the rest are ticked here. With a
    * maximum of 1000 the threshold is 350: a group of 400 goes asynchronous and a group of 300
    * stays synchronous. The two conditions are exact opposites, so each group is ticked once. Any
    * exception, including one rethrown from a worker and wrapped by join, turns asynchronous
    * ticking off for later ticks.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void asyncParticleTicking(Map instance, BiConsumer v, Operation original) {
      if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
         original.call(instance, v);
         return;
      }
      try {
         var entrySet = particles.entrySet();

         // Holding the map's monitor for the whole pass keeps other synchronized map operations
         // out until every group has been ticked and finalized.
         synchronized (particles) {
            List<CompletableFuture<TickResult.Results>> futures = new ArrayList<>(entrySet.size());
            float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35f;

            for (var entry : entrySet) {
               net.minecraft.util.profiling.Profiler.get().push(entry.getKey().toString());
               if (!entry.getValue().isEmpty() && threshold < entry.getValue().size()) {
                  futures.add(CompletableFuture.supplyAsync(() -> this.asyncTickParticles(entry.getValue())));
               }
            }

            for (var entry : entrySet) {
               if (entry.getValue().isEmpty() || threshold >= entry.getValue().size()) {
                  this.syncTickParticles(entry.getValue());
                  net.minecraft.util.profiling.Profiler.get().pop();
               }
            }

            //wait for results
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            for (var future : futures) {

               this.finalizeParticles(future.join());
               net.minecraft.util.profiling.Profiler.get().pop();
            }
         }
      } catch (Exception e) {
         PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
         PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
      }
   }

   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void syncTickParticles(ParticleGroup particleGroup) {
      particleGroup.tickParticles();
   }

   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private TickResult.Results asyncTickParticles(ParticleGroup particleCollection) {
      Consumer<Particle> tick = ((ParticleGroupAccessor)particleCollection)::callTickParticle;

      List<TickResult> results = particleCollection.getAll().parallelStream()
        .map(p -> tickParticleSafe(tick, (Particle) p)).toList();

      return new TickResult.Results(results, particleCollection);
   }

   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private TickResult tickParticleSafe(Consumer tick, Particle particle) {
      try {
         if (unsafeParticles.contains(particle.getClass())) {
            return new TickResult(true, particle);
         }

         tick.accept(particle);
      } catch (ReportedException e) {
         if (e.getCause() != null) {
            var msg = e.getCause().getMessage();
            if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
               unsafeParticles.add(particle.getClass());
               return new TickResult(true, particle);
            }

            if (checkStackTrace(e.getCause())) {
               unsafeParticles.add(particle.getClass());
               return new TickResult(true, particle);
            }
         }
         throw e;
      }

      return new TickResult(false, particle);
   }

   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private boolean checkStackTrace(Throwable e) {
      var elements = e.getStackTrace();
      if (elements.length == 0) return false;
      var clazz = elements[0].getClassName();
      if (clazz.contains("ThreadingDetector") || clazz.contains("CheckedThreadLocalRandom")) {
         return true;
      }

      return false;
   }

   @Unique
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void finalizeParticles(TickResult.Results result) {
      int failures = 0;
      for (var tr : result.results()) {
         if (tr.failure()) {
            failures += 1;
            ((ParticleGroupAccessor)result.originalCollection()).callTickParticle(tr.particle());
         }
      }
      if (failures > result.originalCollection().getAll().size() * 2 / 3) {
         PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
         PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
      }

      var iterator = result.originalCollection().getAll().iterator();
      while (iterator.hasNext()) {
         Particle particle = (Particle) iterator.next();
         if (particle.isAlive()) continue;

         particle.getParticleLimit().ifPresent(limit -> this.updateCount(limit, -1));
         iterator.remove();
      }
   }

   /**
    * Runs at the start of extract, before any group is visited.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin", priority = 100000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   private void setupViewDistance(ParticlesRenderState batch, Frustum frustum, Camera camera, float tickProgress, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
      PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
   }

   /**
    * These static accessors read or replace RENDER_ORDER. A list passed to a setter is stored as
    * given, so extract walks that list from then on.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor("RENDER_ORDER")
   public static java.util.List getParticleRenderTypes() {
      return RENDER_ORDER;
   }

   /**
    * Exposes the private makeParticle to particle_core_createSafe.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Invoker("makeParticle")
   public Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
      return makeParticle(options, x, y, z, xa, ya, za);
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.mehvahdjukaar.polytone.mixins.fabric.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor("RENDER_ORDER")
   public static void setPolytoneRenderOrder(java.util.List list) {
      RENDER_ORDER = list;
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "net.mehvahdjukaar.polytone.mixins.fabric.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor("RENDER_ORDER")
   @org.spongepowered.asm.mixin.Final
   public static java.util.List getPolytoneRenderOrder() {
      return RENDER_ORDER;
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor
   public static java.util.List getRenderOrder() {
      return RENDER_ORDER;
   }

   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor
   public static void setRenderOrder(java.util.List<ParticleRenderType> list) {
      RENDER_ORDER = list;
   }

   /**
    * Returns the live particle map itself, so changes made through it affect ticking and
    * extraction.
    */
   @org.spongepowered.asm.mixin.transformer.meta.MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "8a57b143-a61c-4fd7-bc0b-20947f02fb51")
   @org.spongepowered.asm.mixin.gen.Accessor
   public Map getParticles() {
      return particles;
   }

   // Original operations handed to the wrapping handlers, called with their packed arguments
   private static IdentityHashMap newIdentityHashMapOperation(Object[] args) {
      WrapOperationRuntime.checkArgumentCount(args, 0, "[]");
      return Maps.newIdentityHashMap();
   }

   /**
    * Returns the queue's add result boxed, which synchronizeParticleAdds unboxes.
    */
   private static Boolean queueAddOperation(Object[] args) {
      WrapOperationRuntime.checkArgumentCount(args, 2, "[java.util.Queue, java.lang.Object]");
      return ((Queue) args[0]).add(args[1]);
   }

   /**
    * Calls forEach on the given map with the given BiConsumer, used when asynchronous ticking is
    * off.
    */
   private static Void mapForEachOperation(Object[] args) {
      WrapOperationRuntime.checkArgumentCount(args, 2, "[java.util.Map, java.util.function.BiConsumer]");
      ((Map) args[0]).forEach((BiConsumer) args[1]);
      return null;
   }

}
