/*
 * Turns the MSA SDK's callback result into identifiers for OaidHelper. With a supplier, it copies
 * the support flag, OAID, AAID, VAID and limit flag into a DeviceIdInfo and delivers that. With a
 * null supplier, it falls back to OaidHelper.readId for the OAID alone and delivers that string
 * instead.
 */
package app.tasks;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.qihoo360.ld.sdk.DeviceIdInfo;
import com.qihoo360.ld.sdk.internals.DataType;
import com.qihoo360.ld.sdk.internals.OaidHelper;
import com.qihoo360.ld.sdk.util.BaseTask;
import com.qihoo360.ld.sdk.util.LDLog;

public final class MsaSupportTask extends BaseTask {
    public final MsaIdentifierListener listener;
    public final IdSupplier supplier;


    public MsaSupportTask(MsaIdentifierListener listener, IdSupplier supplier) {
        super();
        this.listener = listener;
        this.supplier = supplier;
    }


    @Override
    public final void execute() {
        LDLog.debug( "getOAIDByMsaSDK call back interface  OnSupport is called");
        if (supplier == null) {
            LDLog.warn( "getOAID OnSupport idSupplier is null" );

            /** msa 无返回值 尝试 获取一次 oaid
             */
            OaidHelper idHelper = listener.owner;
            String oaid = OaidHelper.readId(idHelper, DataType.OAID);
            OaidHelper.deliverOaid(listener.owner,oaid);
            return;
        }

        // msa 有返回值,直接回传
        DeviceIdInfo deviceIdInfo = new DeviceIdInfo();
        // Each getter is read once here, so the delivered info is a snapshot of the supplier when
        // the task runs.
        deviceIdInfo.isSupported = supplier.isSupported();
        deviceIdInfo.OAID = supplier.getOAID();
        deviceIdInfo.AAID = supplier.getAAID();
        deviceIdInfo.VAID = supplier.getVAID();
        deviceIdInfo.isLimited = supplier.isLimited();
        OaidHelper.deliverIdInfo(listener.owner, deviceIdInfo);
    }
}
