package syncevents;

import events.DownloadProcessorRequest;

/**
 * Download the files marked "always available" that have no local copy.
 */
public final class RefreshEvent extends DownloadProcessorRequest {
}
