// Stand-in for the TrainCarts plugin: no trains run, but its console lines fire the registered sign actions
// as a train passing a powered sign would, and build a sign as a player placing it would.
package com.bergerkiller.bukkit.tc;

import com.bergerkiller.bukkit.common.entity.type.CommonMinecart;
import com.bergerkiller.bukkit.tc.controller.MinecartMember;
import com.bergerkiller.bukkit.tc.events.SignActionEvent;
import com.bergerkiller.bukkit.tc.events.SignChangeActionEvent;
import com.bergerkiller.bukkit.tc.signactions.SignAction;
import com.bergerkiller.bukkit.tc.signactions.SignActionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TrainCarts extends JavaPlugin {

    /**
     * sign &lt;header&gt; &lt;line2&gt; &lt;line3&gt; &lt;line4&gt; [player...]: a powered sign fires for a train carrying
     * those players, one a cart; buildsign &lt;player&gt; &lt;header&gt; &lt;line2&gt; &lt;line3&gt; &lt;line4&gt;: the player
     * places the sign. A line "-" is empty.
     */
    public void console(String[] args) {
        boolean build = args[0].equals("buildsign");
        int first = build ? 2 : 1;
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++)
            lines[i] = args[first + i].equals("-") ? "" : args[first + i];

        if (build) {
            SignChangeActionEvent event = new SignChangeActionEvent(Objects.requireNonNull(Bukkit.getPlayerExact(args[1])), lines);
            for (SignAction action : SignAction.getAll())
                if (action.match(event) && !action.build(event))
                    getLogger().info("The sign of " + args[1] + " was refused");
            return;
        }

        List<MinecartMember> train = new ArrayList<>();
        for (int i = 5; i < args.length; i++)
            train.add(new MinecartMember(new CommonMinecart(List.of(Objects.requireNonNull(Bukkit.getPlayerExact(args[i]))))));
        EnumSet<SignActionType> actions = switch (lines[0]) {
            case "[train]" -> EnumSet.of(SignActionType.GROUP_ENTER, SignActionType.REDSTONE_ON);
            case "[cart]" -> EnumSet.of(SignActionType.MEMBER_ENTER, SignActionType.REDSTONE_ON);
            case "[!train]" -> EnumSet.of(SignActionType.REDSTONE_ON);
            default -> EnumSet.noneOf(SignActionType.class);
        };
        SignActionEvent event = new SignActionEvent(lines, actions, train, lines[0].equals("[cart]") && !train.isEmpty() ? train.get(0) : null);
        for (SignAction action : SignAction.getAll())
            if (action.match(event))
                action.execute(event);
    }
}
