/*
 * Binder stub for the request interface that adds no members to its base.
 */
package app.host.ipc;

import app.ipc.RequestWrapper;

public final class RequestWrapperImpl extends RequestWrapper.Stub {
}
