/*
 * Gives the two kinds an AFRender records in its type field, take and reset.
 */
package nl.quavovia.actionfoto.api.enums;

public enum RenderType {
    TAKE,
    RESET,
}
