package co.quarofen.scannerapp.provider;

import c.h.d.b;

/**
 * Adds no members of its own. All behaviour comes from the superclass.
 */
public final class MyFileProvider extends b {
}
