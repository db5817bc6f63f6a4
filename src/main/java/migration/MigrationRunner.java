/*
 * Runs a fixed list of migrations one after another, skipping any whose key is already recorded in
 * shared preferences or that report they are not needed. start builds the queue and calls runNext.
 * Each migration reports back through the single MigrationCallback, whose handlers call runNext
 * again, so the chain advances only as outcomes arrive. Success and cancel record the key; failure
 * does not. When the queue empties the Listener gets the success count, while a cancel or failure
 * of a required migration stops the chain with onFinished instead.
 */
package migration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.bet3.downloader.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import support.maps.CollectionUtils;
import logging.Logger;

public final class MigrationRunner {

    /**
     * onCompleted receives the number of migrations that succeeded in this run; onFinished signals
     * an early stop caused by a required migration.
     */
    public interface Listener {

        void onCompleted(int count);
        void onFinished();
    }

    // ----------------------------------------
    // [COMPANION] public / constant
    // ----------------------------------------

    public static final class Companion {

        private Companion() {
        }

        /**
         * Creates fresh migration instances on each call, so every start works on a new queue.
         */
        private ArrayList createDefaultMigrations() {
            return CollectionUtils.newArrayList(
                    new FixedDownloadFolderMigration()
            );
        }

    }

    public static final Companion Companion = new Companion();

    // ----------------------------------------
    // [STATE] private
    // ----------------------------------------

    private Activity activity;
    private Listener listener;

    /**
     * Migrations still to consider, consumed from the front by runNext.
     */
    private ArrayList migrationQueue;
    private int succeededCount;
    private int failedCount;

    /**
     * One callback shared by all migrations of this runner.
     */
    private final MigrationCallback callback;

    // ----------------------------------------
    // [INIT]
    // ----------------------------------------

    public MigrationRunner(Activity activity, Listener listener) {
        super();

        this.activity = activity;
        this.listener = listener;

        this.migrationQueue = new ArrayList();

        this.callback = new MigrationCallback() {
            @Override
            public void onCancelled(Migration migration) {
                Logger.info("Migration cancelled: %s", migration.getKey());

                if (migration.isRequired()) {
                    listener.onFinished();
                    return;
                }

                // A cancelled optional migration is recorded as completed, so it is not offered
                // again.
                persistCompleted(migration.getKey());
                runNext();
            }

            @Override
            public void onSucceeded(Migration migration) {
                Logger.info("Migration done: %s", migration.getKey());
                succeededCount++;

                persistCompleted(migration.getKey());
                runNext();
            }

            @Override
            public void onFailed(Migration migration, Exception e) {
                Logger.info("Migration failed: %s", migration.getKey());
                Logger.error(e);
                Toast
                        .makeText(
                                activity,
                                activity.getString(R.string.toast_migration_failed, migration.getTitle()),
                                Toast.LENGTH_SHORT
                                ).show();

                // Failures are counted but never persisted, so the same migration is tried again
                // on the next start.
                failedCount++;

                if (migration.isRequired()) {
                    listener.onFinished();
                    return;
                }

                runNext();
            }
        };

    }

    // ----------------------------------------
    // [METHOD] private / business logic
    // ----------------------------------------

    private Set getCompletedMigrations() {
        // Reads and writes both use this preferences file and the completed_migrations key.
        final SharedPreferences pref = activity.getSharedPreferences("migration_preferences", Context.MODE_PRIVATE);
        // Falls back to an empty set when nothing has been saved yet.
        return pref.getStringSet("completed_migrations", new HashSet());
    }

    private void runNext() {
        if (migrationQueue.isEmpty()) {
            Logger.info("Done with migrations");
            listener.onCompleted(succeededCount);
            return;
        }

        // Removes the head before checking it, so each migration is considered at most once per
        // start.
        final Migration migration = (Migration) migrationQueue.remove(0);
        if (isCompleted(migration.getKey())) {
            Logger.info("Already completed migration, skip %s", migration.getKey());
            // A skip recurses straight into the next entry; with an empty queue that ends in
            // onCompleted.
            runNext();
            return;
        }

        if (!migration.isNeeded(activity)) {
            Logger.info("Should not migrate, skip %s", migration.getKey());
            runNext();
            return;
        }

        // run and showPrompt can report back synchronously, which re-enters runNext before this
        // call returns.
        if (!migration.isInteractive()) {
            migration.run(activity, callback);
            return;
        }

        migration.showPrompt(activity, callback);
    }

    private void persistCompleted(String key) {
        // Adds to a new copy, leaving the set returned by getStringSet unchanged.
        Set completedSet = new HashSet(getCompletedMigrations());
        completedSet.add(key);


        Logger.info("Saving migration done: %s", key);

        final SharedPreferences pref = activity.getSharedPreferences("migration_preferences", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new set for later isCompleted checks.
        pref.edit().putStringSet("completed_migrations", completedSet).apply();
    }

    private boolean isCompleted(String key) {
        return getCompletedMigrations().contains(key);
    }

    // ----------------------------------------
    // [GETTER] public
    // ----------------------------------------

    public Activity getActivity() {
        return activity;
    }

    public Listener getListener() {
        return listener;
    }

    // ----------------------------------------
    // [METHOD] public / business logic
    // ----------------------------------------

    public void start() {
        // A non-empty queue means a run is in progress, so a second start is ignored.
        if (!migrationQueue.isEmpty()) {
            Logger.warning("Migrations already running, skip");
            return;
        }

        // reset...
        migrationQueue = Companion.createDefaultMigrations();
        // Counters are reset together with the queue so the reported count covers only this run.
        succeededCount = 0;
        failedCount = 0;

        runNext();
    }

}
