package nl.quavovia.actionfoto.api.events;

import nl.quavovia.actionfoto.api.AFRender;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event when a new render is created.
 */
public class AFRenderEvent extends Event {

    /**
     * Shared by every instance; Bukkit looks up the static getHandlerList when registering
     * listeners.
     */
    private static final HandlerList handlers = new HandlerList();

    private final AFRender render;

    /**
     * Event when a new render is created.
     * @param render The render
     * @param async Async event
     */
    public AFRenderEvent(AFRender render, boolean async) {
        // Pass true only when firing off the main server thread; Bukkit rejects a mismatch when
        // the event is called.
        super(async);
        this.render = render;
    }

    /**
     * Get the new render.
     * @return The render
     */
    public AFRender getRender() {
        return render;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
