/*
 * A contract for supplying an asynchronous task that yields a string token.
 */
package app.installation;

import q3.ResultTask;

public interface TokenSource {

    ResultTask<String> getTokenTask();
}
