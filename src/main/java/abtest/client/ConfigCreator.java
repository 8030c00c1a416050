/*
 * Rebuilds ABTestConfig objects from a Parcel through its Parcel constructor and allocates arrays
 * of them for unparcelling.
 */
package abtest.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo.sdk.report.abtest.ABTestConfig;

public final class ConfigCreator implements Parcelable.Creator<ABTestConfig>{

	@Override
	public ABTestConfig createFromParcel(Parcel p) {
		return new ABTestConfig(p);
	}

	@Override
	public ABTestConfig[] newArray(int size) {
		return new ABTestConfig[size];
	}
}
