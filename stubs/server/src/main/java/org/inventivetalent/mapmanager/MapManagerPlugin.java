// Stand-in for the MapManager plugin, which shows images as maps in item frames and hands. Its console line
// `save` writes out the picture a player is shown.
package org.inventivetalent.mapmanager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.inventivetalent.mapmanager.controller.MapController;
import org.inventivetalent.mapmanager.manager.MapManager;

public class MapManagerPlugin extends JavaPlugin {

    private final MapManager mapManager = new MapManager();

    public MapManager getMapManager() {
        return mapManager;
    }

    /**
     * save &lt;player&gt; &lt;world&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;file.png&gt;: the map the player sees in the item frame
     * there; save &lt;player&gt; hand &lt;file.png&gt;: the map he holds.
     */
    public void console(String[] args) throws IOException {
        Player player = Bukkit.getPlayerExact(args[1]);
        MapController shown = null;
        if (args[2].equals("hand")) {
            shown = mapManager.getShownInHand(player);
        } else {
            for (Map.Entry<ItemFrame, MapController> frame : mapManager.getShownInFrames(player).entrySet())
                if (frame.getKey().getWorld().getName().equals(args[2]) && frame.getKey().getLocation().getBlockX() == Integer.parseInt(args[3])
                        && frame.getKey().getLocation().getBlockY() == Integer.parseInt(args[4]) && frame.getKey().getLocation().getBlockZ() == Integer.parseInt(args[5]))
                    shown = frame.getValue();
        }
        File file = new File(args[args.length - 1]);
        if (shown == null) {
            getLogger().warning(args[1] + " is shown no map there");
            return;
        }
        ImageIO.write(shown.getImage(), "png", file);
        getLogger().info("Saved what " + args[1] + " is shown to " + file);
    }
}
