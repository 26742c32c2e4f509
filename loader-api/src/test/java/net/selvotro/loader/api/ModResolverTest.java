/*
 * Tests how Feather mod jars in the game's feather-loader/mod/<version> folder are resolved. After
 * resolveFeather and forceMixinEntry the test checks that the loader has the mod, its entrypoint,
 * the jar on Knot's class path, the access-widener target and the prepared Mixin config. A second
 * test covers the development flag and a mod whose access widener is missing. The prepared configs
 * are read by reflection along Knot's delegate, mixin transformer and processor.
 */
package net.selvotro.loader.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.selvotro.stubs.TestHost;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModResolverTest {

    /**
     * Creates the per-version mod folder if needed and returns it, so each call is idempotent.
     */
    private static Path featherMods(Path game) throws Exception {
        return Files.createDirectories(game.resolve("feather-loader/mod/" + TestHost.VERSION));
    }

    @Test
    void injectsFeatherJarsAndPreparesTheirMixinConfigs() throws Exception {
        Path game = TestHost.launch(TestHost.VERSION);
        // Only the jar named in the feather-fabric-1.20.1-… pattern is expected to load; other.jar
        // in the same folder must stay unloaded.
        Path feather = Files.write(featherMods(game).resolve("feather-fabric-1.20.1-2.0.jar"), TestHost.featherMod());
        Files.write(featherMods(game).resolve("other.jar"), TestHost.mod("other", ""));

        ModResolver.resolveFeather(game);
        // Runs after resolveFeather, because the Mixin configs checked below are prepared only
        // once the mod is in.
        RuntimeModLoader.forceMixinEntry();

        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        assertTrue(loader.isModLoaded("feather"));
        assertFalse(loader.isModLoaded("other"));
        assertEquals(1, loader.getEntrypoints("feather", Object.class).size());
        assertTrue(TestHost.knotClassPath().contains(feather.toUri().toURL()));
        // The access-widener entry of the feather mod must reach the loader's shared widener
        // through loadAccessWideners.
        assertTrue(loader.getAccessWidener().getTargets().contains("net.minecraft.client.main.Main"));
        assertTrue(preparedMixinConfigs().contains("feather.mixins.json"));
    }

    @Test
    void injectsDevelopmentJarsAndNamesAModWhoseAccessWidenerIsMissing() throws Exception {
        // With the development flag, a jar outside the feather-fabric naming still loads.
        System.setProperty("fabric.development", "true");
        try {
            Path game = TestHost.launch(TestHost.VERSION);
            Files.write(featherMods(game).resolve("feather-dev.jar"), TestHost.mod("feather-dev", ""));
            ModResolver.resolveFeather(game);
            assertTrue(FabricLoaderImpl.INSTANCE.isModLoaded("feather-dev"));
        } finally {
            // Cleared in finally so later tests never run in development mode.
            System.clearProperty("fabric.development");
        }

        Path game = TestHost.launch(TestHost.VERSION);
        // This mod names an access-widener file it does not contain, so reading it throws.
        Files.write(featherMods(game).resolve("feather-fabric-1.20.1-broken.jar"), TestHost.mod("broken", ", \"accessWidener\": \"missing.accesswidener\""));
        RuntimeException error = assertThrows(RuntimeException.class, () -> ModResolver.resolveFeather(game));
        // The message format in loadAccessWideners puts the mod id "broken" into the error.
        assertTrue(error.getMessage().contains("broken"), error.getMessage());
    }

    /**
     * The names of the configs that the Mixin processor has prepared, reached as forceMixinEntry
     * reaches the processor.
     */
    @SuppressWarnings("unchecked")
    private static List<String> preparedMixinConfigs() throws Exception {
        // The chain of private members, delegate then mixinTransformer then processor then
        // configs, must match Knot's internals or the lookup throws.
        ClassLoader knot = FabricLauncherBase.getLauncher().getTargetClassLoader();
        Method getDelegate = knot.getClass().getDeclaredMethod("getDelegate");
        getDelegate.setAccessible(true);
        Object processor = field(field(getDelegate.invoke(knot), "mixinTransformer"), "processor");
        return ((List<IMixinConfig>) field(processor, "configs")).stream().map(IMixinConfig::getName).toList();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

}
