package app.menu;

import kotlin.jvm.internal.Intrinsics;

import app.model.sync.FileEntry;

/**
 * Base of the file requests that one file-cache server carries out: the server's base URL, the
 * share's domain token and the entry the request is about.
 */
public abstract class VirtualFileRequest {
    public final String baseUrl;
    public final String domainToken;
    public final FileEntry virtualFile;

    /**
     * This constructor stores the name, token and entry in the three fields. getDomainToken reads
     * the token back as an Authorization value.
     */
    public VirtualFileRequest(String name, String token, FileEntry entry) {
        this.baseUrl = name;
        this.domainToken = token;
        this.virtualFile = entry;
    }

    public String getDomainToken() {
        return Intrinsics.stringPlus("DomainToken ", domainToken);
    }
}
