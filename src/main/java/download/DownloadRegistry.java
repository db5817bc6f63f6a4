/*
 * Single process-wide map from download id to DownloadItem, created eagerly behind a private
 * constructor. A ConcurrentHashMap lets threads add and look up items without explicit locking.
 */
package download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadRegistry
{
    private static DownloadRegistry instance = new DownloadRegistry();
    private Map<String, DownloadItem> downloads;

    private DownloadRegistry() {
        downloads = new ConcurrentHashMap<>();
    }
    public void addDownload(DownloadItem item) {
        if (item == null)
            return;
        // Keyed by the item's UUID, so adding an item again replaces its entry; the null checks
        // matter because ConcurrentHashMap rejects null keys.
        downloads.put(item.getDownloadId(), item);
    }

    public DownloadItem getDownload(String id) {
        if (id == null)
            return null;
        return downloads.get(id);
    }

    public static DownloadRegistry getInstance() {
        return instance;
    }
}
