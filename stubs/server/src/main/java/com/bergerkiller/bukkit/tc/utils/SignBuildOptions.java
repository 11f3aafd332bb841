// Stand-in for TrainCarts' SignBuildOptions: what a player is told when he builds a sign.
package com.bergerkiller.bukkit.tc.utils;

import org.bukkit.entity.Player;

public class SignBuildOptions {

    private String name = "";
    private String description = "";
    private String helpURL = "";
    private String helpText = "";

    public static SignBuildOptions create() {
        return new SignBuildOptions();
    }

    public SignBuildOptions setName(String name) {
        this.name = name;
        return this;
    }

    public SignBuildOptions setDescription(String description) {
        this.description = description;
        return this;
    }

    public SignBuildOptions setHelpURL(String helpURL, String helpText) {
        this.helpURL = helpURL;
        this.helpText = helpText;
        return this;
    }

    /**
     * Always sends this one message and returns true; TrainCarts' version can refuse a player who
     * lacks the sign's build permission.
     */
    public boolean handle(Player player) {
        player.sendMessage("You built a " + name + "! This sign can " + description + ". " + helpText + ": " + helpURL);
        return true;
    }
}
