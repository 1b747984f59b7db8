package com.fenrovia.engine.patterns;

/**
 * Anchor for the map icons packaged as resources next to this class, named
 * {@code <icon_sails>.png} in lower case.
 */
public class IconPatterns {
}
