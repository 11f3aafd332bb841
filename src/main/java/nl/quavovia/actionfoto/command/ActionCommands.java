/*
 * Handles the /AF command. onCommand matches the first argument and an exact argument count, then
 * routes to one private handler per subcommand. Every subcommand except info and help checks a
 * permission, but only when the sender is a Player. Handlers confirm the board name through
 * FrameAPI before creating, removing, filling, taking or resetting boards, and reply with texts
 * MessageUtil looks up by message key. Unmatched input falls through to the help page.
 */
package nl.quavovia.actionfoto.command;

import java.util.ArrayList;
import java.util.List;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.AFRender;
import nl.quavovia.actionfoto.api.FrameAPI;
import nl.quavovia.actionfoto.utils.MainUtil;
import nl.quavovia.actionfoto.utils.MessageUtil;
import nl.quavovia.actionfoto.utils.SpigotPlayerSelector;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ActionCommands implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // label is the alias the sender typed, so any alias other than AF, in any case, returns
        // true with no output.
        if (!label.equalsIgnoreCase("AF")) return true;
        // A bare /AF shows the help page.
        if (args.length == 0) return helpCommand(sender);
        // info is dispatched for any sender without a permission check.
        if (args[0].equalsIgnoreCase("info") && args.length == 1) return infoCommand(sender);

        // Console and other non-player senders skip the permission check. A player without
        // AF.admin gets NoPerms and a false return, which Bukkit answers by also sending the
        // command's usage text.
        if (args[0].equalsIgnoreCase("reload") && args.length == 1) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if(!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return reloadCommand(sender);
        }
        if (args[0].equalsIgnoreCase("create") && args.length == 2) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if(!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return createCommand(sender, args);
        }
        if (args[0].equalsIgnoreCase("remove") && args.length == 2) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if(!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return removeCommand(sender, args);
        }
        if (args[0].equalsIgnoreCase("addframes") && args.length == 2) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if(!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return addFrameCommand(sender, args);
        }
        // args[2] is either one player name or a radius selector starting with r=, resolved in
        // takeCommand.
        if (args[0].equalsIgnoreCase("take") && args.length == 3) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return takeCommand(sender, args);
        }
        // This is the only subcommand checked against AF.give instead of AF.admin, and it takes an
        // optional fourth argument naming the image owner.
        if (args[0].equalsIgnoreCase("give") && (args.length == 4 || args.length == 3)) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (!p.hasPermission("AF.give")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            return giveCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("reset") && args.length == 3) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (!p.hasPermission("AF.admin")) {
                    sender.sendMessage(MessageUtil.getMessage("General.NoPerms"));
                    return false;
                }
            }
            // The word all, in any case, resets every frame; anything else is parsed as a frame
            // number in resetCommand.
            if (args[2].equalsIgnoreCase("all")) return resetAllCommand(sender, args);
            return resetCommand(sender, args);
        }
        // Reached for help, unknown subcommands and wrong argument counts, such as create without
        // a name.
        return helpCommand(sender);
    }

    private boolean infoCommand(CommandSender sender) {
        // Takes the text after the last dot of the server class's package, so a.b.c gives c; a
        // name with no dot is kept whole, since lastIndexOf returns -1.
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        String version = packageName.substring(packageName.lastIndexOf('.') + 1);
        sender.sendMessage("§1==================================");
        sender.sendMessage("§6ActionFoto plugin made by §aExampleAuthor");
        sender.sendMessage("§6Version: " + Main.getInstance().getDescription().getVersion());
        sender.sendMessage("§6MC version: " + version);
        sender.sendMessage("§6Type /AF help for more information!");
        sender.sendMessage("§1==================================");
        return true;
    }

    private boolean helpCommand(CommandSender sender) {
        sender.sendMessage("§8ActionFoto commands:");
        sender.sendMessage("§6/AF info§f: Gives you information about the plugin.");
        sender.sendMessage("§6/AF help§f: Gives you this help page.");
        sender.sendMessage("§6/AF reload§f: Reload the plugin.");
        sender.sendMessage("§6/AF create <Name>§f: Create an itemframe section.");
        sender.sendMessage("§6/AF addframes <Name>§f: Add one/more frame(s) to an itemframe section.");
        sender.sendMessage("§6/AF take <Name> <Player>§f: Take a picture of an/multiple user(s) and add it to the next available itemframe in an itemframe section.");
        sender.sendMessage("§6/AF give <Name> [User] <ImageUser>§f: Give a User an picture of the Imageuser.");
        sender.sendMessage("§6/AF reset <Name> <FrameNumber/all>§f: Reset one/all itemframes.");
        sender.sendMessage("§6/AF remove <Name>§f: Remove an itemframe section.");
        return true;
    }

    private boolean createCommand(CommandSender sender, String[] args) {
        // A name FrameAPI already knows is refused with AlreadyExists, so createAFBoard is never
        // called for it.
        if (FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("Create.AlreadyExists"));
            return true;
        }

        FrameAPI.createAFBoard(args[1]);
        sender.sendMessage(MessageUtil.getMessage("Create.CreatedData"));
        return true;
    }

    private boolean removeCommand(CommandSender sender, String[] args) {
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }

        FrameAPI.removeAFBoard(args[1]);
        sender.sendMessage(MessageUtil.getMessage("Remove.Removed"));
        return true;
    }

    private boolean reloadCommand(CommandSender sender) {
        // Reloads the settings file and then the data file; the reply is sent whatever either
        // reload did.
        Main.getSConfig().reloadConfig();
        Main.getData().reloadConfig();

        sender.sendMessage(MessageUtil.getMessage("Reload.Reloaded"));
        return true;
    }

    private boolean addFrameCommand(CommandSender sender, String[] args) {
        // Needs a Player because the sender itself is handed to addUserToMap with the board; other
        // senders get Create.NoPlayer.
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageUtil.getMessage("Create.NoPlayer"));
            return true;
        }
        Player p = (Player) sender;
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }
        FrameAPI.addUserToMap(p, FrameAPI.getBoard(args[1]));
        sender.sendMessage(MessageUtil.getMessage("Create.AddFrames"));
        return true;
    }

    private boolean takeCommand(CommandSender sender, String[] args) {
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }
        ArrayList<Player> players = new ArrayList<>();
        if (args[2].startsWith("r=")) {
            // An r= selector is resolved against the sender by MainUtil; if it matches nobody, the
            // command ends without any message.
            ArrayList<Player> nearbyPlayers = MainUtil.getPlayerList(sender, args[2]);
            if (nearbyPlayers.isEmpty()) return true;
            players.addAll(nearbyPlayers);
        } else {
            // A single name must belong to an online player.
            if (Bukkit.getPlayerExact(args[2]) == null) {
                sender.sendMessage(MessageUtil.getMessage("General.NotOnline"));
                return true;
            }
            players.add(Bukkit.getPlayerExact(args[2]));
        }
        // All chosen players are passed to renderTakeImage in one call.
        FrameAPI.renderTakeImage(FrameAPI.getBoard(args[1]), players);
        return true;
    }

    private boolean giveCommand(CommandSender sender, String[] args) {
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }

        // args[2] selects the recipients.
        List<Player> users = new SpigotPlayerSelector(args[2]).getPlayers(sender);
        Player imageUser = null;
        // With three arguments, or a fourth naming no online player, imageUser stays null and each
        // recipient is given their own render. For example, /AF give b x y with y offline acts
        // like /AF give b x.
        if (args.length == 4) {
            imageUser = Bukkit.getPlayerExact(args[3]);
        }
        if (imageUser == null) {
            for (Player p : users) {
                AFRender render = FrameAPI.getRenderFromPlayer(args[1], p.getUniqueId());
                if (render != null) {
                    render.getWrapper().getController().showInHand(p, true);
                } else {
                    // A missing render is only logged, and the sender is still told Get.Given
                    // below.
                    Bukkit.getLogger().severe("[ActionFoto] Somebody requested a image of " + p.getName() + " for " + args[1] + " which is not found!");
                }
            }
            sender.sendMessage(MessageUtil.getMessage("Get.Given"));
        } else {
            // Handing over someone else's image needs exactly one recipient; zero or several
            // matches get NotOnline.
            if (users.size() == 1) {
                AFRender render = FrameAPI.getRenderFromPlayer(args[1], imageUser.getUniqueId());
                if (render != null) {
                    render.getWrapper().getController().showInHand(users.get(0), true);
                    sender.sendMessage(MessageUtil.getMessage("Get.Given"));
                } else {
                    sender.sendMessage(MessageUtil.getMessage("Get.NotFound"));
                }
            } else {
                sender.sendMessage(MessageUtil.getMessage("General.NotOnline"));
                return true;
            }
        }
        return true;
    }

    private boolean resetCommand(CommandSender sender, String[] args) {
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }
        try {
            // Integer.valueOf accepts signed decimal text, so input like 2x lands in the catch
            // with Reset.NoNumber. Success sends no reply here.
            FrameAPI.renderResetImage(FrameAPI.getBoard(args[1]), Integer.valueOf(args[2]));
        } catch (NumberFormatException e) {
            sender.sendMessage(MessageUtil.getMessage("Reset.NoNumber"));
        }
        return true;
    }

    private boolean resetAllCommand(CommandSender sender, String[] args) {
        if (!FrameAPI.doesBoardExists(args[1])) {
            sender.sendMessage(MessageUtil.getMessage("General.Unknown"));
            return true;
        }
        // No reply is sent after resetting every frame.
        FrameAPI.renderResetImages(FrameAPI.getBoard(args[1]));
        return true;
    }
}
