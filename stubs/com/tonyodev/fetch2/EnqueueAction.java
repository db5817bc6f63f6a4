// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** What to do when the target file exists; REPLACE_EXISTING overwrites it. */
public enum EnqueueAction {
    /**
     * The library also offers INCREMENT_FILE_NAME.
     */
    REPLACE_EXISTING
}
