/*
 * Holds four public binder references and has no logic of its own; callers set and read the fields
 * directly.
 */
package app.host.ipc;

import android.os.IBinder;

import app.binder.BinderContainer;

public final class BinderHolder implements BinderContainer {

   public IBinder serviceBinder;
   public IBinder callbackBinder;

   public IBinder remoteBinder;
   public IBinder proxyBinder;

}
