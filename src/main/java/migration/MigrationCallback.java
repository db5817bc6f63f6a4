/*
 * Receives the outcome of one migration: cancelled, succeeded, or failed with an exception.
 */
package migration;

public interface MigrationCallback {

    void onCancelled(Migration migration);

    void onSucceeded(Migration migration);
    void onFailed(Migration migration, Exception e);
}
