package com.qihoo.sdk.report.abtest;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of test ids as kept in "testList" / "join_abtest_testList": the ids joined by ",".
 * Entries with id "0" stand for the server's snapshot and are kept as they come.
 */
public class TestIdList {
    public final List<TestEntry> entries = new ArrayList<TestEntry>();

    public TestIdList(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Ids are trimmed and blanks skipped: " 1, ,2,," gives 1 and 2. Duplicates stay here;
            // only merge and addId skip them.
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    entries.add(new TestEntry(id.trim()));
                }
            }
        }
    }

    public boolean contains(String id) {
        for (TestEntry e : entries) {
            // Exact string match: "01" does not match "1".
            if (e.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The entries of a, then those of b that a lacks. */
    public static TestIdList merge(TestIdList a, TestIdList b) {
        TestIdList merged = new TestIdList(null);
        // Duplicates inside a stay; only b's entries are checked against the list.
        merged.entries.addAll(a.entries);
        for (TestEntry e : b.entries) {
            if (!merged.contains(e.id)) {
                merged.entries.add(e);
            }
        }
        return merged;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TestEntry e : entries) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Joined without spaces: entries 1 and 2 give "1,2".
            sb.append(e.id);
        }
        return sb.toString();
    }

    public static final class TestEntry {
        public final String id;

        public TestEntry(String id) {
            this.id = id;
        }
    }

    /** Builds a new list in the format of the given one; starts empty. */
    public static final class TestListBuilder extends TestIdList {
        public TestListBuilder(TestIdList source) {
            super(null);
        }

        public void addId(String id) {
            if (!contains(id)) {
                entries.add(new TestEntry(id));
            }
        }
    }
}
