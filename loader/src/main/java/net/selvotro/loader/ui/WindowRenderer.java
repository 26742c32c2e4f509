/*
 * Draws the loader's status window with legacy OpenGL and stb_easy_font. Other threads push
 * status, subtitle, error, progress and speed through setters into volatile or atomic fields, and
 * the loop reads them each frame in draw. The loop ends on close, when the window is closed, or
 * after a queued termination delay. queueTermination and the end of the loop share terminationCode
 * and finished, so the process exits from whichever side comes second.
 */
package net.selvotro.loader.ui;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.BufferUtils;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.stb.STBEasyFont.stb_easy_font_print;
import static org.lwjgl.stb.STBEasyFont.stb_easy_font_width;

/**
 * The loader window. The setters only store what the loop, on the thread that runs the window,
 * draws every frame, so any thread may call them.
 */
public class WindowRenderer extends App {

    /**
     * Set by each constructor, so it refers to the most recently built window.
     */
    public static WindowRenderer INSTANCE;

    /**
     * Time the window stays up after queueTermination, e.g. 5000 ms past the call.
     */
    private static final long TERMINATION_DELAY_MS = 5000;

    /**
     * Atomic because progress() may be called from threads other than the loop's.
     */
    private final AtomicInteger progress = new AtomicInteger();
    /**
     * Scratch vertex buffer reused for every text call; stb_easy_font writes only as many quads as
     * fit.
     */
    private final ByteBuffer textBuffer = BufferUtils.createByteBuffer(64 * 1024);
    private volatile String status = "";
    private volatile String subtitle = "";
    private volatile String error;
    private volatile int totalProgress;
    private volatile double downloadSpeed;
    private volatile boolean closed;
    private volatile boolean finished;
    private volatile Integer terminationCode;
    private volatile long terminationTime;

    public WindowRenderer() {
        INSTANCE = this;
    }

    public void setLaunchState(LaunchState state) {
        this.status = state.getStatusMessage();
    }

    public void status(String status) {
        this.status = status;
    }

    public void statusSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void error(String error) {
        this.error = error;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public void progress() {
        progress.incrementAndGet();
    }

    public void setDownloadSpeed(double bytesPerSecond) {
        this.downloadSpeed = bytesPerSecond;
    }

    /**
     * Keeps the window up a few seconds, or until it is closed, then ends the process with the code;
     * at once when the window has already gone.
     */
    public void queueTermination(int code) {
        // The deadline is written before the code: the loop checks the code first, and volatile
        // ordering then guarantees it sees this deadline.
        terminationTime = System.currentTimeMillis() + TERMINATION_DELAY_MS;
        terminationCode = code;
        // If the loop has already ended, nothing else will exit the process, so it is done here.
        if (finished) {
            System.exit(code);
        }
    }

    /**
     * Also ends a loop whose window doesn't exist yet.
     */
    @Override
    public void close() {
        // The flag is set before the window closes so the loop condition stops even if no window
        // exists yet.
        closed = true;
        super.close();
    }

    @Override
    protected void loop() {
        glClearColor(0.09f, 0.10f, 0.13f, 1f);
        // Runs until close(), the window's own close request, or a queued termination deadline
        // passes.
        while (!closed && !glfwWindowShouldClose(getWindow())
                && (terminationCode == null || System.currentTimeMillis() < terminationTime)) {
            glClear(GL_COLOR_BUFFER_BIT);
            draw();
            glfwSwapBuffers(getWindow());
            glfwPollEvents();
        }
        // finished is set only after destroy, so a later queueTermination exits at once instead of
        // waiting on a loop that has stopped.
        destroy();
        finished = true;
        if (terminationCode != null) {
            System.exit(terminationCode);
        }
    }

    private void draw() {
        text("Feather Loader", 60, 3f, 1f, 1f, 1f);
        // Copied once so the null check and the drawing use the same value while another thread
        // may change it.
        String error = this.error;
        if (error != null) {
            text(error, 140, 2f, 0.95f, 0.30f, 0.30f);
        } else {
            text(status, 140, 2f, 0.90f, 0.90f, 0.90f);
        }
        text(subtitle, 175, 1.5f, 0.65f, 0.65f, 0.70f);

        int total = totalProgress;
        // A total of 0 hides the bar and the count.
        if (total > 0) {
            // Clamped to 1 so extra progress calls never overrun the bar; e.g. 3 of 4 gives 0.75,
            // filling x 80 to 440 of the 480-wide track.
            float done = Math.min(1f, progress.get() / (float) total);
            glColor3f(0.20f, 0.22f, 0.28f);
            glRectf(80, 250, 560, 260);
            glColor3f(0.35f, 0.60f, 0.95f);
            glRectf(80, 250, 80 + 480 * done, 260);
            text(progress.get() + " / " + total, 280, 1.5f, 0.65f, 0.65f, 0.70f);
        }
        if (downloadSpeed > 0) {
            text(formatSpeed(downloadSpeed), 305, 1.5f, 0.65f, 0.65f, 0.70f);
        }
    }

    /**
     * Draws a line centred on the window, its top at y, through stb_easy_font.
     */
    private void text(String text, float y, float scale, float r, float g, float b) {
        textBuffer.clear();
        // Text is built at the origin, then placed and scaled with the matrix below.
        int quads = stb_easy_font_print(0, 0, text, null, textBuffer);
        glPushMatrix();
        // stb_easy_font_width is unscaled, so it is multiplied by scale; e.g. width 100 at scale 2
        // puts the left edge at 320 - 100 = 220.
        glTranslatef(320 - stb_easy_font_width(text) * scale / 2, y, 0);
        glScalef(scale, scale, 1f);
        glColor3f(r, g, b);
        glEnableClientState(GL_VERTEX_ARRAY);
        // Each stb_easy_font vertex is 16 bytes, three position floats and four colour bytes, of
        // which only x and y are read here.
        glVertexPointer(2, GL_FLOAT, 16, textBuffer);
        // Each quad has four vertices.
        glDrawArrays(GL_QUADS, 0, quads * 4);
        glDisableClientState(GL_VERTEX_ARRAY);
        glPopMatrix();
    }

    /**
     * Picks the largest unit the value reaches: 1536 gives "1.5 KB/s", 3145728 gives "3.0 MB/s",
     * 512 gives "512 B/s".
     */
    private static String formatSpeed(double bytesPerSecond) {
        if (bytesPerSecond >= 1024 * 1024) {
            return String.format("%.1f MB/s", bytesPerSecond / (1024 * 1024));
        }
        if (bytesPerSecond >= 1024) {
            return String.format("%.1f KB/s", bytesPerSecond / 1024);
        }
        return String.format("%.0f B/s", bytesPerSecond);
    }

}
