/*
 * Base handler whose handle() does nothing; subclasses override it to act on a client.
 */
package abtest.client;

import android.content.Context;

public class AbTestHandlerBase {

    public void handle(Context context, LocalAbTestClient client) {

    }
}
