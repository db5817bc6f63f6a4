// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2core;

/** A block of a download; this engine downloads in one piece and never creates blocks. */
public interface DownloadBlock {
}
