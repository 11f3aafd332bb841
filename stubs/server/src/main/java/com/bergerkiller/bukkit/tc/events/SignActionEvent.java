// Stand-in for TrainCarts' SignActionEvent: a powered sign's four lines, what made it fire and the train
// or cart at it.
package com.bergerkiller.bukkit.tc.events;

import com.bergerkiller.bukkit.tc.controller.MinecartMember;
import com.bergerkiller.bukkit.tc.signactions.SignActionType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SignActionEvent {

    private final String[] lines;
    private final Set<SignActionType> actions;
    private final List<MinecartMember> group;
    private final MinecartMember member;

    public SignActionEvent(String[] lines, Set<SignActionType> actions, List<MinecartMember> group, MinecartMember member) {
        this.lines = lines;
        this.actions = actions;
        this.group = group;
        this.member = member;
    }

    public String getLine(int index) {
        return lines[index];
    }

    /**
     * Always true in this stub, whatever the sign; TrainCarts' event reports whether the sign is
     * actually powered by redstone.
     */
    public boolean isPowered() {
        return true;
    }

    public boolean isTrainSign() {
        return lines[0].equalsIgnoreCase("[train]");
    }

    public boolean isCartSign() {
        return lines[0].equalsIgnoreCase("[cart]");
    }

    public boolean isRCSign() {
        return lines[0].equalsIgnoreCase("[!train]");
    }

    public boolean isAction(SignActionType... types) {
        return Arrays.stream(types).anyMatch(actions::contains);
    }

    public boolean hasGroup() {
        return group != null && !group.isEmpty();
    }

    public List<MinecartMember> getGroup() {
        return group;
    }

    public boolean hasMember() {
        return member != null;
    }

    public MinecartMember getMember() {
        return member;
    }
}
