/*
 * Binder stub for the net-status interface that adds no members to its base.
 */
package app.host.ipc;

import app.ipc.NetStatusWrapper;

public class NetStatusWrapperImpl extends NetStatusWrapper.Stub {
}
