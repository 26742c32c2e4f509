package net.selvotro.loader.error;

import java.util.concurrent.ExecutionException;

public class Exceptions {

    /**
     * Wraps the given exception in a {@link PropagatedException} and throws it.
     * @param e the exception to propagate
     */
    public static void propagate(Throwable e) {
        throw new PropagatedException(e);
    }

    public static Throwable unwrap(Throwable e) {
        while (true)
            if (e instanceof ExecutionException || e instanceof PropagatedException){
                e = e.getCause();
            } else {
                return e;
            }
    }

}
