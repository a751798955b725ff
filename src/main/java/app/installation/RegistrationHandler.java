/*
 * A callback contract that receives either a failure or an installation entry and returns a
 * boolean for each.
 */
package app.installation;

import w5.InstallationEntry;

public interface RegistrationHandler {

    boolean handleError(Exception exception);

    boolean handleResult(InstallationEntry installationEntry);
}
