// Stand-in for TrainCarts' SignActionType: what made a sign fire.
package com.bergerkiller.bukkit.tc.signactions;

/**
 * Only three of TrainCarts' trigger types are present here; others, such as REDSTONE_OFF, are
 * absent.
 */
public enum SignActionType {
    REDSTONE_ON,
    GROUP_ENTER,
    MEMBER_ENTER,
}
