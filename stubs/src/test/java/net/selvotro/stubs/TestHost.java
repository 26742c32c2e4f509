package net.selvotro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.apache.commons.codec.digest.DigestUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: the CDN stand-in on port 443 over a temporary folder, files served by URL, zips, and
 * the stand-in game started in a fresh game folder.
 */
public final class TestHost {

    public static final String VERSION = "1.20.1";
    public static final String VERSION_INDEX = "https://launcher.modclient.example/release/version_index.json";
    public static final String FABRIC_API_LIST = "https://loader.modclient.example/fabric_api.json";
    private static Path cdnRoot;

    public static synchronized Path cdn() throws Exception {
        if (cdnRoot == null) {
            cdnRoot = Files.createTempDirectory("cdn");
            CdnServer.start(cdnRoot, 443);
        }
        return cdnRoot;
    }

    /**
     * Serves the body at the URL and gives its SHA-1.
     */
    public static String serve(String url, byte[] body) throws Exception {
        Path file = file(url);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        return DigestUtils.sha1Hex(body);
    }

    public static String serve(String url, String body) throws Exception {
        return serve(url, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void unserve(String url) throws Exception {
        Files.deleteIfExists(file(url));
    }

    private static Path file(String url) throws Exception {
        URI uri = URI.create(url);
        return cdn().resolve(uri.getHost()).resolve(uri.getPath().substring(1));
    }

    /**
     * A zip (or jar) of entry names and their text, in pairs.
     */
    public static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] mod(String id, String extraJson, String... files) throws IOException {
        String json = "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0.0\"" + extraJson + "}";
        String[] entries = new String[files.length + 2];
        entries[0] = "fabric.mod.json";
        entries[1] = json;
        System.arraycopy(files, 0, entries, 2, files.length);
        return zip(entries);
    }

    /**
     * A Feather client mod: a client mixin config, an access widener and an entrypoint.
     */
    public static byte[] featherMod() throws IOException {
        return mod("feather", ", \"entrypoints\": {\"feather\": [\"java.lang.Object\"]}, \"mixins\": [{\"config\": \"feather.mixins.json\", \"environment\": \"client\"}], \"accessWidener\": \"feather.accesswidener\"",
                "feather.mixins.json", "{\"required\": true, \"minVersion\": \"0.8\", \"package\": \"net.feather.mixin\", \"client\": []}",
                "feather.accesswidener", "accessWidener v2 intermediary\naccessible class net/minecraft/client/main/Main\n");
    }

    /**
     * A new game folder as the working dir, with these mods (file name, then bytes) in mods/ and
     * natives/ as the library path, and the stand-in game started in it.
     */
    public static Path launch(String gameVersion, Object... mods) throws Exception {
        Path game = Files.createTempDirectory("game");
        Files.createDirectories(game.resolve("mods"));
        for (int i = 0; i < mods.length; i += 2) {
            Files.write(game.resolve("mods").resolve((String) mods[i]), (byte[]) mods[i + 1]);
        }
        System.setProperty("user.dir", game.toString());
        System.setProperty("fabric.gameVersion", gameVersion);
        System.setProperty("java.library.path", game.resolve("natives").toString());
        KnotClient.launch();
        return game;
    }

    public static List<URL> knotClassPath() {
        return List.of(((URLClassLoader) FabricLauncherBase.getLauncher().getTargetClassLoader()).getURLs());
    }

    /**
     * The launcher's files for the game version: its version index entry and metadata, two assets,
     * the Feather mod, a Feather library, a library for another OS, one that isn't Feather's, the
     * natives for this machine (one zip with listed files, one whole, holding an entry that would
     * escape its folder), and a Fabric-API list without this version.
     */
    public static void launcherFiles(String gameVersion) throws Exception {
        String base = "https://launcher.modclient.example/release/" + gameVersion;
        serve(VERSION_INDEX, "{\"metadata\": [{\"name\": \"" + gameVersion + "-fabric\", \"info\": {\"url\": \"" + base + ".json\"}}]}");
        String assets = "[" + asset("lang/en_us.json") + ", " + asset("textures/logo.txt") + "]";
        serve(base + "-assets.json", assets);
        String mod = "feather-fabric-" + gameVersion + "-2.0.jar";
        serve(base + ".json", "{\"libraries\": ["
                + library("net/feather/" + mod, featherMod(), "\"classpath\": false")
                + ", " + library("feather-lib.jar", zip("lib.txt", "lib"), "\"classpath\": true")
                + ", " + library("windows-lib.jar", zip("lib.txt", "lib"), "\"rules\": [{\"action\": \"allow\", \"os\": {\"name\": \"windows\"}}]")
                + ", {\"name\": \"game-lib.jar\", \"url\": \"https://launcher.modclient.example/missing.jar\"}"
                + "], \"native_libraries\": ["
                + natives("listed.zip", zip("liblisted.so", "listed", "unlisted.so", "unlisted"), ", \"extracted_files\": [{\"name\": \"liblisted.so\", \"hash\": \"" + DigestUtils.sha1Hex("listed") + "\"}]")
                + ", " + natives("whole.zip", zip("libwhole.so", "whole", "../escaped.so", "escaped"), "")
                + "], \"assets_index\": {\"url\": \"" + base + "-assets.json\"}}");
        serve(FABRIC_API_LIST, "{}");
    }

    private static String asset(String name) throws Exception {
        return "{\"name\": \"" + name + "\", \"hash\": \"" + serve("https://assets.modcdn.example/" + name, "asset " + name) + "\"}";
    }

    private static String library(String name, byte[] jar, String extra) throws Exception {
        String url = "https://launcher.modclient.example/libraries/" + name;
        return "{\"name\": \"" + name + "\", \"url\": \"" + url + "\", \"sha1\": \"" + serve(url, jar) + "\", \"feather\": true, " + extra + "}";
    }

    private static String natives(String name, byte[] zip, String extra) throws Exception {
        String url = "https://launcher.modclient.example/natives/" + name;
        String sha1 = serve(url, zip);
        String entry = "{\"feather\": true, \"name\": \"" + name + "\", \"url\": \"" + url + "\", \"sha1\": \"" + sha1 + "\"" + extra + "}";
        return "{\"natives\": {\"linux\": " + entry + ", \"linux-arm\": " + entry + "}}";
    }

    /**
     * An edition's chain loading, run as the stand-in game runs it, with its index at indexUrl: a
     * library on the classpath (without a SHA-1 when librarySha1 is false), one off it, three
     * Fabric-loader implementations of which 0.15.0 fits the stand-in's 0.16.0, then Feather. A
     * second run keeps what matches its SHA-1; with the edition's local flag nothing is fetched.
     */
    public static void checkChainLoading(String edition, String indexUrl, boolean librarySha1) throws Exception {
        launcherFiles(VERSION);
        String cdn = "https://cdn.loader.example/chain/";
        byte[] library = zip("library.txt", "first");
        String sha1 = serve(cdn + "lib.jar", library);
        String loaders = Stream.of("0.17.0", "0.14.0", "0.15.0").map(minimum -> {
            try {
                String url = cdn + "api-" + minimum + ".jar";
                return "{\"minimumVersion\": \"" + minimum + "\", \"name\": \"api-" + minimum + ".jar\", \"url\": \"" + url + "\", \"sha1\": \"" + serve(url, zip("api", minimum)) + "\"}";
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.joining(", "));
        serve(indexUrl, "{\"chainLoader\": {\"version\": \"0.1.0\"}, \"supportedPlatforms\": [\"linux\", \"linux-arm\"], \"libraries\": ["
                + "{\"name\": \"lib.jar\", \"url\": \"" + cdn + "lib.jar\", \"sha1\": " + (librarySha1 ? "\"" + sha1 + "\"" : "null") + "}, "
                + "{\"name\": \"data.jar\", \"url\": \"" + cdn + "data.jar\", \"sha1\": \"" + serve(cdn + "data.jar", zip("data", "")) + "\", \"classpath\": false}"
                + "], \"fabricLoader\": [" + loaders + "]}");
        Path libs = launch(VERSION, "fabric-api.jar", mod("fabric-api", "")).resolve(edition + "-loader/libs");

        preLaunch();
        List<URL> classPath = knotClassPath();
        assertTrue(classPath.contains(libs.resolve("lib.jar").toUri().toURL()));
        assertTrue(Files.exists(libs.resolve("data.jar")));
        assertFalse(classPath.contains(libs.resolve("data.jar").toUri().toURL()));
        assertTrue(classPath.contains(libs.resolve("api-0.15.0.jar").toUri().toURL()));
        assertFalse(Files.exists(libs.resolve("api-0.14.0.jar")) || Files.exists(libs.resolve("api-0.17.0.jar")));
        assertTrue(FabricLoaderImpl.INSTANCE.isModLoaded("feather"));

        byte[] changed = zip("library.txt", "second");
        serve(cdn + "lib.jar", changed);
        KnotClient.launch();
        preLaunch();
        assertArrayEquals(librarySha1 ? library : changed, Files.readAllBytes(libs.resolve("lib.jar")));

        Files.delete(libs.resolve("lib.jar"));
        System.setProperty(edition + ".loader.local", "true");
        try {
            KnotClient.launch();
            preLaunch();
            assertFalse(Files.exists(libs.resolve("lib.jar")));
            assertTrue(knotClassPath().contains(libs.resolve("lib.jar").toUri().toURL()));
        } finally {
            System.clearProperty(edition + ".loader.local");
        }
    }

    private static void preLaunch() {
        List<PreLaunchEntrypoint> entrypoints = FabricLoaderImpl.INSTANCE.getEntrypoints("preLaunch", PreLaunchEntrypoint.class);
        assertEquals(1, entrypoints.size());
        entrypoints.forEach(PreLaunchEntrypoint::onPreLaunch);
    }

}
