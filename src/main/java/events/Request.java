package events;

/**
 * A file action for the file-cache server that holds the entry. kind says which action; the
 * subclasses carry one entry or several.
 */
public abstract class Request {
    public final int kind;

    protected Request(int kind) {
        this.kind = kind;
    }
}
