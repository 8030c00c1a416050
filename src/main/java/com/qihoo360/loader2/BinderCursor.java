/*
 * Passes an IBinder through a Cursor by wrapping it in a Parcelable stored in the cursor's extras
 * under the key "binder". The constructor's array becomes the column names, and no rows are added.
 * The receiving side calls getBinder to unwrap the binder from the extras.
 */
package com.qihoo360.loader2;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import lib.support.binder.BinderParcelableCreator;

/**
 * 一个特殊的 Cursor，通过 extras 传递 Binder 对象。
 * <p/>
 * 客户端使用 BinderCursor.getBinder 方法获得 Binder 对象。
 */
public class BinderCursor extends MatrixCursor {
    public BinderCursor(String[] name, IBinder binder) {
        super(name);

        // With a null binder no entry is stored, so getBinder finds no parcelable under "binder".
        if (binder != null) {
            BinderParcelable bp = new BinderParcelable(binder);

            extras.putParcelable("binder", bp);
        }
    }

    public static final IBinder getBinder(Cursor c) {
        Bundle b = c.getExtras();
        // The class loader is set so the bundle can rebuild BinderParcelable after it arrives from
        // another process.
        b.setClassLoader(BinderCursor.class.getClassLoader());
        BinderParcelable bp = b.getParcelable("binder");
        return bp.binder;
    }

    @Override
    public Bundle getExtras() {
        // Overridden because the MatrixCursor default does not return this cursor's own bundle.
        return extras;
    }

    public Bundle extras = new Bundle();

    public static class BinderParcelable implements Parcelable {
        public IBinder binder;

        public BinderParcelable(IBinder binder) {
            this.binder = binder;
        }

        public BinderParcelable() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The binder is the only content; the Parcel constructor reads it back in the same
            // order.
            dest.writeStrongBinder(binder);
        }

        public BinderParcelable(Parcel in) {
            binder = in.readStrongBinder();
        }

        public static final Creator<BinderParcelable> CREATOR = new BinderParcelableCreator();
    }
}
