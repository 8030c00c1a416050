/*
 * Exposes one Binder operation that takes a method name, a string argument and an optional Bundle,
 * and returns an optional Bundle. Stub.asInterface gives callers either the same-process object or
 * a Proxy. The Proxy marshals the arguments into a Parcel, and Stub.onTransact on the receiving
 * side reads them back in that order and passes them to call. Both sides rely on the same
 * descriptor string, transaction code and field order, because the Parcel carries no field names.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HostWrapper extends IInterface {
	public abstract Bundle call(String method, String arg, Bundle extras)
			throws RemoteException;

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements HostWrapper {
		public Stub() {
			// Registering under the descriptor lets queryLocalInterface in the same process find
			// this object, so asInterface returns it directly and no Parcel is built.
			this.attachInterface(this, "com.qihoo360.appstore.export.IHostWrapper");
		}

		public static HostWrapper asInterface(android.os.IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iface = binder.queryLocalInterface("com.qihoo360.appstore.export.IHostWrapper");

			if (iface != null && iface instanceof HostWrapper) {
				return (HostWrapper) iface;
			}

			// A binder with no matching local object is wrapped, so call goes through transact.
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.qihoo360.appstore.export.IHostWrapper");
					return true;
				}

				case TRANSACTION_call: {
					data.enforceInterface("com.qihoo360.appstore.export.IHostWrapper");
					String method = data.readString();
					String arg = data.readString();
					Bundle bundle;
					// A flag int says whether a Bundle follows: 0 means null, and any other value
					// means one was written, matching the Proxy's 1 or 0 marker.
					if (0 != data.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(data);
					} else {
						bundle = null;
					}
					Bundle result = this.call(method, arg, bundle);
					// The no-exception header goes first because the Proxy calls readException
					// before it reads the result flag.
					reply.writeNoException();
					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply,
								android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

		/**  Proxy class for remote-side. */
		private static class Proxy implements HostWrapper {
			public IBinder binder;

			public Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public Bundle call(String method, String arg, Bundle extra) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle result;
				try {
					data.writeInterfaceToken("com.qihoo360.appstore.export.IHostWrapper");
					data.writeString(method);
					data.writeString(arg);
					if (extra != null) {
						data.writeInt(1);
						extra.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					binder.transact(Stub.TRANSACTION_call, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						result = Bundle.CREATOR.createFromParcel(reply);
					} else {
						result = null;
					}
					return result;
				} finally {
					// Both pooled Parcels are recycled even when transact or unparceling throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
