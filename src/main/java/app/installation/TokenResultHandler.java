/*
 * Completes a pending string result with the installation ID once an entry reaches a final state,
 * and returns false for every error.
 */
package app.installation;

import q3.ResultTaskSource;

import w5.InstallationEntry;
import w5.InstallationState;

public class TokenResultHandler implements RegistrationHandler {

    public final ResultTaskSource<String> resultCompleter;

    public TokenResultHandler(ResultTaskSource<String> resultCompleter) {
        this.resultCompleter = resultCompleter;
    }

    @Override
    public boolean handleError(Exception exception) {
        return false;
    }

    @Override
    public boolean handleResult(InstallationEntry installationEntry) {
        // An entry that is neither unregistered, registered nor errored leaves the result pending
        // and returns false. Entries in the other three states complete it, errored ones included.
        if (installationEntry.getRegistrationStatus() != InstallationState.RegistrationStatus.UNREGISTERED &&
                installationEntry.getRegistrationStatus() != InstallationState.RegistrationStatus.REGISTERED &&
                !installationEntry.isErrored()) {
            return false;
        }

        resultCompleter.setResult(installationEntry.getFirebaseInstallationId());
        return true;
    }

}
