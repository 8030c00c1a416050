/*
 * Answers one Binder call that carries two strings and an optional Bundle, and always replies with
 * an empty Bundle. The incoming fields are still read in order after the descriptor check, so a
 * caller using the shared call layout gets a well-formed reply.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RequestWrapper extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements RequestWrapper {
		public Stub() {
			// onTransact enforces this descriptor on every call.
			this.attachInterface(this, "com.qihoo360.appstore.export.IRequestWrapper");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.qihoo360.appstore.export.IRequestWrapper");
					return true;
				}

				case TRANSACTION_call: {
					data.enforceInterface("com.qihoo360.appstore.export.IRequestWrapper");
					String queryString = data.readString();
					String server = data.readString();
					Bundle bundle;
					// Reads the Bundle flag and body so the Parcel is consumed in the same order
					// the sender wrote it.
					if (0 != data.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(data);
					} else {
						bundle = null;
					}

					if (queryString != null) {
						queryString.length();
					}
					// result is never null here, so the reply always carries the 1 flag followed
					// by an empty Bundle.
					Bundle result = new Bundle();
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
	}


}
