// Stand-in for ThemePark's API: its database and attraction services.
package nl.iobyte.themepark.api;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class ThemeParkAPI {

    private final DatabaseService databaseService;
    private final AttractionService attractionService;

    public ThemeParkAPI(Plugin plugin, List<String> attractions, Map<String, Connection> databases) {
        this.databaseService = new DatabaseService(plugin, databases);
        this.attractionService = new AttractionService(attractions);
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public AttractionService getAttractionService() {
        return attractionService;
    }
}
