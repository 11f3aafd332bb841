// Stand-in for TrainCarts' MinecartMember: one cart of a train.
package com.bergerkiller.bukkit.tc.controller;

import com.bergerkiller.bukkit.common.entity.type.CommonMinecart;

public class MinecartMember {

    private final CommonMinecart entity;

    public MinecartMember(CommonMinecart entity) {
        this.entity = entity;
    }

    public CommonMinecart getEntity() {
        return entity;
    }
}
