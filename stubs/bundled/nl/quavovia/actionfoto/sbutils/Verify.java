// Stand-in for the marketplace's purchase check, which is not rebuilt: it never validates a purchase, and no
// key, setting or date changes that. Bundled into the plugin jar.
package nl.quavovia.actionfoto.sbutils;

import org.bukkit.plugin.java.JavaPlugin;

public class Verify {

    public Verify(JavaPlugin plugin) {
    }

    public boolean isValidated() {
        return false;
    }
}
