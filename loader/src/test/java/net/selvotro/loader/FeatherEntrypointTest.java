/*
 * Drives FeatherEntrypoint.inject against test-host game folders, with a recording window in place
 * of the real one. The first test checks downloaded assets, the Feather mod jar, libraries on
 * Knot's class path and the natives, then a second start that repairs a stale native. Another
 * checks that the client-local property leaves the mod jar undownloaded. The last test walks each
 * error path and expects the message shown, exit code 0 queued and Feather not loaded.
 */
package net.selvotro.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.selvotro.loader.ui.WindowRenderer;
import net.selvotro.loader.util.json.LoaderIndex;
import net.selvotro.stubs.TestHost;

import org.junit.jupiter.api.Test;

import static net.selvotro.stubs.TestHost.VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatherEntrypointTest {

    /**
     * Every platform name, so the platform check passes on any host.
     */
    private static final List<String> ALL_PLATFORMS = List.of("linux", "linux-arm", "osx", "windows");
    /**
     * The platform name this host is expected to report in the unsupported-platform error:
     * linux-arm on aarch64, linux otherwise.
     */
    private static final String OS = System.getProperty("os.arch").equals("aarch64") ? "linux-arm" : "linux";

    /**
     * Records what the injection shows; it is never run, so it ends no process.
     */
    private static class RecordingWindow extends WindowRenderer {

        /**
         * Synchronized so status calls from any thread add entries without loss.
         */
        final List<String> shown = Collections.synchronizedList(new ArrayList<>());
        /**
         * Shadows the parent's private counter, which the overridden progress() never touches.
         */
        final AtomicInteger progress = new AtomicInteger();
        volatile int total;
        volatile Integer exitCode;
        volatile boolean closed;

        @Override
        public void status(String status) {
            shown.add(status);
        }

        @Override
        public void statusSubtitle(String subtitle) {
            shown.add(subtitle);
        }

        @Override
        public void error(String error) {
            shown.add("error: " + error);
        }

        @Override
        public void setTotalProgress(int total) {
            this.total = total;
        }

        @Override
        public void progress() {
            progress.incrementAndGet();
        }

        @Override
        public void queueTermination(int code) {
            exitCode = code;
        }

        @Override
        public void close() {
            closed = true;
        }

    }

    private RecordingWindow window;

    /**
     * Launches a game of the given version with the given mods, then injects into it.
     */
    private Path inject(String gameVersion, List<String> platforms, Object... mods) throws Exception {
        return inject(platforms, TestHost.launch(gameVersion, mods));
    }

    private Path inject(List<String> platforms, Path game) {
        // Building the window sets WindowRenderer.INSTANCE to it, so the injection reports here.
        window = new RecordingWindow();
        // Only the supported platforms are filled in the index.
        LoaderIndex index = new LoaderIndex();
        index.supportedPlatforms = platforms;
        new FeatherEntrypoint().inject(index);
        return game;
    }

    /**
     * The default launch has a fabric-api mod, so the Fabric-API check passes.
     */
    private Path inject(List<String> platforms) throws Exception {
        return inject(VERSION, platforms, "fabric-api.jar", TestHost.mod("fabric-api", ""));
    }

    @Test
    void downloadsAssetsLibrariesAndNativesThenInjectsFeather() throws Exception {
        TestHost.launcherFiles(VERSION);
        Path game = inject(ALL_PLATFORMS);

        assertEquals("asset lang/en_us.json", Files.readString(game.resolve("feather/assets/lang/en_us.json")));
        assertTrue(Files.exists(game.resolve("feather/assets/textures/logo.txt")));
        assertTrue(Files.exists(game.resolve("feather-loader/mod/1.20.1/feather-fabric-1.20.1-2.0.jar")));
        assertTrue(TestHost.knotClassPath().contains(game.resolve("libraries/java/feather-lib.jar").toUri().toURL()));
        // Only listed libraries for this platform are expected; the Windows and game libraries
        // must not be fetched.
        assertFalse(Files.exists(game.resolve("libraries/java/windows-lib.jar")));
        assertFalse(Files.exists(game.resolve("libraries/java/game-lib.jar")));

        Path natives = game.resolve("natives");
        assertTrue(Files.isExecutable(natives.resolve("liblisted.so")));
        // A native not in the list is skipped.
        assertFalse(Files.exists(natives.resolve("unlisted.so")));
        assertTrue(Files.isExecutable(natives.resolve("libwhole.so")));
        // A native whose name points outside the natives folder must not be written there.
        assertFalse(Files.exists(game.resolve("escaped.so")));

        assertTrue(FabricLoaderImpl.INSTANCE.isModLoaded("feather"));
        // Each counted step must have reported progress, so the bar ends full.
        assertEquals(window.total, window.progress.get());
        assertTrue(window.closed);
        assertEquals(List.of("Launching Feather..."), window.shown);

        // The next start replaces a listed native that no longer matches its hash
        Files.writeString(natives.resolve("liblisted.so"), "stale");
        // A new Knot launch comes before injecting again into the same game folder.
        KnotClient.launch();
        inject(ALL_PLATFORMS, game);
        // The stale file's hash no longer matches, so the listed content is written back.
        assertEquals("listed", Files.readString(natives.resolve("liblisted.so")));
        assertTrue(window.closed);
    }

    @Test
    void keepsTheFeatherModAsItIsWithTheClientLocalFlag() throws Exception {
        TestHost.launcherFiles(VERSION);
        System.setProperty("feather.loader.client.local", "true");
        try {
            Path game = inject(ALL_PLATFORMS);
            assertFalse(Files.exists(game.resolve("feather-loader/mod/1.20.1/feather-fabric-1.20.1-2.0.jar")));
            assertTrue(Files.exists(game.resolve("libraries/java/feather-lib.jar")));
        } finally {
            System.clearProperty("feather.loader.client.local");
        }
    }

    @Test
    void showsWhyItCannotLaunch() throws Exception {
        TestHost.launcherFiles(VERSION);
        // The version 0.0.1 has no metadata among the launcher files.
        assertShown(inject("0.0.1", ALL_PLATFORMS), "error: Unable to find game metadata for version 0.0.1");
        // An empty platform list rejects this host's platform by name.
        assertShown(inject(List.of()), "error: " + OS + " is currently not supported!");

        // A missing asset file fails the asset download as a whole.
        TestHost.unserve("https://assets.modcdn.example/textures/logo.txt");
        assertShown(inject(ALL_PLATFORMS), "error: Unable to download assets");
        // Without the version index the asset list itself cannot be fetched.
        TestHost.unserve(TestHost.VERSION_INDEX);
        assertShown(inject(ALL_PLATFORMS), "error: Failed to fetch assets");

        // Serves the launcher files again so the next failures come from later steps.
        TestHost.launcherFiles(VERSION);
        // The launch has no mods, so the Fabric-API check fails before a download list is served.
        assertShown(inject(VERSION, ALL_PLATFORMS), "error: Please install Fabric-API for 1.20.1");
        String fabricApi = "https://loader.modclient.example/files/fabric-api-1.0.jar";
        // Once a Fabric-API URL is listed for 1.20.1, the jar is downloaded into mods and a
        // restart is asked for instead of an error.
        TestHost.serve(TestHost.FABRIC_API_LIST, "{\"1.20.1\": {\"url\": \"" + fabricApi + "\"}}");
        TestHost.serve(fabricApi, TestHost.mod("fabric-api", ""));
        Path game = inject(VERSION, ALL_PLATFORMS);
        assertShown(game, "Fabric-API automatically downloaded,", "please restart Feather");
        assertTrue(Files.exists(game.resolve("mods/fabric-api-1.0.jar")));

        // Saved and restored in finally, since the property is global to the JVM.
        String javaVersion = System.getProperty("java.specification.version");
        try {
            System.setProperty("java.specification.version", "11");
            assertShown(inject(ALL_PLATFORMS), "error: Java 17 or higher is required", "You are currently using Java 11");
            // "1.8" is expected to be reported as an undeterminable version, not parsed as 8 or 1.
            System.setProperty("java.specification.version", "1.8");
            assertShown(inject(ALL_PLATFORMS), "error: Unable to determine Java Version");
        } finally {
            System.setProperty("java.specification.version", javaVersion);
        }
    }

    private void assertShown(Path game, String... shown) {
        // The full sequence must match, so an extra status line also fails the test.
        assertEquals(List.of(shown), window.shown);
        // Every failure path queues exit code 0.
        assertEquals(0, window.exitCode);
        assertFalse(FabricLoaderImpl.INSTANCE.isModLoaded("feather"));
    }

}
