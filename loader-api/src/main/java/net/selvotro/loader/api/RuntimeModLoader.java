/*
 * Registers mods with the Fabric loader and Mixin at runtime. Callers add candidates with addMod,
 * then call injectMods, which uses reflection on FabricLoaderImpl's private addMod method and its
 * entrypoint storage and adapter map fields, and then finishModLoading, which adds code to the
 * launcher class path and queues client mixin configs. The candidates and mods lists grow in step,
 * so both steps walk mods in the order they were added. forceMixinEntry separately reaches into
 * the target class loader's mixin processor so queued configs get selected and prepared.
 */
package net.selvotro.loader.api;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;

import org.spongepowered.asm.launch.GlobalProperties;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;

public class RuntimeModLoader {

    /**
     * Containers with this id, like builtin ones, are not added to the class path in
     * finishModLoading.
     */
    public static final String MOD_ID = "fabricloader";
    protected List<ModCandidateImpl> candidates = new ArrayList<>();
    protected List<ModContainerImpl> mods = new ArrayList<>();
    /**
     * Keyed by mod id and by every id the mod provides; a later mod with the same id or provided
     * id replaces the earlier entry.
     */
    protected final Map<String, ModContainerImpl> modMap = new HashMap<>();

    /**
     * Wraps the candidate in a container right away; the candidate itself is kept for injectMods,
     * the container for entrypoints, class path and mixins.
     */
    public void addMod(ModCandidateImpl candidate) throws ModResolutionException {
        ModContainerImpl container = new ModContainerImpl(candidate);

        candidates.add(candidate);
        mods.add(container);
        modMap.put(candidate.getId(), container);
        for (String provides : candidate.getProvides()) {
            modMap.put(provides, container);
        }
    }

    /**
     * Each mod must already have been passed to addMod. All candidates are registered first
     * through the loader's private addMod method, then deprecated initializers are stored with the
     * mod's old-style language adapter and each entrypoint is stored per key together with the
     * loader's adapter map.
     */
    public void injectMods() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        Method addMod = FabricLoaderImpl.INSTANCE.getClass().getDeclaredMethod("addMod", ModCandidateImpl.class);
        addMod.setAccessible(true);
        for (ModCandidateImpl candidate : candidates) {
            addMod.invoke(FabricLoaderImpl.INSTANCE, candidate);
        }

        Field entrypointStorage = FabricLoaderImpl.INSTANCE.getClass().getDeclaredField("entrypointStorage");
        entrypointStorage.setAccessible(true);

        Field adapterMapField = FabricLoaderImpl.INSTANCE.getClass().getDeclaredField("adapterMap");
        adapterMapField.setAccessible(true);

        Map<String, LanguageAdapter> adapterMap = (Map<String, LanguageAdapter>) adapterMapField.get(FabricLoaderImpl.INSTANCE);
        EntrypointStorage storage = (EntrypointStorage) entrypointStorage.get(FabricLoaderImpl.INSTANCE);
        for (ModContainerImpl mod : mods) {
            try {
                for (String in : mod.getInfo().getOldInitializers()) {
                    String adapter = mod.getInfo().getOldStyleLanguageAdapter();

                    storage.addDeprecated(mod, adapter, in);
                }

                for (String key : mod.getInfo().getEntrypointKeys()) {
                    for (EntrypointMetadata in : mod.getInfo().getEntrypoints(key)) {
                        storage.add(mod, key, in, adapterMap);
                    }
                }
            } catch (Exception e) {
                // A failure for one mod stops the loop and is rethrown with its name and origin,
                // so later mods get no entrypoints although every candidate was already added
                // above.
                throw new RuntimeException(String.format("Failed to setup mod %s (%s)", mod.getInfo().getName(), mod.getOrigin()), e);
            }
        }
    }

    /**
     * Must follow injectMods. Only client mixin configs are read, because EnvType.CLIENT is fixed
     * here.
     */
    public void finishModLoading() {
        for (ModContainerImpl mod : mods) {
            // Example: a container with id fabricloader or metadata type builtin keeps the class
            // path untouched, while any other mod has each of its code source paths appended to
            // the launcher class path.
            if (!mod.getMetadata().getId().equals(MOD_ID) && !mod.getMetadata().getType().equals("builtin")) {
                for (Path path : mod.getCodeSourcePaths()) {
                    FabricLauncherBase.getLauncher().addToClassPath(path);
                }
            }

            for (String config : mod.getMetadata().getMixinConfigs(EnvType.CLIENT)) {
                try {
                    Logger.LOGGER.info("Loading mixin config {} for mod {}", config, mod.getMetadata().getId());
                    Mixins.addConfiguration(config);
                    // Add the config to Mixin's pending config queue as well
                    GlobalProperties.Keys key = GlobalProperties.Keys.of(GlobalProperties.Keys.CONFIGS + ".queue");
                    // The queue set must already be stored under this key; it is changed in place
                    // and put back.
                    Set<Config> mixinConfigs = GlobalProperties.get(key);

                    mixinConfigs.add(Config.create(config, MixinEnvironment.getDefaultEnvironment()));
                    GlobalProperties.put(key, mixinConfigs);
                } catch (Throwable t) {
                    // Any failure, errors included, stops loading and names the failing config and
                    // mod.
                    throw new RuntimeException(String.format("Error creating Mixin config %s for mod %s", config, mod.getMetadata().getId()), t);
                }
            }
        }

        setupMods();
    }

    /**
     * Static and independent of any instance: it needs the launcher's target class loader to have
     * a private getDelegate method whose result holds a mixinTransformer field. Every reflective
     * failure is wrapped in one RuntimeException.
     */
    public static void forceMixinEntry() {
        try {
            ClassLoader knotClassLoader = FabricLauncherBase.getLauncher().getTargetClassLoader();
            Method getDelegate = knotClassLoader.getClass().getDeclaredMethod("getDelegate");
            getDelegate.setAccessible(true);
            Object knotDelegate = getDelegate.invoke(knotClassLoader);

            Field mixinTransformerField = knotDelegate.getClass().getDeclaredField("mixinTransformer");
            mixinTransformerField.setAccessible(true);

            Object transformer = mixinTransformerField.get(knotDelegate);

            Object mixinTransformer = transformer;
            // When the transformer is a wrapper class, the first declared field typed
            // IMixinTransformer is used instead; if none exists the wrapper is kept and the
            // processor lookup below throws, ending in the RuntimeException.
            if (!transformer.getClass().getName().equals("org.spongepowered.asm.mixin.transformer.MixinTransformer")) {
                Logger.LOGGER.warn("Detected different MixinTransformer ({}), Feather-Loader may not work.", transformer.getClass().getName());

                for (Field field : transformer.getClass().getDeclaredFields()) {
                    if (field.getType().getName().equals("org.spongepowered.asm.mixin.transformer.IMixinTransformer")) {
                        Logger.LOGGER.info("Found MixinTransformer (field {}), continuing injector...", field.getName());
                        field.setAccessible(true);
                        mixinTransformer = field.get(transformer);
                        break;
                    }
                }
            }


            Field processorField = mixinTransformer.getClass().getDeclaredField("processor");
            processorField.setAccessible(true);

            Object processor = processorField.get(mixinTransformer);

            // selectConfigs runs first and prepareConfigs second, both for the current Mixin
            // environment.
            MixinEnvironment currentEnvironment = MixinEnvironment.getCurrentEnvironment();

            Class<?> processorClazz = processor.getClass();
            Method selectConfigsMethod = processorClazz.getDeclaredMethod("selectConfigs", MixinEnvironment.class);
            selectConfigsMethod.setAccessible(true);
            selectConfigsMethod.invoke(processor, currentEnvironment);

            // The two-parameter prepareConfigs is tried first with the processor's own extensions
            // field; only a missing method falls back, while a missing extensions field goes to
            // the outer handler.
            try {
                Method prepareConfigsMethod = processorClazz.getDeclaredMethod("prepareConfigs", MixinEnvironment.class, Extensions.class);
                prepareConfigsMethod.setAccessible(true);

                Field extensionsField = processorClazz.getDeclaredField("extensions");
                extensionsField.setAccessible(true);

                Object extensions = extensionsField.get(processor);
                prepareConfigsMethod.invoke(processor, currentEnvironment, extensions);
            } catch (NoSuchMethodException e) {
                // Fall back to the prepareConfigs variant without the Extensions parameter
                Method prepareConfigsMethod = processorClazz.getDeclaredMethod("prepareConfigs", MixinEnvironment.class);
                prepareConfigsMethod.setAccessible(true);

                prepareConfigsMethod.invoke(processor, currentEnvironment);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to setup Mixin environment", e);
        }
    }

    private void setupMods() {
        for (ModContainerImpl mod : mods) {
            try {
                for (String in : mod.getInfo().getOldInitializers()) {
                    String adapter = mod.getInfo().getOldStyleLanguageAdapter();
                }

                for (String key : mod.getInfo().getEntrypointKeys()) {
                    for (EntrypointMetadata metadata : mod.getInfo().getEntrypoints(key)) {
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format("Failed to setup mod %s (%s)", mod.getInfo().getName(), mod.getOrigin()), e);
            }
        }
    }
}
