/*
 * Client side of a Binder callback that takes a method name, a string and an optional Bundle, and
 * returns an optional Bundle. asInterface returns an object already registered in this process
 * under the descriptor. Otherwise it wraps the binder in a Proxy, which writes the token, the two
 * strings, a flag and the Bundle, then reads an exception header, a flag and a Bundle back.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NetStatusCallbackWrapper extends IInterface {
	public abstract Bundle call(String methodName, String arg0, Bundle extras) throws RemoteException;

	public static abstract class Stub extends Binder implements NetStatusCallbackWrapper {
		public static class Proxy implements NetStatusCallbackWrapper {


			public IBinder binder;

			public Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public android.os.IBinder asBinder() {
				return binder;
			}

			public Bundle call(String methodName, String arg0, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle result;
				try {
					data.writeInterfaceToken("com.qihoo360.appstore.export.INetStatusCallbackWrapper");
					data.writeString(methodName);
					data.writeString(arg0);
					// A 1 followed by the Bundle, or a lone 0, tells the receiver whether to
					// unparcel one.
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					binder.transact(Stub.TRANSACTION_call, data, reply, 0);
					// Rethrows an exception reported by the remote side before the result flag is
					// read.
					reply.readException();
					if (0 != reply.readInt()) {
						result = Bundle.CREATOR.createFromParcel(reply);
					} else {
						result = null;
					}
					return result;
				} finally {
					// Recycled in finally so pooled Parcels go back even if transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Cast an IBinder object into an NetStatusCallbackWrapper interface,
		 * generating a proxy if needed.
		 */
		public static NetStatusCallbackWrapper asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface("com.qihoo360.appstore.export.INetStatusCallbackWrapper");
			// A local hit skips marshalling, and the instanceof check rejects a different type
			// registered under the same descriptor.
			if (((iin != null) && (iin instanceof NetStatusCallbackWrapper))) {
				return ((NetStatusCallbackWrapper) iin);
			}
			return new Proxy(obj);
		}

		static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;
	}
}
