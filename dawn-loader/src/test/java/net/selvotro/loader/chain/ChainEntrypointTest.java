/*
 * Sets the index property before ChainEntrypoint first loads, since its static field reads it
 * once, then checks chain loading through TestHost.
 */
package net.selvotro.loader.chain;

import net.selvotro.stubs.TestHost;

import org.junit.jupiter.api.Test;

class ChainEntrypointTest {

    @Test
    void loadsFromTheIndexItIsPointedAtAndSkipsVerifyingWithoutSha1() throws Exception {
        String index = "https://cdn.loader.example/dawn/index.json";
        System.setProperty("dawn.loader.index", index);
        TestHost.checkChainLoading("dawn", index, false);
    }

}
