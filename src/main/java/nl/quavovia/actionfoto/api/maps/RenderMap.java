package nl.quavovia.actionfoto.api.maps;

import java.util.LinkedHashMap;

/**
 * Two-level map from board id and frame number to a value; both levels keep insertion order.
 */
public class RenderMap<T> {

    // Map<BoardId, Map<FrameId, T>>
    private final LinkedHashMap<String, LinkedHashMap<Integer, T>> outerMap = new LinkedHashMap<>();

    /**
     * Constructor for RenderMap
     */
    public RenderMap() {}

    /**
     * Add a render to the map.
     * @param key1 The first key.
     * @param key2 The second key.
     * @param value The value.
     */
    public void addRender(String key1, Integer key2, T value) {
        LinkedHashMap<Integer, T> innerMap;
        if (!outerMap.containsKey(key1)) {
            innerMap = new LinkedHashMap<>();
        } else {
            innerMap = outerMap.get(key1);
        }
        // Removing first makes put append the key at the end; a plain put on an existing key would
        // keep its old position.
        innerMap.remove(key2);
        innerMap.put(key2, value);
        outerMap.put(key1, innerMap);
    }

    /**
     * Remove a render from the map.
     * @param key1 The first key.
     * @param key2 The second key.
     */
    public void removeRender(String key1, Integer key2) {
        if (!outerMap.containsKey(key1)) {
            return;
        }
        LinkedHashMap<Integer, T> innerMap = outerMap.get(key1);
        // An emptied inner map stays under key1, so the board id remains in outerMap.
        innerMap.remove(key2);
    }

    /**
     * Get a render from the map.
     * @param key1 The first key.
     * @param key2 The second key.
     * @return The value.
     */
    public T getRender(String key1, Integer key2) {
        LinkedHashMap<Integer, T> innerMap = outerMap.get(key1);
        if (innerMap == null) {
            return null;
        }
        // Null means either no entry or a stored null value.
        return innerMap.get(key2);
    }

    /**
     * Check if a map contains a these keys.
     * @param key1 The first key.
     * @param key2 The second key.
     * @return True if the map contains these keys.
     */
    public boolean containsFrame(String key1, Integer key2) {
        if (!outerMap.containsKey(key1)) {
            return false;
        }
        LinkedHashMap<Integer, T> innerMap = outerMap.get(key1);
        if (innerMap == null) {
            return false;
        }
        return innerMap.containsKey(key2);
    }
}
