/*
 * Receives the MSA SDK's identifier callback, releases OaidHelper's shared latch, and hands the
 * supplier to a MsaSupportTask on OaidHelper's executor; any failure is only logged.
 */
package app.tasks;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.qihoo360.ld.sdk.internals.OaidHelper;
import com.qihoo360.ld.sdk.util.LDLog;

public final class MsaIdentifierListener implements IIdentifierListener {
    public final OaidHelper owner;
    public MsaIdentifierListener(OaidHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onSupport(IdSupplier idSupplier){
        try{
                // Counted down before submitting, so a waiter is released even if submit throws.
                OaidHelper.latch.countDown();
                OaidHelper.executor.submit(new MsaSupportTask(this, idSupplier));
            }catch (Exception e){
                LDLog.error("OnSupport",e);
            }
    }
}
