/*
 * Adds the item, when it is non-empty, and the amount to a caller-supplied map and reports it as
 * $on_pay.
 */
package app.stat2;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;

import java.util.Map;

/**
 * 支付事件上报 Task
 *
 * 补充商品与金额后上报 $on_pay 事件。
 */
public final class PaymentTask extends ReportTask {
    public final String item;

    public final Map properties;

    public final double amount;

    public final Context context;

    public PaymentTask(String item, Map properties, double amount, Context context) {
        super(false);
        this.item = item;
        this.properties = properties;
        this.amount = amount;
        this.context = context;
    }

    @Override
    public void execute() {
        // The map is changed in place, and a null properties map makes put throw
        // NullPointerException, which this task does not catch.
        if (!TextUtils.isEmpty(item)) {
            properties.put("item", item);
        }
        properties.put("amount", amount);
        QHStatAgent.reportEventRaw(context, "$on_pay", properties);
    }
}
