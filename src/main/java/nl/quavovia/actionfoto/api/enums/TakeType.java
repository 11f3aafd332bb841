/*
 * Names three constants, NONE, MESSAGE and FLASH, with no fields or behaviour.
 */
package nl.quavovia.actionfoto.api.enums;

public enum TakeType {
    NONE,
    MESSAGE,
    FLASH,
}
