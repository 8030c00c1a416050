/*
 * Rebuilds TestInfo objects from a Parcel through its Parcel constructor and allocates arrays of
 * them.
 */
package abtest.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo.sdk.report.abtest.TestInfo;

public final class TestInfoCreator implements Parcelable.Creator<TestInfo> {

	@Override
	public TestInfo createFromParcel(Parcel p) {
		return  new TestInfo(p);
	}

	@Override
	public TestInfo[] newArray(int size) {
		return new TestInfo[size];

	}
}
