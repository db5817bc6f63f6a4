/*
 * Hands a URL to whichever app handles a view intent for it, and shows a short toast when no app
 * can take it.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bet3.downloader.R;

/**
 * Opens a URL in another app.
 */
public class BrowserLauncher {
    private final Context context;
    private final String url;

    public BrowserLauncher(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void launch() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // Any failure, such as no matching app, ends in this toast rather than a crash.
            Toast.makeText(context, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
        }
    }
}
