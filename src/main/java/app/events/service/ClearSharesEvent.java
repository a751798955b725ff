package app.events.service;

/**
 * Stop uploading.
 */
public final class ClearSharesEvent {
}
