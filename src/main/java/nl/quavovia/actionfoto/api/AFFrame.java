/*
 * Pairs a numeric frame id with the Location of that frame, both fixed at construction.
 */
package nl.quavovia.actionfoto.api;

import org.bukkit.Location;

public class AFFrame {

    private final int id;
    private final Location frameLoc;

    public AFFrame(int id, Location frameLoc) {
        this.id = id;
        this.frameLoc = frameLoc;
    }

    public int getId() {
        return id;
    }

    public Location getFrameLoc() {
        return frameLoc;
    }

    @Override
    public String toString() {
        return "AFFrame{" +
                "id=" + id +
                ", frameLoc=" + frameLoc +
                '}';
    }
}
