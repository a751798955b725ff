package events;

import java.util.List;

/**
 * The domains of the signed-in user, primary domain first: starts the full metadata sync.
 */
public final class LoadDomainsEvent {
    public final List<String> domains;

    public LoadDomainsEvent(List<String> domains) {
        this.domains = domains;
    }
}
