// Stand-in for MapManager's wrapper of one image as a map.
package org.inventivetalent.mapmanager.wrapper;

import java.awt.image.BufferedImage;

import org.inventivetalent.mapmanager.controller.MapController;
import org.inventivetalent.mapmanager.manager.MapManager;

public class MapWrapper {

    private final MapController controller;

    public MapWrapper(MapManager manager, BufferedImage image) {
        this.controller = new MapController(manager, image);
    }

    public MapController getController() {
        return controller;
    }
}
