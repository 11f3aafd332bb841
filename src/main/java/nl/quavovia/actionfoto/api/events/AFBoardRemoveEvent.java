/*
 * Carries the board that is about to be removed, and any handler can block the removal through
 * setCancelled. Bukkit looks handlers up through the static getHandlerList, which returns the same
 * shared list as getHandlers.
 */
package nl.quavovia.actionfoto.api.events;

import nl.quavovia.actionfoto.api.AFBoard;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event when a board is about to be removed; cancelling it keeps the data as it is.
 */
public class AFBoardRemoveEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    private final AFBoard board;
    /**
     * Starts false. Whichever handler calls setCancelled last sets the outcome.
     */
    private boolean cancelled;

    /**
     * Event when a board is about to be removed.
     * @param board The board
     * @param async Async event
     */
    public AFBoardRemoveEvent(AFBoard board, boolean async) {
        // Pass true only when firing off the main server thread, because Bukkit refuses a
        // mismatch.
        super(async);
        this.board = board;
    }

    /**
     * Get the board.
     * @return The board
     */
    public AFBoard getBoard() {
        return board;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
