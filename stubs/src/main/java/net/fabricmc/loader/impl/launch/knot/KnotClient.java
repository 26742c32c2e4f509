// Stand-in for the game's start under Fabric Loader (Knot): sets up the loader and its mods, calls the
// preLaunch entrypoints, then, standing in for the game, the main and client entrypoints, and prints
// the loaded mods.
package net.fabricmc.loader.impl.launch.knot;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClient extends FabricLauncherBase {

    private static IMixinTransformer mixinTransformer;
    private final KnotClassLoader classLoader;

    private KnotClient() {
        classLoader = new KnotClassLoader(KnotClient.class.getClassLoader(), mixinTransformer);
    }

    public static void main(String[] args) throws Exception {
        FabricLoaderImpl loader = launch();
        loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        System.out.println("Loaded mods:");
        for (ModContainerImpl mod : loader.getAllMods()) {
            System.out.println("  " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString());
        }
        System.exit(0);
    }

    /**
     * Game dir = the working dir, game version from fabric.gameVersion; Mixin is set up once per
     * process (phase DEFAULT, so configs are selected), then a new Knot class loader and the mods.
     */
    public static synchronized FabricLoaderImpl launch() throws ReflectiveOperationException, ModResolutionException {
        if (mixinTransformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            mixinTransformer = MixinServiceKnot.transformerFactory.createTransformer();
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        }
        new KnotClient();
        FabricLoaderImpl.INSTANCE.load(Path.of(System.getProperty("user.dir")), System.getProperty("fabric.gameVersion"));
        return FabricLoaderImpl.INSTANCE;
    }

    @Override
    public void addToClassPath(Path path) {
        classLoader.addPath(path);
    }

    @Override
    public ClassLoader getTargetClassLoader() {
        return classLoader;
    }

}
