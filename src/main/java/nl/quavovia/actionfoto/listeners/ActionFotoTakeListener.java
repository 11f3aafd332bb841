/*
 * Reacts to every render event but keeps only TAKE renders. It encodes the original image as PNG
 * in memory and hands the bytes to the plugin's webhook client.
 */
package nl.quavovia.actionfoto.listeners;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.enums.RenderType;
import nl.quavovia.actionfoto.api.events.AFRenderEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Posts each photo, the original image of a TAKE render, as a PNG file through the Discord webhook.
 */
public class ActionFotoTakeListener implements Listener {

    @EventHandler
    public void onRender(AFRenderEvent event) {
        // Renders of any other type are ignored, so only photos get posted.
        if (event.getRender().getType() != RenderType.TAKE)
            return;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(event.getRender().getOriginalImage(), "png", png);
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "[ActionFoto] Couldn't encode the photo for Discord!", ex);
            // If encoding fails, the error is logged and nothing is sent, so an empty file never
            // goes out.
            return;
        }
        // Every photo of one board gets the same file name: the board id plus .png.
        Main.getWebhookClient().send(png.toByteArray(), event.getRender().getBoard().getId() + ".png");
    }
}
