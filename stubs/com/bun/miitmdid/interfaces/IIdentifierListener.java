// Stand-in for the MSA device-id SDK (a device service that can't be had here).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
