/*
 * Stand-in for TWL's Color (TWL is served by no registry): only a type here, for
 * Image.createTintedVersion.
 */
package de.matthiasmann.twl;

public class Color {
}
