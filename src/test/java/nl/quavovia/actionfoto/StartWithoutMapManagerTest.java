/*
 * Starts a server without the MapManager plugin and checks that ActionFoto logs the missing
 * dependency and ends up disabled.
 */
package nl.quavovia.actionfoto;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartWithoutMapManagerTest {

    @Test
    void withoutMapManagerThePluginDisablesItself(@TempDir File folder) throws Exception {
        new TestServer(folder, "MapManager");
        assertTrue(TestServer.log.contains("[ActionFoto] Missing MapManager! Stopping..."));
        assertTrue(TestServer.log.contains("[ActionFoto] Plugin disabled!"));
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("ActionFoto"));
    }
}
