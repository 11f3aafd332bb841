// Stand-in for the ThemePark plugin: its attractions and its databases, read from plugins/ThemePark/config.yml
// (a list "attractions" of ids and, under "databases", a JDBC URL per database id).
package nl.iobyte.themepark;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import nl.iobyte.themepark.api.ThemeParkAPI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ThemePark extends JavaPlugin {

    private static ThemePark instance;
    private ThemeParkAPI api;

    public static ThemePark getInstance() {
        return instance;
    }

    public ThemeParkAPI getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        instance = this;
        File file = new File(getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!file.exists()) {
            config.set("attractions", new ArrayList<>());
            config.set("databases", new HashMap<>());
            try {
                config.save(file);
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Cannot write " + file, ex);
            }
        }
        List<String> attractions = new ArrayList<>();
        if (config.get("attractions") instanceof List<?> list)
            list.forEach(attraction -> attractions.add(String.valueOf(attraction)));
        // One open connection per database, as the park's pool would keep; each gets the panel's table of
        // ride photos where it is missing.
        Map<String, Connection> databases = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("databases");
        for (String id : section == null ? List.<String>of() : section.getKeys(false)) {
            try {
                Connection connection = DriverManager.getConnection(section.getString(id));
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS actionfotos (base64 CLOB, uuid VARCHAR(32), ride VARCHAR(255), UNIQUE (uuid, ride))");
                }
                databases.put(id, connection);
            } catch (SQLException ex) {
                getLogger().log(Level.SEVERE, "Cannot open database " + id, ex);
            }
        }
        api = new ThemeParkAPI(this, attractions, databases);
    }

    @Override
    public void onDisable() {
        api.getDatabaseService().close();
    }
}
