/*
 * Exception type for installation failures; the code argument is accepted but not kept.
 */
package app.installation;

public class InstallationException extends v4.BaseException {
    public InstallationException(int code) {
    }

    public InstallationException(String message, int code) {
        super(message);
    }
}
