/*
 * Parses an A/B test URL into a handler. For a matching URL, handle() clears the tests cached
 * under the scheme and queues a ClientSelectorUpdateTask on the report executor. Null or
 * non-matching input gets the shared no-op handler. handle() stops in manual mode, in safe mode,
 * or when the client's integrate mode is off.
 */
package abtest.client;

import android.content.Context;

import app.deviceid.IdStore;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles URLs of the form qihoo.&lt;scheme&gt;://abtest?callback=&lt;callback&gt;.
 */
public final class ClientSelector extends AbTestHandlerBase {

    public static final Pattern URL_PATTERN = Pattern.compile("^qihoo\\.([\\w\\d]+)://abtest\\?callback=(.+)$");
    public static final AbTestHandlerBase NO_OP_HANDLER = new AbTestHandlerBase();
    public final String callback;

    public final String scheme;

    public ClientSelector(String callback, String scheme) {
        this.callback = callback;
        this.scheme = scheme;
    }

    public static AbTestHandlerBase parse(String url) {
        if(url == null) {
            return NO_OP_HANDLER;
        }
        Matcher matcher = URL_PATTERN.matcher(url);
        if(matcher.matches()) {
            String scheme = matcher.group(1);
            String callback = matcher.group(2);
            return new ClientSelector(callback, scheme);

        } else {
            return NO_OP_HANDLER;
        }
    }

    @Override
    public final void handle(Context context, LocalAbTestClient client) {
        if (QHConfig.isManualMode(context)) {
            ABTestLog.debug("handle now is manualMode");
            return;
        }
        if (QHConfig.isSafeModel(context)) {
            ABTestLog.debug("handle now is safeMode");
            return;
        }
        if (!client.config.enableIntegrateMode) {
            return;
        }
        // Drop the cached tests before fetching them again.
        IdStore.putSharedValue(context, scheme, "abtest_cachedTests", null);
        ClientSelectorUpdateTask updateTask = new ClientSelectorUpdateTask(this, client);
        com.qihoo.sdk.report.upload.TaskExecutor.getExecutor(context).execute(updateTask);
    }
}
