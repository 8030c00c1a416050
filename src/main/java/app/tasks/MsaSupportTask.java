package app.tasks;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.qihoo360.ld.sdk.DeviceIdInfo2;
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
        LDLog.debug( "getOAIDByMsaSDK call back interface  OnSupport is called", new Object[0]);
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
        DeviceIdInfo2 deviceIdInfo2 = new DeviceIdInfo2();
        deviceIdInfo2.isSupported = supplier.isSupported();
        deviceIdInfo2.OAID = supplier.getOAID();
        deviceIdInfo2.AAID = supplier.getAAID();
        deviceIdInfo2.VAID = supplier.getVAID();
        deviceIdInfo2.isLimited = supplier.isLimited();
        OaidHelper.deliverIdInfo(listener.owner, deviceIdInfo2);
    }
}
