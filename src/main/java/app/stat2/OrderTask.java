/*
 * Reports a $order event from a new map holding the transaction id, currency type and amount. No
 * caller map is involved, so nothing outside the task is changed.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单上报 Task
 *
 * 构建订单 properties 后上报 $order 事件。
 */
public final class OrderTask extends ReportTask {
    public final String transactionId;

    public final String currencyType;

    public final double currencyAmount;

    public final Context context;

    public OrderTask(String transactionId, String currencyType, double currencyAmount, Context context) {
        super(false);
        this.transactionId = transactionId;
        this.currencyType = currencyType;
        this.currencyAmount = currencyAmount;
        this.context = context;
    }

    @Override
    public void execute() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("$transactionId", transactionId);
        properties.put("$currenyType", currencyType);
        // The double is autoboxed to a Double. Null id or type values go in as null, since HashMap
        // accepts null values.
        properties.put("$currencyAmount", currencyAmount);
        QHStatAgent.reportEventRaw(context, "$order", properties);
    }
}
