/*
 * Records one image rendered onto one frame of a board. The board, frame, source image and
 * RenderType are fixed at construction, while the player UUID list and the map wrapper change
 * afterwards. The wrapper starts null and changes only through setWrapper.
 * ActionCommands.giveCommand reads it to show the map in a player's hand.
 */
package nl.quavovia.actionfoto.api;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.UUID;

import nl.quavovia.actionfoto.api.enums.RenderType;

import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class AFRender {

    private final AFBoard board;
    private final AFFrame frame;
    private final RenderType type;
    /**
     * Duplicates are allowed, and removePlayer drops only the first equal UUID.
     */
    private final ArrayList<UUID> players = new ArrayList<>();
    private final BufferedImage originalImage;

    private MapWrapper wrapper;

    public AFRender(AFBoard board, AFFrame frame, BufferedImage originalImage, RenderType type) {
        this.board = board;
        this.frame = frame;
        this.type = type;
        this.originalImage = originalImage;
    }

    public AFBoard getBoard() {
        return board;
    }

    public AFFrame getFrame() {
        return frame;
    }

    public RenderType getType() {
        return type;
    }

    public ArrayList<UUID> getPlayers() {
        return players;
    }

    public void addPlayer(UUID player) {
        players.add(player);
    }

    public void removePlayer(UUID player) {
        players.remove(player);
    }

    public BufferedImage getOriginalImage() {
        return originalImage;
    }

    public MapWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(MapWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * The original image is left out of this text.
     */
    @Override
    public String toString() {
        return "AFRender{" +
                "board=" + board +
                ", frame=" + frame +
                ", type=" + type +
                ", wrapper=" + wrapper +
                ", players=" + players +
                '}';
    }
}
