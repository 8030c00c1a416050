// Stand-in for the device OAID SDK (MSA, com.bun.miitmdid), which no registry serves here. It
// answers the way a device's id service does: on its own thread, with one advertising id (OAID)
// made at random on first use and kept in the app's preferences. It has no AAID or VAID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    public static final String PREFS = "msa_stand_in";

    public static int InitSdk(final Context context, boolean logOn, final IIdentifierListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onSupport(new Supplier(oaid(context)));
            }
        }, "msa").start();
        return 0;
    }

    public static synchronized String oaid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).commit();
        }
        return oaid;
    }

    public static final class Supplier implements IdSupplier {
        public final String oaid;

        public Supplier(String oaid) {
            this.oaid = oaid;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean isLimited() {
            return false;
        }

        @Override
        public String getOAID() {
            return oaid;
        }

        @Override
        public String getAAID() {
            return "";
        }

        @Override
        public String getVAID() {
            return "";
        }
    }
}
