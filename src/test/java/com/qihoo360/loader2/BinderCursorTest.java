package com.qihoo360.loader2;

import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderCursorTest {

    @Test
    public void binderCrossesInTheCursorExtras() {
        Binder binder = new Binder();
        String[] columns = {"s"};
        BinderCursor cursor = new BinderCursor(columns, binder);
        // A provider's cursor reaches the caller with its extras parcelled.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(cursor.getExtras());
        // Rewind first, or readBundle starts past the written data.
        parcel.setDataPosition(0);
        Bundle extras = parcel.readBundle();
        parcel.recycle();
        // A plain MatrixCursor, so getBinder must find the binder from the extras alone, not from
        // BinderCursor.
        MatrixCursor received = new MatrixCursor(columns);
        received.setExtras(extras);
        assertSame(binder, BinderCursor.getBinder(received));
        cursor.close();
        received.close();
    }
}
