package nl.quavovia.actionfoto.hooks;

import com.bergerkiller.bukkit.tc.events.SignActionEvent;
import com.bergerkiller.bukkit.tc.events.SignChangeActionEvent;
import com.bergerkiller.bukkit.tc.signactions.SignAction;
import com.bergerkiller.bukkit.tc.signactions.SignActionType;
import com.bergerkiller.bukkit.tc.utils.SignBuildOptions;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import nl.quavovia.actionfoto.api.AFBoard;
import nl.quavovia.actionfoto.api.FrameAPI;
import nl.quavovia.actionfoto.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SignActionFotoCreator extends SignAction {

    public static void loadTCDepend() {
        SignAction.register(new SignActionFotoCreator());
    }

    public static void unloadTCDepend() {
        SignAction.unregister(new SignActionFotoCreator());
    }

    @Override
    public boolean match(SignActionEvent info) {
        return info.getLine(1).contains("actionfoto") && !info.getLine(2).isEmpty();
    }

    @Override
    public void execute(SignActionEvent info) {
        // Unpowered updates return before any board lookup.
        if (!info.isPowered())
            return;

        // An unknown board name is logged and skipped, so getBoard below is only reached for a
        // name FrameAPI reports as existing.
        if (!FrameAPI.doesBoardExists(info.getLine(2))) {
            Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but that board doesn't exists.");
            return;
        }

        AFBoard board = FrameAPI.getBoard(info.getLine(2));

        // Train signs react to redstone-on or a group entering. The riders of every cart are
        // flattened into one list, so two carts holding one and two players give a list of three.
        if (info.isTrainSign() && info.isAction(SignActionType.REDSTONE_ON, SignActionType.GROUP_ENTER) && info.hasGroup()) {
            List<Player> players = info.getGroup().stream().map(member -> member.getEntity().getPlayerPassengers())
                    .flatMap(Collection::stream).collect(Collectors.toList());

            // A group with no player riders takes no photo.
            if (!players.isEmpty())
                FrameAPI.renderTakeImage(board, players);
        } else if (info.isCartSign() && info.isAction(SignActionType.REDSTONE_ON, SignActionType.MEMBER_ENTER) && info.hasMember()) {
            // Cart signs photograph only the entering cart's player passengers, and only when its
            // entity is not empty.
            if (!(info.getMember().getEntity().isEmpty()))
                FrameAPI.renderTakeImage(board, info.getMember().getEntity().getPlayerPassengers());
        } else if (info.isRCSign() && info.isAction(SignActionType.REDSTONE_ON)) {
                // Remote-control signs react only to redstone-on and gather riders from the group
                // the same way as train signs.
                List<Player> players = info.getGroup().stream().map(member -> member.getEntity().getPlayerPassengers())
                        .flatMap(Collection::stream).collect(Collectors.toList());

                if (!players.isEmpty())
                    FrameAPI.renderTakeImage(board, players);
            }
    }

    @Override
    public boolean build(SignChangeActionEvent event) {
        // Cart signs get the cart label, and every other sign type gets the train label.
        SignBuildOptions opt = SignBuildOptions.create()
                .setName(event.isCartSign() ? "cart actionfoto creator" : "train actionfoto creator")
                .setHelpURL("https://wiki.plugindocs.example/installation/usage#actionfoto", "Find more about this sign on our Wiki");

        if (event.isCartSign()) {
            opt.setDescription("make an actionfoto of the player in the cart");
        } else if (event.isTrainSign()) {
            opt.setDescription("make an actionfoto of the players in the train");
        } else if (event.isRCSign()) {
            opt.setDescription("make an actionfoto of the players in the train");
        }

        // The permission check comes after the options are built. Without AF.admin, the builder
        // gets the configured no-permission message and false refuses the sign.
        if (!event.getPlayer().hasPermission("AF.admin")) {
            event.getPlayer().sendMessage(MessageUtil.getMessage("General.NoPerms"));
            return false;
        }

        return opt.handle(event.getPlayer());
    }

}
