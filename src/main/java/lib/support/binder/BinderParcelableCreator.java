package lib.support.binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo360.loader2.BinderCursor;

/**
 * newArray only sizes the array; its slots start out null.
 */
public final class BinderParcelableCreator implements Parcelable.Creator<BinderCursor.BinderParcelable> {
    @Override
    public BinderCursor.BinderParcelable createFromParcel(Parcel source) {
        return new BinderCursor.BinderParcelable(source);
    }

    @Override
    public BinderCursor.BinderParcelable[] newArray(int size) {
        return new BinderCursor.BinderParcelable[size];
    }
}
