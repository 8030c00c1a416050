package abtest.client;

import android.content.Context;
import android.os.Bundle;

import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.abtest.TestInfo;

/**
 * save writes into a caller's Bundle, and restore reads state back from one.
 */
public interface ABTestController {

    void init(Context ctx, ABTestConfig config);

    void setListener(ABTestListener listener);

    void restore(Bundle state);

    void addTest(TestInfo test);

    void removeTest(String testName);

    TestInfo[] getTests();

    void clear();

    void save(Bundle out);

}
