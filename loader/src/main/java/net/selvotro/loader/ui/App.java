/*
 * Base class for a single-window GLFW and OpenGL app: run() calls init() and then the subclass's
 * loop(). init() sizes a hidden, fixed-size, borderless window from the primary monitor's content
 * scale, centres it, makes its GL context current with a debug callback and vsync, shows it, then
 * sets up a top-left-origin orthographic projection. close() only flags the window to close, and
 * destroy() releases everything init() created.
 */
package net.selvotro.loader.ui;

import java.nio.FloatBuffer;

import net.selvotro.loader.util.Logger;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLUtil;
import org.lwjgl.system.Callback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;

import static java.lang.Math.round;
import static java.util.Objects.requireNonNull;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

public abstract class App {

    private long window;
    /**
     * Logical size in unscaled units; framebufferW/H hold the pixel size actually passed to
     * glfwCreateWindow.
     */
    private int windowWidth = 640, windowHeight = 354;
    public int framebufferW;
    public int framebufferH;

    protected float contentScaleX;
    protected float contentScaleY;

    private Callback debugProc;

    public long getWindow() {
        return window;
    }

    public float getContentScaleX() {
        return contentScaleX;
    }

    public float getContentScaleY() {
        return contentScaleY;
    }

    public void run() {
        init();
        loop();
    }

    public void windowSizeChanged(int width, int height) {
        if (Platform.get() != Platform.MACOSX) {
            // Turns pixel sizes back into logical units, e.g. 800x443 at scale 1.25 gives 640x354,
            // so the projection keeps the same coordinates on every scale.
            width /= contentScaleX;
            height /= contentScaleY;
        }
        this.windowWidth = width;
        this.windowHeight = height;
        glMatrixMode(GL_PROJECTION);
        glLoadIdentity();
        // Top is 0 and bottom is height, so y grows downward from the top-left corner.
        glOrtho(0, width, height, 0, -1, 1);
        glMatrixMode(GL_MODELVIEW);
    }

    private void init() {
        GLFWErrorCallback.createPrint().set();
        if (!glfwInit())
            throw new IllegalStateException("Unable to initialize GLFW");

        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        glfwWindowHint(GLFW_DECORATED, GLFW_FALSE);
        glfwWindowHint(GLFW_OPENGL_DEBUG_CONTEXT, GLFW_TRUE);

        // macOS uses 100% scale; other platforms scale by the monitor's content scale
        long monitor = glfwGetPrimaryMonitor();

        // The buffers are stack-allocated and released when this block ends.
        try (MemoryStack s = MemoryStack.stackPush()) {
            FloatBuffer px = s.mallocFloat(1);
            FloatBuffer py = s.mallocFloat(1);

            glfwGetMonitorContentScale(monitor, px, py);

            if (Platform.get() == Platform.MACOSX) {
                contentScaleX = contentScaleY = 1.0f;
                framebufferW = windowWidth;
                framebufferH = windowHeight;
            } else {
                contentScaleX = px.get(0);
                contentScaleY = py.get(0);
                // Example: 640 * 1.25 = 800 and 354 * 1.25 = 442.5, which rounds to 443.
                framebufferW = round(windowWidth * contentScaleX);
                framebufferH = round(windowHeight * contentScaleY);
            }
        }

        window = glfwCreateWindow(framebufferW, framebufferH, "Feather Loader", 0, 0);
        // A zero handle means creation failed; glfwGetError supplies the reason before the
        // exception.
        if (window == 0) {
            Logger.debug("Failed to create the GLFW window ({}x{})", framebufferW, framebufferH);
            PointerBuffer description = PointerBuffer.allocateDirect(1);
            glfwGetError(description);
            Logger.debug("Error: {}", description.getStringUTF8(0));
            throw new RuntimeException("Failed to create the GLFW window");
        }
        GLFWVidMode vidmode = requireNonNull(glfwGetVideoMode(monitor));
        // Centres on the primary monitor; the offset goes negative if the window is larger than
        // the screen.
        glfwSetWindowPos(window, (vidmode.width() - framebufferW) / 2, (vidmode.height() - framebufferH) / 2);

        // The context must be current before GL.createCapabilities and the GL calls in
        // windowSizeChanged.
        glfwMakeContextCurrent(getWindow());
        GL.createCapabilities();
        debugProc = GLUtil.setupDebugMessageCallback();
        glfwSwapInterval(GLFW_TRUE);
        glfwShowWindow(window);
        // Receives pixel sizes, which windowSizeChanged divides back to logical units.
        windowSizeChanged(framebufferW, framebufferH);
    }

    protected abstract void loop();

    public void close() {
        // Before init() the handle is 0, so this does nothing; otherwise loop() must check the
        // close flag.
        if (window == 0) {
            return;
        }

        glfwSetWindowShouldClose(window, true);
    }

    public void destroy() {
        // Clears GL capabilities and the debug callback before the window is destroyed;
        // requireNonNull throws if no error callback was set.
        GL.setCapabilities(null);
        if (debugProc != null) {
            debugProc.free();
        }
        Callbacks.glfwFreeCallbacks(window);
        glfwDestroyWindow(window);
        glfwTerminate();
        requireNonNull(glfwSetErrorCallback(null)).free();
    }
}
