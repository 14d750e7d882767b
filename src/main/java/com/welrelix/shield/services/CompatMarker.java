package com.welrelix.shield.services;

/**
 * Empty abstract class with no members, so it cannot be instantiated.
 */
public abstract class CompatMarker {
}
