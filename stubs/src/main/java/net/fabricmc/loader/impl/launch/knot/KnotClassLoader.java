// Stand-in for Fabric Loader's Knot class loader: loads mod code from the paths added to it, before
// asking the host's class loader, and holds the Mixin transformer in its delegate.
package net.fabricmc.loader.impl.launch.knot;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final KnotClassDelegate delegate;

    KnotClassLoader(ClassLoader parent, IMixinTransformer mixinTransformer) {
        super(new URL[0], parent);
        this.delegate = new KnotClassDelegate(mixinTransformer);
    }

    KnotClassDelegate getDelegate() {
        return delegate;
    }

    void addPath(Path path) {
        try {
            addURL(path.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path.toString(), e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                // Class bytes are defined as stored: the delegate's Mixin transformer is never
                // applied, unlike Fabric's Knot, which transforms them first.
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }
    }

    static final class KnotClassDelegate {

        private final IMixinTransformer mixinTransformer;

        KnotClassDelegate(IMixinTransformer mixinTransformer) {
            this.mixinTransformer = mixinTransformer;
        }

    }

}
