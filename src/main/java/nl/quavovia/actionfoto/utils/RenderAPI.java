/*
 * addLayer creates a transparent canvas-sized layer that addImage and addText then draw on.
 * getRenderedImage paints the background and then the layers, in insertion order, onto a fresh
 * canvas. A layer name must be added before it is drawn on, or drawing throws
 * NullPointerException. Images are fetched through Main's cache manager, so an instance needs the
 * plugin to be running.
 */
package nl.quavovia.actionfoto.utils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import nl.quavovia.actionfoto.Main;

/**
 * Composes one image from transparent layers, drawn in the order they were added, above a background
 * stretched over the canvas. Images come through the cache; one that can't be loaded leaves its layer
 * empty.
 */
public class RenderAPI {

    private final int width;
    private final int height;
    /**
     * Insertion order is the stacking order. Adding an existing name again replaces its canvas
     * with an empty one and keeps its old position.
     */
    private final Map<String, BufferedImage> layers = new LinkedHashMap<>();
    /**
     * Fonts are stored per layer. A layer without one draws text with the Graphics2D default font.
     */
    private final Map<String, Font> fonts = new HashMap<>();
    private Image background;

    public RenderAPI(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addLayer(String layer) {
        layers.put(layer, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public void addBackgroundImage(String url) {
        // If the image can't be loaded, no background is set and the canvas stays transparent
        // under the layers.
        background = Main.getCacheManager().getImageFromURL(url);
    }

    public void addImage(String layer, String url, int width, int height, int x, int y) {
        // width and height here are the drawn size and hide the canvas fields. For example, 32x32
        // at 0,0 on a 64x64 canvas fills the top-left quarter.
        Image image = Main.getCacheManager().getImageFromURL(url);
        if (image != null)
            drawImage(layer, image, x, y, width, height);
    }

    /**
     * Draws the image at its own size. hints are the Image.SCALE_ hints of a scaled draw; at its
     * own size nothing is scaled.
     */
    public void addImage(String layer, String url, int x, int y, int hints) {
        Image image = Main.getCacheManager().getImageFromURL(url);
        if (image != null)
            drawImage(layer, image, x, y, image.getWidth(null), image.getHeight(null));
    }

    private void drawImage(String layer, Image image, int x, int y, int width, int height) {
        Graphics2D graphics = layers.get(layer).createGraphics();
        // Bilinear interpolation smooths images drawn at a size other than their own.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, x, y, width, height, null);
        graphics.dispose();
    }

    public void setTextFont(String layer, String name, int style, float size) {
        // The font is created at size 1 and then derived to a float size, which allows fractional
        // sizes such as 12.5.
        fonts.put(layer, new Font(name, style, 1).deriveFont(size));
    }

    /**
     * Draws the text with its baseline at y, in the layer's font, or the default one.
     */
    public void addText(String layer, String text, int x, int y) {
        Graphics2D graphics = layers.get(layer).createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (fonts.containsKey(layer))
            graphics.setFont(fonts.get(layer));
        // y is the baseline, so text drawn at y 0 lies almost entirely above the canvas.
        graphics.drawString(text, x, y);
        graphics.dispose();
    }

    public BufferedImage getRenderedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        if (background != null)
            graphics.drawImage(background, 0, 0, width, height, null);
        for (BufferedImage layer : layers.values())
            graphics.drawImage(layer, 0, 0, null);
        graphics.dispose();
        return image;
    }

    /**
     * Scales the image off the calling thread.
     */
    public static CompletableFuture<BufferedImage> scaleImageSafely(BufferedImage image, int width, int height) {
        // No executor is given, so the scaling runs on the common ForkJoinPool. The scaled copy
        // arrives when the future completes.
        return CompletableFuture.supplyAsync(() -> {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            return scaled;
        });
    }

    /**
     * The image encoded in the format and then as base64, or null when it can't be encoded.
     */
    public static String imgToBase64String(RenderedImage image, String formatName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, formatName, out);
        } catch (IOException ex) {
            return null;
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
