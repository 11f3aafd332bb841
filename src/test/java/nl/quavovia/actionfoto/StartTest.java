/*
 * Runs one server through start, data migration, the update check, metrics and stop, in the order
 * the @Order values give. start() writes an unversioned data.yml only when none exists, so the
 * first start migrates it and the second start, in order 4, gets the file as migrated. data()
 * rereads the file from disk each time, and field() reaches private fields by reflection so the
 * metrics test can read the bStats chart.
 */
package nl.quavovia.actionfoto;

import com.bergerkiller.bukkit.tc.signactions.SignAction;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import nl.quavovia.actionfoto.libs.bstats.charts.CustomChart;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start, data migration, update check, metrics and stop, on one server started with an unversioned
 * data.yml.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * Static, so the server and files of one ordered test carry over to the next.
     */
    @TempDir
    static File folder;
    static TestServer server;

    static TestServer start() throws Exception {
        File data = new File(folder, "plugins/ActionFoto/data.yml");
        if (!data.exists()) {
            data.getParentFile().mkdirs();
            // Old has a reset layer, while Bare has only one layer and no Type. The migration
            // multiplies each number by 8: X 1 gives 8, Height 4 gives 32, Y 6 gives 48 and Bare's
            // X 7 gives 56.
            Files.writeString(data.toPath(), "Data:\n  Old:\n    Layers:\n      '1': {Type: IMAGE, X: 1, Y: 2, Width: 3, Height: 4}\n"
                    + "    ResetLayers:\n      '1': {Type: TEXT, X: 5, Y: 6}\n  Bare:\n    Layers:\n      '1': {X: 7}\n");
        }
        return server = new TestServer(folder);
    }

    static YamlConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/ActionFoto/data.yml"));
    }

    /**
     * The loop walks from the object's class up its superclasses until the field is found.
     * NoSuchFieldException is rethrown only after the topmost class (the one whose superclass is
     * null) has been tried too.
     */
    static Object field(Object object, String name) throws ReflectiveOperationException {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ex) {
                if (type.getSuperclass() == null)
                    throw ex;
            }
        }
    }

    @Test
    @Order(1)
    void startEnablesThePluginAndWritesItsFiles() throws Exception {
        start();
        assertTrue(TestServer.log.contains("[ActionFoto] Plugin enabled!"));
        assertTrue(TestServer.log.contains("[ActionFoto] Validating your purchase..."));
        // Any line with "valid." would mean the check had an answer; no key makes it succeed.
        assertFalse(TestServer.log.stream().anyMatch(line -> line.contains("valid.")), "the purchase check is refused");
        assertEquals("9", YamlConfiguration.loadConfiguration(new File(folder, "plugins/ActionFoto/config.yml")).getString("Version"));
    }

    @Test
    @Order(2)
    void unversionedDataIsScaledByEight() {
        YamlConfiguration data = data();
        assertEquals(1, data.getInt("Version"));
        assertEquals(8, data.getInt("Data.Old.Layers.1.X"));
        assertEquals(32, data.getInt("Data.Old.Layers.1.Height"));
        assertEquals(48, data.getInt("Data.Old.ResetLayers.1.Y"));
        assertEquals(56, data.getInt("Data.Bare.Layers.1.X"), "a board without ResetLayers is scaled too");
    }

    @Test
    @Order(2)
    void unreachableMarketplaceLogsThatTheUpdateCheckFailed() {
        // The check runs off the main thread, so the test waits ticks for its log line.
        assertTrue(server.await(() -> TestServer.log.contains("[ActionFoto] Unable to perform an update check.")));
    }

    @Test
    @Order(2)
    void metricsChartCountsTheBoards() throws Exception {
        Thread metrics = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("bStats-Metrics")).findFirst().orElseThrow();
        // Private fields of the JDK's thread pool and of bStats are followed by name, from the
        // thread to the queued submit task to the list of custom charts; if any of those names is
        // absent, field throws NoSuchFieldException and the test fails.
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field(field(metrics, "target"), "this$0");
        Object submitTask = field(field(executor.getQueue().peek(), "callable"), "task");
        Object chart = ((Iterable<?>) field(field(submitTask, "arg$1"), "customCharts")).iterator().next();
        // The value 2 counts the boards Old and Bare from the data.yml written by start.
        assertEquals("{\"chartId\":\"boards\",\"data\":{\"value\":2}}", ((CustomChart) chart).getRequestJsonObject((message, error) -> {}, true).toString());
    }

    @Test
    @Order(3)
    void stopUnloadsTheSignsAndDisables() {
        server.run("stop");
        assertTrue(SignAction.getAll().isEmpty());
        assertTrue(TestServer.log.contains("[ActionFoto] Plugin disabled!"));
        // Stopping unregisters every sign action and clears the plugin instance.
        assertNull(Main.getInstance());
    }

    @Test
    @Order(4)
    void secondStartLeavesMigratedDataAsItIs() throws Exception {
        start();
        // X stays 8 and is not scaled again to 64, because the Version written by the first start
        // marks the data as migrated.
        assertEquals(8, data().getInt("Data.Old.Layers.1.X"));
        server.run("stop");
    }
}
