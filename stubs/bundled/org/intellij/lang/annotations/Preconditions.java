// Stand-in for the Preconditions class that Main imports from org.intellij.lang.annotations; no package
// serves it. Only the lines of Main's purchase check still call it. Bundled into the plugin jar.
package org.intellij.lang.annotations;

public final class Preconditions {

    private Preconditions() {}

    /**
     * Returns the value unchanged, null included.
     */
    public static <T> T notNull(T value) {
        return value;
    }
}
