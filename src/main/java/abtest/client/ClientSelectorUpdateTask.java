/*
 * Runs as a report task that URL-decodes the selector's callback as UTF-8 and passes it, with the
 * client's config, to the client manager's requestTests. Any throwable from decoding or requesting
 * is caught and logged.
 */
package abtest.client;

import java.net.URLDecoder;

/**
 * This class is used to execute a test update task.
 *
 */
public final class ClientSelectorUpdateTask extends com.qihoo.sdk.report.ReportTask {
    public final ClientSelector selector;
    public final LocalAbTestClient client;

    public ClientSelectorUpdateTask(ClientSelector selector, LocalAbTestClient client) {
        super(false);
        this.selector = selector;
        this.client = client;
    }

    @Override
    public final void execute() {
        try {
            client.manager.requestTests(URLDecoder.decode(selector.callback, "UTF-8"), client.config);
        } catch (Throwable err) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("unable update ");
        }
    }
}
