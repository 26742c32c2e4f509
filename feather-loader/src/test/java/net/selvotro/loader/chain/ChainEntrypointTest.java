/*
 * Runs the test host's chain-loading check for "feather" against one index URL, with the flag set
 * to true.
 */
package net.selvotro.loader.chain;

import net.selvotro.stubs.TestHost;

import org.junit.jupiter.api.Test;

class ChainEntrypointTest {

    @Test
    void loadsLibrariesAndTheFittingLoaderImplementationThenFeather() throws Exception {
        TestHost.checkChainLoading("feather", "https://loader.example/index.json", true);
    }

}
