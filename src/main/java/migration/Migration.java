package migration;

import android.app.Activity;
import android.content.Context;

public abstract class Migration {

    public abstract String getTitle();
    public abstract String getKey();

    // when true, a cancel or a failure stops the remaining migrations
    public abstract boolean isRequired();
    // when true, showPrompt() is used instead of run()
    public abstract boolean isInteractive();

    /**
     * Checked by the runner before prompting or running; false skips this migration without
     * recording its key, so it is checked again on the next start.
     */
    public abstract boolean isNeeded(Context context);
    public abstract void showPrompt(Activity activity, MigrationCallback listener);
    public abstract void run(Context context, MigrationCallback listener);

}
