/*
 * Holds a board's id and its frames in insertion order. Callers add or remove frames, look one up
 * by its numeric id, or read the list directly.
 */
package nl.quavovia.actionfoto.api;

import java.util.ArrayList;

public class AFBoard {

    private final String id;
    private final ArrayList<AFFrame> frames = new ArrayList<>();

    public AFBoard(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the field itself, so a caller's edits change the board's own list.
     */
    public ArrayList<AFFrame> getFrames() {
        return frames;
    }

    public AFFrame getFrame(Integer frameid) {
        for (AFFrame frame : frames) {
            // frameid is unboxed for this int comparison, so a null id throws
            // NullPointerException; the first matching frame wins.
            if (frame.getId() == frameid) {
                return frame;
            }
        }
        return null;
    }

    public void addFrame(AFFrame frame) {
        frames.add(frame);
    }

    public void removeFrame(AFFrame frame) {
        frames.remove(frame);
    }

    @Override
    public String toString() {
        return "AFBoard{" +
                "id='" + id + '\'' +
                ", frames=" + frames +
                '}';
    }
}
