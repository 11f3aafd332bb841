package nl.quavovia.actionfoto.hooks;

import com.bergerkiller.bukkit.tc.events.SignActionEvent;
import com.bergerkiller.bukkit.tc.events.SignChangeActionEvent;
import com.bergerkiller.bukkit.tc.signactions.SignAction;
import com.bergerkiller.bukkit.tc.signactions.SignActionType;
import com.bergerkiller.bukkit.tc.utils.SignBuildOptions;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.FrameAPI;
import nl.quavovia.actionfoto.utils.MessageUtil;

import org.bukkit.Bukkit;

public class SignActionFotoResetter extends SignAction {

    public static void loadTCDepend() {
        SignAction.register(new SignActionFotoResetter());
    }

    public static void unloadTCDepend() {
        SignAction.unregister(new SignActionFotoResetter());
    }

    @Override
    public boolean match(SignActionEvent info) {
        return info.getLine(1).contains("afreset") && !info.getLine(2).isEmpty();
    }

    @Override
    public void execute(SignActionEvent info) {
        // Unpowered updates do nothing.
        if (!info.isPowered())
            return;

        // Train signs fire on redstone-on or a group entering, and only when a group is present.
        if (info.isTrainSign() && info.isAction(SignActionType.REDSTONE_ON, SignActionType.GROUP_ENTER) && info.hasGroup()) {
            // Each branch runs its own board check, so an action that matches no branch never
            // looks up a board.
            if (!FrameAPI.doesBoardExists(info.getLine(2))) {
                Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but that board doesn't exists.");
                return;
            }

            if (!info.getLine(3).isEmpty()) {
                int delay;
                try {
                    // Any text that is not a plain integer, such as "5s", is logged and the reset
                    // is abandoned.
                    delay = Integer.parseInt(info.getLine(3));
                } catch (NumberFormatException ex) {
                    Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but has a incorrect amount of seconds.");
                    return;
                }

                // Seconds become server ticks at 20 per second, so 3 becomes 60 ticks, and the
                // long literal keeps the product in long arithmetic. The board is fetched again
                // when the asynchronous task runs, not now.
                Bukkit.getScheduler().runTaskLaterAsynchronously(Main.getInstance(), () ->
                        FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2))), (delay * 20L));
            } else {
                FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2)));
            }
        } else if (info.isCartSign() && info.isAction(SignActionType.REDSTONE_ON, SignActionType.MEMBER_ENTER) && info.hasMember()) {
            // Cart signs act only when the entering cart's entity is not empty, and this test
            // comes before the board check.
            if (!(info.getMember().getEntity().isEmpty())) {
                if (!FrameAPI.doesBoardExists(info.getLine(2))) {
                    Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but that board doesn't exists.");
                    return;
                }

                // The delay works as in the train branch: blank resets now, an integer schedules
                // the reset, and anything else logs and aborts.
                if (!info.getLine(3).isEmpty()) {
                    int delay;
                    try {
                        delay = Integer.parseInt(info.getLine(3));
                    } catch (NumberFormatException ex) {
                        Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but has a incorrect amount of seconds.");
                        return;
                    }

                    Bukkit.getScheduler().runTaskLaterAsynchronously(Main.getInstance(), () ->
                            FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2))), (delay * 20L));
                } else {
                    FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2)));
                }
            }
        } else if (info.isRCSign() && info.isAction(SignActionType.REDSTONE_ON)) {
            // Remote-control signs need only redstone-on, with no group or member required.
            if (!FrameAPI.doesBoardExists(info.getLine(2))) {
                Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but that board doesn't exists.");
                return;
            }

            if (!info.getLine(3).isEmpty()) {
                int delay;
                try {
                    delay = Integer.parseInt(info.getLine(3));
                } catch (NumberFormatException ex) {
                    Bukkit.getLogger().info("[ActionFoto] Traincarts sign tried to reset " + info.getLine(2) + ", but has a incorrect amount of seconds.");
                    return;
                }

                Bukkit.getScheduler().runTaskLaterAsynchronously(Main.getInstance(), () ->
                        FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2))), (delay * 20L));
            } else {
                FrameAPI.renderResetImages(FrameAPI.getBoard(info.getLine(2)));
            }
        }
    }

    @Override
    public boolean build(SignChangeActionEvent event) {
        // The label follows the sign type as in the creator sign, and all three types share one
        // description.
        SignBuildOptions opt = SignBuildOptions.create()
                .setName(event.isCartSign() ? "cart actionfoto resetter" : "train actionfoto resetter")
                .setHelpURL("https://wiki.plugindocs.example/installation/usage#actionfoto", "Find more about this sign on our Wiki");

        if (event.isCartSign()) {
            opt.setDescription("reset an actionfoto board");
        } else if (event.isTrainSign()) {
            opt.setDescription("reset an actionfoto board");
        } else if (event.isRCSign()) {
            opt.setDescription("reset an actionfoto board");
        }

        // Without AF.admin, the builder is sent the configured message and the sign is refused.
        if (!event.getPlayer().hasPermission("AF.admin")) {
            event.getPlayer().sendMessage(MessageUtil.getMessage("General.NoPerms"));
            return false;
        }

        return opt.handle(event.getPlayer());
    }

}
