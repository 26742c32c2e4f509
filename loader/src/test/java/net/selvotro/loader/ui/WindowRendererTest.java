/*
 * Runs the window loop twice, closing it once before run and once from another thread during it;
 * each run must return within 30 seconds.
 */
package net.selvotro.loader.ui;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Needs a display (the README runs the tests under xvfb-run).
 */
class WindowRendererTest {

    @Test
    void runEndsWhenClosedFromAnotherThread() {
        // Closed before run, so the loop must end even though no window existed when close was
        // called.
        WindowRenderer early = new WindowRenderer();
        early.close();
        assertTimeoutPreemptively(Duration.ofSeconds(30), early::run);

        WindowRenderer window = new WindowRenderer();
        // Feeds every setter from a second thread while the loop draws, then closes after half a
        // second.
        Thread inject = new Thread(() -> {
            try {
                window.setLaunchState(LaunchState.DOWNLOADING_ASSETS);
                window.statusSubtitle("lang/en_us.json");
                window.setTotalProgress(4);
                window.progress();
                // 1536 bytes per second would be drawn as "1.5 KB/s".
                window.setDownloadSpeed(1536);
                Thread.sleep(500);
                window.close();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        inject.start();
        assertTimeoutPreemptively(Duration.ofSeconds(30), window::run);
    }

}
