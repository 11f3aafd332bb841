// Stand-in for BKCommonLib's CommonMinecart, the entity of a TrainCarts cart: its riders.
package com.bergerkiller.bukkit.common.entity.type;

import java.util.List;

import org.bukkit.entity.Player;

public class CommonMinecart {

    private final List<Player> passengers;

    public CommonMinecart(List<Player> passengers) {
        this.passengers = passengers;
    }

    public List<Player> getPlayerPassengers() {
        return passengers;
    }

    public boolean isEmpty() {
        return passengers.isEmpty();
    }
}
