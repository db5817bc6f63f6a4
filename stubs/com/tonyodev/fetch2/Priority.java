// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** Request priority; this engine runs requests in order and only records it. */
public enum Priority {
    LOW, NORMAL, HIGH
}
