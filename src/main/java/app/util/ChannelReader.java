/*
 * Resolves the channel id once per process and caches it in a static field. It first looks in the
 * shared store under crazyidiom_data, and only when that holds nothing does it read a bundled
 * asset and write the result back, so later launches take the first path.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import app.deviceid.IdStore;

import java.io.DataInputStream;

public class ChannelReader {
    public static final String TAG = "";
    public static String channelId;

    public static String getChannel(Context context) {
        if (channelId == null) {
            String cid = (String) IdStore.getSharedValueByName("crazyidiom_data", context,
                    "com.qihoo360.crazyidiom.channel.id", "");
            if (!TextUtils.isEmpty(cid)) {
                channelId = cid;
            } else {
                cid = null;
                DataInputStream dataIO = null;
                try {
                    dataIO = new DataInputStream(context.getAssets().open(TAG));
                    // Only the first line is used, trimmed; if opening or reading throws, cid
                    // stays null.
                    cid = dataIO.readLine().trim();
                    if (Logger.isEnabled()) {
                        Logger.log(TAG, "readChannelFromAssets cid = " + cid);
                    }
                } catch (Exception e) {

                } finally {
                    if (dataIO != null) {
                        try {
                            dataIO.close();
                        } catch (Exception e) {

                        }
                    }
                }
                // A null result leaves channelId null, so the next call repeats the whole lookup.
                channelId = cid;
                IdStore.putPrefValue("crazyidiom_data", context, "com.qihoo360.crazyidiom.channel.id", channelId);
            }
        }
        return channelId;
    }
}
