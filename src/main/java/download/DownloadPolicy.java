package download;

/**
 * A download policy that callers hand to settings.Options; only a type here.
 */
public interface DownloadPolicy {
}
