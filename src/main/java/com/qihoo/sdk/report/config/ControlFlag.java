package com.qihoo.sdk.report.config;

import com.qihoo.sdk.report.common.CommonUtil;

/**
 * The server's LimitItems bits: bit n on means the n-th optional field or feature may be
 * reported (0 mo, 1 op, 2 co, 3 bo, 4 br, 5 mf, 6 u, 8 tag, 10 la, 11 activity, 12 session,
 * 13 cp, 14/15 lt/lo, 16 custom events).
 */
public final class ControlFlag {
    public final long value;

    public ControlFlag(long value) {
        this.value = value;
    }

    public boolean isEnabled(int bit) {
        return CommonUtil.isFlagSet(value, bit);
    }
}
