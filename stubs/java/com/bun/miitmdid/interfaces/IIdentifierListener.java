// Stand-in for the device OAID SDK (MSA, com.bun.miitmdid), which no registry serves here:
// the listener that receives a device's advertising ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
