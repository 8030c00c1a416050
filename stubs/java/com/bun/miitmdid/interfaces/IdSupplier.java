// Stand-in for the device OAID SDK (MSA, com.bun.miitmdid), which no registry serves here:
// the advertising ids a device reports.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getAAID();

    String getVAID();
}
