// Stand-in for TrainCarts' SignAction: a kind of sign that other plugins register.
package com.bergerkiller.bukkit.tc.signactions;

import com.bergerkiller.bukkit.tc.events.SignActionEvent;
import com.bergerkiller.bukkit.tc.events.SignChangeActionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SignAction {

    private static final List<SignAction> actions = new CopyOnWriteArrayList<>();

    public static void register(SignAction action) {
        actions.add(action);
    }

    /**
     * Removes the registered actions of the given one's class, so that a new instance unregisters it.
     */
    public static void unregister(SignAction action) {
        actions.removeIf(registered -> registered.getClass() == action.getClass());
    }

    public static List<SignAction> getAll() {
        return actions;
    }

    public abstract boolean match(SignActionEvent info);

    public abstract void execute(SignActionEvent info);

    public abstract boolean build(SignChangeActionEvent event);
}
