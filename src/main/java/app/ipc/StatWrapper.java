/*
 * Carries one Binder call of a method name, a params string and an optional Bundle, returning an
 * optional Bundle. On the calling side, asInterface picks the in-process object or a Proxy that
 * writes the token, both strings and a flagged Bundle, then transacts. On the receiving side,
 * onTransact checks the token, reads the fields in the same order and hands them to the subclass's
 * call. Any change to the field order or the transaction code has to be made in both places at
 * once.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StatWrapper extends IInterface {
	public abstract Bundle call(String methodName, String params, Bundle extra)
			throws RemoteException;

    /** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements StatWrapper {
		public Stub() {
            // Attaching here lets queryLocalInterface find this object within the same process.
            this.attachInterface(this, "com.qihoo360.appstore.export.IStatWrapper");
		}

		public static StatWrapper asInterface(android.os.IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iface = binder.queryLocalInterface("com.qihoo360.appstore.export.IStatWrapper");

			if (iface != null && iface instanceof StatWrapper) {
				return (StatWrapper) iface;
			}

			// Wrapping a binder with no local object routes call through transact into the remote
			// onTransact.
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
					reply.writeString("com.qihoo360.appstore.export.IStatWrapper");
					return true;
				}

				case TRANSACTION_call: {
					data.enforceInterface("com.qihoo360.appstore.export.IStatWrapper");
					String methodName = data.readString();
					String params = data.readString();
					Bundle bundle;
					// A non-zero flag means a Bundle follows; 0 means the caller passed null.
					if (0 != data.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(data);
					} else {
						bundle = null;
					}

                    // The subclass supplies call; whatever it returns, including null, is written
                    // back below.
                    Bundle result = this.call(methodName, params, bundle);


					// The header must come first because the Proxy calls readException before
					// reading the result flag.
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
		private static class Proxy implements StatWrapper {
			public IBinder binder;

			public Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public Bundle call(String methodName, String params, Bundle extra) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle bundle;
				try {
	                data.writeInterfaceToken("com.qihoo360.appstore.export.IStatWrapper");
					data.writeString(methodName);
					data.writeString(params);
					if (extra != null) {
						data.writeInt(1);
						extra.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					binder.transact(Stub.TRANSACTION_call, data, reply, 0);
					reply.readException();
					// Mirrors the stub's reply: a 0 flag gives null, and anything else means a
					// Bundle follows.
					if (0 != reply.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(reply);
					} else {
						bundle = null;
					}
					return bundle;
				} finally {
					// Both pooled Parcels are recycled in finally, even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
