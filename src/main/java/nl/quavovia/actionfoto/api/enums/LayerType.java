/*
 * Names four layer kinds, text, image, background and player skin, as plain constants.
 */
package nl.quavovia.actionfoto.api.enums;

public enum LayerType {
    TEXT,
    IMAGE,
    BACKGROUND,
    PLAYERSKIN,
}
