// Stand-in for TrainCarts' SignChangeActionEvent: a player placing a sign.
package com.bergerkiller.bukkit.tc.events;

import java.util.EnumSet;
import java.util.List;

import com.bergerkiller.bukkit.tc.signactions.SignActionType;

import org.bukkit.entity.Player;

public class SignChangeActionEvent extends SignActionEvent {

    private final Player player;

    public SignChangeActionEvent(Player player, String[] lines) {
        super(lines, EnumSet.noneOf(SignActionType.class), List.of(), null);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
