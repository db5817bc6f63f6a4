// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** Allowed network type; this engine only records it. */
public enum NetworkType {
    /**
     * The library also offers WIFI_ONLY.
     */
    ALL
}
