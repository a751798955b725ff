package migration;

/**
 * Fill in what the database upgrade to version 14 left empty.
 */
public final class DatabaseMigrationEvent {
}
