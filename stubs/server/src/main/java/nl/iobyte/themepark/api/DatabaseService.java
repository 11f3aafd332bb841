// Stand-in for ThemePark's database service: statements on the databases named in its config, by JDBC.
package nl.iobyte.themepark.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class DatabaseService {

    private final Plugin plugin;
    private final Map<String, Connection> databases;

    public DatabaseService(Plugin plugin, Map<String, Connection> databases) {
        this.plugin = plugin;
        this.databases = databases;
    }

    public boolean hasDatabase(String id) {
        return databases.containsKey(id);
    }

    /**
     * Runs the statement off the main thread, with each numbered parameter at its place.
     */
    public void executeAsync(String id, String query, Map<Integer, Object> parameters) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (PreparedStatement statement = databases.get(id).prepareStatement(query)) {
                for (Map.Entry<Integer, Object> parameter : parameters.entrySet())
                    statement.setObject(parameter.getKey(), parameter.getValue());
                statement.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Statement on database " + id + " failed", ex);
            }
        });
    }

    public void close() {
        for (Connection connection : databases.values()) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
