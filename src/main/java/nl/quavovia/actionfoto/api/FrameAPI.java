/*
 * Stores photo boards in the plugin's data file and turns them into map images shown in item
 * frames. Boards, their frames and their layer definitions live under Data.<board> and are rebuilt
 * from the file on each lookup; only the current renders, the first-run set and the players in
 * frame-adding mode are held in memory. A take splits players into groups, renders the board's
 * layers into an image off the main thread, scales it to 128x128, wraps it with MapManager and
 * pushes it to every online player through showPlayer, moving the target frame along with
 * NextFrameNumber. Item-frame entities are found on the main thread through a CompletableFuture. A
 * player must be put in adding mode with addUserToMap before addFrame and addFrameDone do
 * anything.
 */
package nl.quavovia.actionfoto.api;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.enums.LayerType;
import nl.quavovia.actionfoto.api.enums.RenderType;
import nl.quavovia.actionfoto.api.enums.TakeType;
import nl.quavovia.actionfoto.api.events.AFBoardCreateEvent;
import nl.quavovia.actionfoto.api.events.AFBoardRemoveEvent;
import nl.quavovia.actionfoto.api.events.AFRenderEvent;
import nl.quavovia.actionfoto.api.maps.RenderMap;
import nl.quavovia.actionfoto.hooks.ThemeParkHook;
import nl.quavovia.actionfoto.libs.xseries.NMSExtras;
import nl.quavovia.actionfoto.utils.LocationSerializer;
import nl.quavovia.actionfoto.utils.MessageUtil;
import nl.quavovia.actionfoto.utils.NameLookup;
import nl.quavovia.actionfoto.utils.RenderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.inventivetalent.mapmanager.MapManagerPlugin;
import org.inventivetalent.mapmanager.controller.MapController;
import org.inventivetalent.mapmanager.manager.MapManager;
import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class FrameAPI {

    /**
     * Resolved once when the class loads; if the MapManager plugin is absent, requireNonNull
     * throws and the class fails to initialize, so every method here depends on that plugin being
     * enabled first.
     */
    private static final MapManager mapManager = ((MapManagerPlugin) Objects.requireNonNull(Bukkit.getPluginManager().getPlugin("MapManager"))).getMapManager();
    /**
     * Current render per board id and frame id; renderAFFrame replaces entries, removeAFBoard
     * drops them, and showPlayer and hidePlayer read the map controllers from them.
     */
    private static final RenderMap<AFRender> renders = new RenderMap<>();
    /**
     * Board ids whose reset images have been rendered once since load; showPlayer treats a missing
     * key as the signal to render reset images for the whole board.
     */
    private static final WeakHashMap<String, Boolean> firstrunMap = new WeakHashMap<>();
    /**
     * Players in frame-adding mode, each mapped to the board that addFrame appends to; the same
     * AFBoard instance stays here across calls, so its in-memory frame list grows with each added
     * frame.
     */
    private static final WeakHashMap<UUID, AFBoard> frameAddMap = new WeakHashMap<>();

    /**
     * Create a ActionFoto Board
     *
     * @param name Name of the board
     */
    public static void createAFBoard(String name) {
        // The board object only carries the name to the event; nothing is stored until the
        // defaults below are written.
        AFBoard board = new AFBoard(name);

        // Bukkit events must be flagged async when fired off the main thread, so the flag follows
        // the calling thread.
        boolean async = !Main.getInstance().getServer().isPrimaryThread();
        AFBoardCreateEvent event = new AFBoardCreateEvent(board, async);
        // The event fires even for a name that already has data; a listener can cancel it to stop
        // the default setup.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;

        // Defaults are written only when Options is absent, so calling this for an existing board
        // leaves its layers, frames and counters untouched.
        if (!Main.getData().getFile().contains("Data." + name + ".Options")) {
            Main.getData().getFile().set("Data." + name + ".Options.Take.Type", TakeType.MESSAGE.name());
            Main.getData().getFile().set("Data." + name + ".Options.Take.Message", "&9Smile!");
            Main.getData().getFile().set("Data." + name + ".Frames", null);
            // Default take layers are a background, one player-skin layer at 320,320 and a text
            // layer at 8,80; the nonzero X and Y matter because renderImage treats a 0 coordinate
            // as missing.
            Main.getData().getFile().set("Data." + name + ".Layers.1.Type", LayerType.BACKGROUND.name());
            Main.getData().getFile().set("Data." + name + ".Layers.1.Value", "https://photoboard.example/afuploads/downloads/defaultback.png");
            Main.getData().getFile().set("Data." + name + ".Layers.2.Type", LayerType.PLAYERSKIN.name());
            // %UUID% is replaced in renderImage with the UUID of the player assigned to this skin
            // layer.
            Main.getData().getFile().set("Data." + name + ".Layers.2.Value", "http://www.minecraft-skin-viewer.net/3d.php?layers=true&aa=true&a=0&w=330&wt=10&abg=230&abd=120&ajg=60&ajd=80&format=png&login=%UUID%&headOnly=false&displayHairs=true&randomness=474");
            Main.getData().getFile().set("Data." + name + ".Layers.2.X", 320);
            Main.getData().getFile().set("Data." + name + ".Layers.2.Y", 320);
            Main.getData().getFile().set("Data." + name + ".Layers.3.Type", LayerType.TEXT.name());
            // %PLAYERNAME% becomes the player's name in a single-player photo and the board name
            // otherwise.
            Main.getData().getFile().set("Data." + name + ".Layers.3.Value",  "%PLAYERNAME%");
            Main.getData().getFile().set("Data." + name + ".Layers.3.X", 8);
            Main.getData().getFile().set("Data." + name + ".Layers.3.Y", 80);
            Main.getData().getFile().set("Data." + name + ".ResetLayers.1.Type", LayerType.BACKGROUND.name());
            Main.getData().getFile().set("Data." + name + ".ResetLayers.1.Value", "https://photoboard.example/afuploads/downloads/defaultreset.png");
            // Both counters start at 0: the board has no frames yet, and a NextFrameNumber of 0
            // makes the next take target frame 1.
            Main.getData().getFile().set("Data." + name + ".NextFrameNumber", 0);
            Main.getData().getFile().set("Data." + name + ".TotalAmountOfFrames", 0);
            Main.getData().saveFile();
        }
    }

    /**
     * Remove a ActionFoto Board
     *
     * @param name Name of the board
     */
    public static void removeAFBoard(String name) {
        // Looked up ignoring case, so board.getId() below is the key exactly as stored in the
        // file.
        AFBoard board = getBoard(name);

        boolean async = !Main.getInstance().getServer().isPrimaryThread();
        AFBoardRemoveEvent event = new AFBoardRemoveEvent(board, async);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;

        // Each frame's entity lookup and cleanup runs later on the main thread, while the config
        // section is deleted right after this loop without waiting for them.
        for (AFFrame frame : board.getFrames()) {
            CompletableFuture<ItemFrame> futureFrame = getSafeFrame(frame.getFrameLoc());
            futureFrame.thenAccept(itemframe -> {
                // Only frames with a current render need their map cleared; when the entity was
                // found, each player still viewing it gets the item frame emptied, then the viewer
                // list is dropped and the render removed from the shared map.
                if (renders.containsFrame(board.getId(), frame.getId())) {
                    AFRender render = renders.getRender(board.getId(), frame.getId());
                    for (Player p : Bukkit.getOnlinePlayers())
                        if (itemframe != null && render.getWrapper().getController().isViewing(p))
                            render.getWrapper().getController().clearFrame(p, itemframe);
                    render.getWrapper().getController().clearViewers();
                    renders.removeRender(board.getId(), frame.getId());
                }
                // The item-frame entity itself is removed even when the frame was never rendered.
                if (itemframe != null)
                    itemframe.remove();
            });
        }

        // Setting the section to null deletes the whole board, including its frames, layers and
        // counters.
        Main.getData().getFile().set("Data." + board.getId(), null);
        Main.getData().saveFile();
    }

    /**
     * Get an ActionFoto Board from the name
     *
     * @param name Name of the board
     */
    public static AFBoard getBoard(String name) {
        // Returns null when the Data section is absent or no key matches.
        if (Main.getData().getFile().getConfigurationSection("Data") == null) return null;
        for (String boardKey : Main.getData().getFile().getConfigurationSection("Data").getKeys(false)) {
            // Board names match ignoring case, and the board is built with the key's stored
            // spelling rather than the given name.
            if (!boardKey.equalsIgnoreCase(name)) continue;
            AFBoard board = new AFBoard(boardKey);
            if (Main.getData().getFile().getConfigurationSection("Data." + boardKey + ".Frames") != null) {
                // Each frame key must parse as an int for Integer.parseInt below, and its child
                // values form the map handed to LocationSerializer.deserialize.
                for (String frameKey : Main.getData().getFile().getConfigurationSection("Data." + boardKey + ".Frames").getKeys(false)) {
                    Map<String, Object> deser = new HashMap<>();
                    for (String key : Main.getData().getFile().getConfigurationSection("Data." + boardKey + ".Frames." + frameKey).getKeys(false))
                        deser.put(key, Main.getData().getFile().get("Data." + boardKey + ".Frames." + frameKey + "." + key));

                    Location loc = LocationSerializer.deserialize(deser);
                    AFFrame afFrame = new AFFrame(Integer.parseInt(frameKey), loc);
                    board.addFrame(afFrame);
                }
            }

            // A fresh AFBoard is built on every call, so changes made to a returned board's object
            // are not seen by later lookups.
            return board;
        }
        return null;
    }

    /**
     * Get all the Action Foto boards
     */
    public static Map<String, AFBoard> getBoards() {
        // Each entry is rebuilt from the file through getBoard and keyed by the stored board key.
        Map<String, AFBoard> map = new HashMap<>();
        if (Main.getData().getFile().getConfigurationSection("Data") == null) return map;
        for (String boardKey : Main.getData().getFile().getConfigurationSection("Data").getKeys(false))
            map.put(boardKey, getBoard(boardKey));
        return map;
    }

    /**
     * Get all the Action Foto boards in a world
     */
    public static Map<String, AFBoard> getBoardsInWorld(World w) {
        Map<String, AFBoard> worldboards = new HashMap<>();
        if (w == null) return worldboards;
        // A board's world is taken from frame 1 only; boards without frames, or whose frame 1 has
        // no location or world, are skipped.
        for (AFBoard board : getBoards().values()) {
            if (board.getFrames() == null || board.getFrames().size() == 0 || board.getFrame(1).getFrameLoc() == null || board.getFrame(1).getFrameLoc().getWorld() == null)
                continue;
            // World names are compared ignoring case.
            if (!Objects.requireNonNull(board.getFrame(1).getFrameLoc().getWorld()).getName().equalsIgnoreCase(w.getName()))
                continue;
            worldboards.put(board.getId(), board);
        }
        return worldboards;
    }


    /**
     * Checks if a board exists
     */
    public static boolean doesBoardExists(String name) {
        if (Main.getData().getFile().getConfigurationSection("Data") == null) return false;
        // Unlike getBoard, this checks the exact key, so a name with different casing reports
        // false here while getBoard still finds it.
        return Main.getData().getFile().getConfigurationSection("Data").getKeys(false).contains(name);
    }

    /**
     * Get the render a player appears in
     *
     * @param name   Name of the Action Foto
     * @param player UUID of the player
     */
    public static AFRender getRenderFromPlayer(String name, UUID player) {
        // Scans the board's frames in order and returns the first current render that lists the
        // player, or null when none does.
        AFBoard board = getBoard(name);
        for (AFFrame frame : board.getFrames()) {
            if (!renders.containsFrame(board.getId(), frame.getId())) continue;
            AFRender render = renders.getRender(board.getId(), frame.getId());
            if (render.getPlayers().contains(player))
                return render;
        }
        return null;
    }

    public static void addFrame(Player user, Location frameLoc) {
        // Only players put into adding mode by addUserToMap can add a frame; calls for anyone else
        // are ignored.
        if (!frameAddMap.containsKey(user.getUniqueId()))
            return;
        AFBoard board = frameAddMap.get(user.getUniqueId());
        // The new frame id follows TotalAmountOfFrames, e.g. a board with 3 frames gets frame 4
        // and the stored total becomes 4.
        int nextframe = Main.getData().getFile().getInt("Data." + board.getId() + ".TotalAmountOfFrames") + 1;
        AFFrame afFrame = new AFFrame(nextframe, frameLoc);
        board.addFrame(afFrame);
        // The player stays in adding mode for the same board, so more item frames can be added
        // until addFrameDone.
        frameAddMap.remove(user.getUniqueId());
        frameAddMap.put(user.getUniqueId(), board);
        // The location is stored as separate keys under Frames.<id>, the layout getBoard reads
        // back.
        Map<String, Object> serLoc = LocationSerializer.serialize(frameLoc);
        for (Map.Entry<String, Object> serEntry : serLoc.entrySet())
            Main.getData().getFile().set("Data." + board.getId() + ".Frames." + nextframe + "." + serEntry.getKey(), serEntry.getValue());

        Main.getData().getFile().set("Data." + board.getId() + ".TotalAmountOfFrames", nextframe);
        Main.getData().saveFile();
        user.sendMessage(MessageUtil.getAddedMessage(String.valueOf(nextframe), board.getId()));
    }

    public static void addUserToMap(Player user, AFBoard board) {
        // Enters adding mode; a later call for the same player replaces the board.
        frameAddMap.put(user.getUniqueId(), board);
    }

    public static void addFrameDone(Player user) {
        if (!frameAddMap.containsKey(user.getUniqueId()))
            return;
        // Uses the in-memory board from adding mode, whose frame list includes the frames added
        // this session, to put reset images on every frame and restart numbering at frame 1.
        renderResetImages(frameAddMap.get(user.getUniqueId()));
        frameAddMap.remove(user.getUniqueId());
        user.sendMessage(MessageUtil.getMessage("Create.StoppedAdding"));
    }

    public static void renderTakeImage(AFBoard board, List<Player> players) {
        int amountPerBoard = 0;
        // Counts the PLAYERSKIN layers to find how many players fit in one photo.
        for (String layerKey : Main.getData().getFile().getConfigurationSection("Data." + board.getId() + ".Layers").getKeys(false)) {
            if (Main.getData().getFile().getString("Data." + board.getId() + ".Layers." + layerKey + ".Type").equalsIgnoreCase("PLAYERSKIN"))
                amountPerBoard++;
        }
        // A board without skin layers puts all the players into one photo.
        if (amountPerBoard == 0)
            amountPerBoard = players.size();
        // Players are split into runs of amountPerBoard, e.g. 5 players with 2 skin layers give
        // ceil(5/2) = 3 runs of 2, 2 and 1 players; with no players at all the count is 0 and
        // nothing is rendered.
        int runs = (int) Math.ceil((double) players.size() / amountPerBoard);
        int playerToPick = 0;
        for (int run = 0; run < runs; run++) {
            ArrayList<Player> runplayers = new ArrayList<>();
            for (int plcount = 0; plcount < amountPerBoard; plcount++) {
                int ophalen = plcount + playerToPick;
                // Indexes past the end of the list are skipped, which is how the last run ends up
                // shorter.
                try {
                    runplayers.add(players.get(ophalen));
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
            playerToPick += amountPerBoard;
            boolean upper = false;

            // Each run takes the next frame in turn: NextFrameNumber is the last frame used, and
            // the target wraps to 1 past TotalAmountOfFrames, e.g. with 3 frames and a stored 3
            // the run uses frame 1.
            int huidig = Main.getData().getFile().getInt("Data." + board.getId() + ".NextFrameNumber");
            int total = Main.getData().getFile().getInt("Data." + board.getId() + ".TotalAmountOfFrames");
            int nextframe = huidig + 1;
            if (nextframe > total) {
                nextframe = 1;
                upper = true;
            }
            // The render runs asynchronously, so the counter below is updated before the image
            // appears.
            renderAFFrame(board, nextframe, RenderType.TAKE, runplayers);

            // Stores the frame just used, so the next run or take continues from it.
            if (nextframe == 1 && upper)
                Main.getData().getFile().set("Data." + board.getId() + ".NextFrameNumber", 1);
            else
                Main.getData().getFile().set("Data." + board.getId() + ".NextFrameNumber", nextframe);
            Main.getData().saveFile();

            // Moves a legacy Options.TakeMessage into Options.Take.Message with type MESSAGE and
            // deletes the old key, so this branch runs at most once per board.
            if (Main.getData().getFile().contains("Data." + board.getId() + ".Options.TakeMessage")) {
                Main.getData().getFile().set("Data." + board.getId() + ".Options.Take.Message", Main.getData().getFile().getString("Data." + board.getId() + ".Options.TakeMessage"));
                Main.getData().getFile().set("Data." + board.getId() + ".Options.Take.Type", TakeType.MESSAGE.name());
                Main.getData().getFile().set("Data." + board.getId() + ".Options.TakeMessage", null);
                Main.getData().saveFile();
            }

            TakeType type;
            // A missing type makes valueOf throw NullPointerException and an unknown name throws
            // IllegalArgumentException; both fall back to NONE, which the switch below has no case
            // for.
            try {
                type = TakeType.valueOf(Main.getData().getFile().getString("Data." + board.getId() + ".Options.Take.Type"));
            } catch (NullPointerException | IllegalArgumentException ex) {
                type = TakeType.NONE;
            }

            // Only the players in this run get the message or flash.
            for (Player pl : runplayers) {
                switch (type) {
                    case MESSAGE: {
                        String message = Main.getData().getFile().getString("Data." + board.getId() + ".Options.Take.Message");
                        pl.sendMessage(MessageUtil.getColored(message));
                        break;
                    }
                    case FLASH:
                        NMSExtras.lightning(pl, pl.getLocation(), false);
                        break;
                }
            }
        }
    }

    public static void renderResetImage(AFBoard board, Integer frameid) {
        // A reset render carries no players, and renderImage draws it from the ResetLayers
        // section.
        renderAFFrame(board, frameid, RenderType.RESET, null);
    }

    public static void renderResetImages(AFBoard board) {
        // Restarting at 0 makes the next take target frame 1.
        Main.getData().getFile().set("Data." + board.getId() + ".NextFrameNumber", 0);
        Main.getData().saveFile();
        for (AFFrame frame : board.getFrames())
            renderResetImage(board, frame.getId());
    }

    private static void renderAFFrame(AFBoard board, Integer frameid, RenderType type, ArrayList<Player> players) {
        // The frame is resolved before the task is scheduled; the image work itself runs off the
        // main thread.
        AFFrame frame = board.getFrame(frameid);
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            BufferedImage image = renderImage(board.getId(), type, players);
            if (image == null)
                return;
            // Scaled to 128x128, the size of one map; the AFRender keeps the full-size image while
            // the map wrapper gets the scaled one.
            CompletableFuture<BufferedImage> imageScalledFuture = RenderAPI.scaleImageSafely(image, 128, 128);
            imageScalledFuture.thenAccept(imageScalled -> {
                AFRender render = new AFRender(board, frame, image, type);
                if (players != null)
                    players.forEach(player -> render.addPlayer(player.getUniqueId()));
                MapWrapper wrapper = mapManager.wrapImage(imageScalled);
                render.setWrapper(wrapper);
                // Any previous render for this frame is replaced, and its viewers are released.
                if (renders.containsFrame(board.getId(), frame.getId()))
                    renders.getRender(board.getId(), frame.getId()).getWrapper().getController().clearViewers();
                // Removing and then adding replaces the frame's entry with the new render.
                renders.removeRender(board.getId(), frame.getId());
                renders.addRender(board.getId(), frame.getId(), render);
                // Every online player is pushed the new image through showPlayer, which also
                // applies its first-run and missing-render checks.
                for (Player p : Bukkit.getServer().getOnlinePlayers())
                    showPlayer(board, frame, p);
                // The event's async flag follows the thread this callback runs on, which may not
                // be the main thread.
                boolean async = !Main.getInstance().getServer().isPrimaryThread();
                AFRenderEvent event = new AFRenderEvent(render, async);
                Bukkit.getPluginManager().callEvent(event);
            });
        });
    }

    public static void showPlayer(AFBoard board, AFFrame frame, Player p) {
        // The first call for a board since load renders reset images on all its frames and shows
        // nothing; those renders then call showPlayer for every online player, and the key stored
        // here makes those calls go on to the frame check.
        if (!firstrunMap.containsKey(board.getId())) {
            renderResetImages(board);
            firstrunMap.put(board.getId(), true);
            return;
        }

        // A frame without a render gets a reset render, whose completion calls showPlayer again
        // and then finds the render.
        if (!renders.containsFrame(board.getId(), frame.getId())) {
            renderResetImage(board, frame.getId());
            return;
        }

        MapController controller = renders.getRender(board.getId(), frame.getId()).getWrapper().getController();

        // The player is added as a viewer and sent the map data before the item frame is filled;
        // the item-frame lookup runs on the main thread.
        controller.addViewer(p);
        controller.sendContent(p);
        CompletableFuture<ItemFrame> futureFrame = getSafeFrame(frame.getFrameLoc());
        futureFrame.thenAccept(itemFrame -> controller.showInFrame(p, itemFrame, true));
    }


    public static void hidePlayer(String boardname, Player p) {
        AFBoard board = getBoard(boardname);
        // Only removes the player as a viewer of each rendered frame; the renders and item frames
        // stay in place.
        for (AFFrame frame : board.getFrames()) {
            if (!renders.containsFrame(board.getId(), frame.getId())) continue;
            MapController controller = renders.getRender(board.getId(), frame.getId()).getWrapper().getController();
            if (controller.isViewing(p))
                controller.removeViewer(p);
        }
    }

    /**
     * Draws on a 1024x1024 canvas, walking the layer keys in the file's order from Layers for TAKE
     * or ResetLayers for RESET; a missing required value logs an error and returns null, which
     * makes renderAFFrame skip the frame.
     */
    private static BufferedImage renderImage(String name, RenderType type, ArrayList<Player> players) {
        boolean bgadded = false;
        int skincount = 0;
        RenderAPI rapi = new RenderAPI(1024, 1024);
        if (type == RenderType.TAKE) {
            for (String layerName : Main.getData().getFile().getConfigurationSection("Data." + name + ".Layers").getKeys(false)) {
                // The layer is registered before its type is checked, and a layer with no Type
                // stops the walk, leaving all later layers out.
                rapi.addLayer(layerName);
                if (Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Type") == null)
                    break;
                LayerType layerType = LayerType.valueOf(Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Type"));
                switch (layerType) {
                    case TEXT: {
                        String value = Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Value");
                        if (value == null) {
                            Bukkit.getLogger().severe("Can't render the image from " + name + " because information at the Layer " + layerName + " is missing.");
                            return null;
                        }
                        // A single player gets their looked-up name, falling back to the online
                        // name when the lookup returns null; a group photo shows the board name
                        // instead.
                        if (players.size() == 1) {
                            String playerNameBedrock = NameLookup.getPlayerNameSafe(players.get(0).getUniqueId());
                            value = value.replaceAll("%PLAYERNAME%", playerNameBedrock != null ? playerNameBedrock : players.get(0).getName());
                        } else
                            value = value.replaceAll("%PLAYERNAME%", name);
                        int x = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".X");
                        int y = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Y");
                        // getInt returns 0 for an absent key, so a coordinate of exactly 0 is
                        // treated as missing and cannot be used.
                        if (x == 0 || y == 0) {
                            Bukkit.getLogger().severe("Can't render the image from " + name + " because information at TEXT at the Layer " + layerName + " is missing.");
                            return null;
                        }

                        if (Main.getData().getFile().contains("Data." + name + ".Layers." + layerName + ".Font")) {
                            String fontName = Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Font.Name");
                            int fontType = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Font.Type");
                            // The size is read as an int and widened to float.
                            float fontSize = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Font.Size");
                            rapi.setTextFont(layerName, fontName, fontType, fontSize);
                        }

                        rapi.addText(layerName, value, x, y);
                        break;
                    }
                    case PLAYERSKIN: {
                        String value = Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Value");
                        if (value == null) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at PLAYERSKIN at the Layer " + layerName + " is missing.");
                            return null;
                        }
                        // Skin layers take players in order; once every player has a layer,
                        // further skin layers are skipped, e.g. 3 skin layers with 2 players leave
                        // the third one empty.
                        if (skincount >= players.size())
                            break;
                        value = value.replaceAll("%UUID%", players.get(skincount).getUniqueId().toString());
                        int x = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".X");
                        int y = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Y");
                        if (x == 0 || y == 0) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at PLAYERSKIN at the Layer " + layerName + " is missing.");
                            return null;
                        }
                        // With OverwritePlayerSkinSize the skin is added with a smooth scaling
                        // hint and no size; otherwise it is drawn at 400x400.
                        if (Main.getSConfig().getFile().getBoolean("OverwritePlayerSkinSize"))
                            rapi.addImage(layerName, value, x, y, Image.SCALE_SMOOTH);
                        else
                            rapi.addImage(layerName, value, 400, 400, x, y);
                        skincount++;
                        break;
                    }
                    case BACKGROUND: {
                        // Only the first BACKGROUND layer is drawn; later ones are ignored.
                        if (bgadded) break;
                        bgadded = true;
                        String value = Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Value");
                        if (value == null) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at BACKGROUND at the Layer " + layerName + " is missing.");
                            return null;
                        }
                        rapi.addBackgroundImage(value);
                        break;
                    }
                    case IMAGE: {
                        String value = Main.getData().getFile().getString("Data." + name + ".Layers." + layerName + ".Value");
                        int width = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Width");
                        int height = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Height");
                        int x = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".X");
                        int y = Main.getData().getFile().getInt("Data." + name + ".Layers." + layerName + ".Y");
                        // An IMAGE layer needs a value and a nonzero width, height, X and Y.
                        if (value == null || width == 0 || height == 0 || x == 0 || y == 0) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at IMAGE at the Layer " + layerName + " is missing.");
                            return null;
                        }
                        rapi.addImage(layerName, value, width, height, x, y);
                        break;
                    }
                }
            }
        } else if (type == RenderType.RESET) {
            // Reset layers have no PLAYERSKIN case, so such a layer is skipped, and reset text is
            // drawn without placeholder substitution.
            for (String layerName : Main.getData().getFile().getConfigurationSection("Data." + name + ".ResetLayers").getKeys(false)) {
                rapi.addLayer(layerName);
                if (Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Type") == null)
                    break;
                LayerType layerType = LayerType.valueOf(Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Type"));
                switch (layerType) {
                    case TEXT: {
                        String value = Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Value");
                        int x = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".X");
                        int y = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Y");
                        if (value == null || x == 0 || y == 0) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at TEXT at the ResetLayer " + layerName + " is missing.");
                            return null;
                        }

                        if (Main.getData().getFile().contains("Data." + name + ".ResetLayers." + layerName + ".Font")) {
                            String fontName = Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Font.Name");
                            int fontType = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Font.Type");
                            float fontSize = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Font.Size");
                            rapi.setTextFont(layerName, fontName, fontType, fontSize);
                        }

                        rapi.addText(layerName, value, x, y);
                        break;
                    }
                    case BACKGROUND: {
                        if (bgadded) break;
                        bgadded = true;
                        String value = Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Value");
                        if (value == null) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at BACKGROUND at the ResetLayer " + layerName + " is missing.");
                            return null;
                        }
                        rapi.addBackgroundImage(value);
                        break;
                    }
                    case IMAGE: {
                        String value = Main.getData().getFile().getString("Data." + name + ".ResetLayers." + layerName + ".Value");
                        int width = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Width");
                        int height = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Height");
                        int x = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".X");
                        int y = Main.getData().getFile().getInt("Data." + name + ".ResetLayers." + layerName + ".Y");
                        if (value == null || width == 0 || height == 0 || x == 0 || y == 0) {
                            Bukkit.getLogger().severe("[ActionFoto] Can't render the image from " + name + " because information at IMAGE at the ResetLayer " + layerName + " is missing.");
                            return null;
                        }
                        rapi.addImage(layerName, value, width, height, x, y);
                        break;
                    }
                }
            }
        }
        BufferedImage img = rapi.getRenderedImage();
        // Only taken photos are passed to ThemeParkHook.frameToDB, together with the board name
        // and the players in the run.
        if (type == RenderType.TAKE)
            ThemeParkHook.frameToDB(name, players, img);
        return img;
    }

    private static boolean locationEquals(Location loc1, Location loc2) {
        // Matches by world reference and block coordinates, so any entity within the same block
        // counts as equal.
        return loc1.getWorld() == loc2.getWorld() &&
                loc1.getBlockX() == loc2.getBlockX() &&
                loc1.getBlockY() == loc2.getBlockY() &&
                loc1.getBlockZ() == loc2.getBlockZ();
    }

    private static ItemFrame getFrame(Location loc) {
        ItemFrame frame = null;
        // Scans every entity in the location's chunk and returns the first ItemFrame in the same
        // block, or null when there is none.
        if (loc.getChunk().getEntities().length == 0)
            return frame;
        for (Entity e : loc.getChunk().getEntities())
            if (locationEquals(e.getLocation(), loc))
                if (e instanceof ItemFrame) {
                    frame = (ItemFrame) e;
                    break;
                }
        return frame;
    }

    /**
     * Looks up the item frame on the main thread.
     */
    private static CompletableFuture<ItemFrame> getSafeFrame(Location location) {
        CompletableFuture<ItemFrame> cf = new CompletableFuture<>();
        // runTask completes the future on the main thread, and callbacks attached with thenAccept
        // before that moment run there too, so entity access inside them stays on the main thread.
        Bukkit.getScheduler().runTask(Main.getInstance(), () -> cf.complete(getFrame(location)));
        return cf;
    }

    public static RenderMap<AFRender> getRenders() {
        // Returns the live shared map, so changes made through it affect what this class shows and
        // clears.
        return renders;
    }

}
