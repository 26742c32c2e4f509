/*
 * Entry point whose main method accepts arguments and does nothing.
 */
package net.selvotro.loader;

public class Main {

    public static void main(final String[] args) {
        // NO-OP
    }

}
