package abtest.client;

import java.net.URLDecoder;

/**
 * This class is used to execute a test update task.
 *
 */
public final class ClientSelectorUpdateTask extends com.qihoo.sdk.report.ReportTask {
    public final ClientSelector request;
    public final LocalAbTestClient handler;

    public ClientSelectorUpdateTask(ClientSelector request, LocalAbTestClient handler) {
        super(false);
        this.request = request;
        this.handler = handler;
    }

    @Override
    public final void execute() {
        try {
            // The callback is URL-decoded as UTF-8 first. Any failure, including a bad encoding,
            // is only logged and not retried here.
            handler.manager.requestTests(URLDecoder.decode(request.callback, "UTF-8"), handler.config);
        } catch (Throwable err) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("unable update ");
        }
    }
}
