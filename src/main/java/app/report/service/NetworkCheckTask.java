/*
 * Runs a network check against the given url and stores any report it returns in the DataStore at
 * level L5 for later upload. A null result stores nothing.
 */
package app.report.service;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.network.NetworkCheck;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

public final class NetworkCheckTask extends ReportTask {

    public final Context context;
    public final String url;

    public NetworkCheckTask(Context context, String url) {
        super(true);
        this.context = context;
        this.url = url;
    }

    @Override
    public final void execute() {
        JSONObject report = NetworkCheck.checkNetwork(context, url);
        if (report == null) {
            return;
        }
        DataStore.save(this.context, report, false, QHStatAgent.DataUploadLevel.L5);
    }
}
