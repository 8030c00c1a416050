/*
 * Answers network status queries over Binder. onTransact reads a method name, a string argument
 * and an optional Bundle, runs the branch for that name and replies with a Bundle. Five names are
 * handled: a coarse connection status, a finer stat type, adding or removing a listener keyed by
 * the string argument, and the raw NetworkInfo. An empty or unrecognised name leaves the result
 * null, which goes back as a 0 flag. Every answer comes from a fresh lookup, and the Stub keeps no
 * fields.
 */
package app.ipc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.core.support.network.NetSettings;
import app.core.tools.net.MobileNetTypes;
import app.host.ipc.BundleUtils;
import app.network.NetworkMonitor;
import app.util.ContextHolder;
import app.util.Logger;
import app.util.network.NetStatType;
import app.util.network.NetUtils;

public interface NetStatusWrapper extends IInterface {
	public abstract class Stub extends Binder implements NetStatusWrapper {
		public Stub() {
			// Registered under the descriptor that onTransact checks with enforceInterface.
			this.attachInterface(this, "com.qihoo360.appstore.export.INetStatusWrapper");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.qihoo360.appstore.export.INetStatusWrapper");
					return true;
				}

				case TRANSACTION_call: {
					data.enforceInterface("com.qihoo360.appstore.export.INetStatusWrapper");
					String methodName = data.readString();
					String arg = data.readString();
					Bundle bundle;
					if (0 != data.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(data);
					} else {
						bundle = null;
					}
					Bundle result = null;
					if (!TextUtils.isEmpty(methodName)) {
						BundleUtils.applyClassLoader(bundle);
						switch (methodName) {
							case "METHOD_GET_NET_TYPE": {
								// 0: offline, 1: other, 2: mobile, 3/4: wifi or ethernet
								int status = 4;
								// Without a request Bundle the answer is 1 and no lookup is made;
								// otherwise the status starts at 4 and drops as checks fail.
								if (bundle != null) {
									NetworkInfo info = NetUtils.getNetworkInfo(bundle.getBoolean("KEY_IS_REAL_TIME"));
									if (info == null || !info.isConnected()) {
										status = 0;
									} else {
										// When the given info is not mobile, a
										// fresh lookup of the mobile network may still mark it
										// mobile.
										boolean mobile = info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
										// Example: the passed info is Wi-Fi, but the mobile
										// network reports connected and a real-time lookup returns
										// the same type, so the answer is 2 rather than a Wi-Fi
										// value.
										if (!mobile) {
											NetworkInfo mobileInfo = null;
											try {
												mobileInfo = ((ConnectivityManager) ContextHolder.appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
														.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
											} catch (NullPointerException e) {
												if (Logger.isDebug()) {
													Logger.logError("NetUtils", "getCurNetInfoByType", e);
												}
											}
											// Mobile when a real-time lookup finds the mobile network
											// active.
											NetworkInfo active = mobileInfo != null ? NetUtils.getNetworkInfo(true) : null;
											if (active != null && active.getType() == mobileInfo.getType() && mobileInfo.isConnected()) {
												mobile = true;
											}
										}
										if (mobile) {
											status = 2;
										} else {
											boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
											if (!wifi) {
												NetworkInfo current = NetUtils.getNetworkInfo(false);
												// Ethernet counts as Wi-Fi here and gets the same
												// status.
												wifi = current != null && current.getType() == ConnectivityManager.TYPE_ETHERNET && current.isConnected();
											}
											// Connected Wi-Fi or ethernet keeps 4 while
											// NetSettings.isEnabled() is true and becomes 3 when
											// it is false; any other connected type gives 1.
											if (wifi) {
												if (!NetSettings.isEnabled()) {
													status = 3;
												}
											} else {
												status = 1;
											}
										}
									}
								} else {
									status = 1;
								}
								result = new Bundle();
								result.putInt("KEY_NET_STATUS_RESULT", status);
								break;
							}
							case "METHOD_GET_NET_STAT_TYPE": {
								NetStatType statType;
								try {
									// Uses a cached lookup. A null or unavailable info gives (-1,
									// -2), and so does any exception from the lookup or the proxy
									// query.
									NetworkInfo info = NetUtils.getNetworkInfo(false);
									if (info != null && info.isAvailable()) {
										int type = info.getType();
										if (type == ConnectivityManager.TYPE_WIFI) {
											// Wi-Fi is reported as (1, -1); a type that is neither
											// Wi-Fi nor mobile gives (6, 0).
											statType = new NetStatType(1, -1);
										} else if (type == ConnectivityManager.TYPE_MOBILE) {
											int subtype = info.getSubtype();
											// The default proxy host and port are passed only to
											// the 2G and 3G helpers; the other subtype branches
											// ignore them.
											String defaultHost = Proxy.getDefaultHost();
											int defaultPort = Proxy.getDefaultPort();
											// Mobile subtypes are grouped into 2G and 3G families;
											// LTE is reported as 7, and unknown or other subtypes as 6.
											switch (subtype) {
												case TelephonyManager.NETWORK_TYPE_UNKNOWN:
													statType = new NetStatType(6, subtype);
													break;
												case TelephonyManager.NETWORK_TYPE_GPRS:
												case TelephonyManager.NETWORK_TYPE_EDGE:
												case TelephonyManager.NETWORK_TYPE_CDMA:
												case TelephonyManager.NETWORK_TYPE_1xRTT:
												case TelephonyManager.NETWORK_TYPE_IDEN:
													statType = MobileNetTypes.from2G(defaultHost, defaultPort, subtype);
													break;
												case TelephonyManager.NETWORK_TYPE_UMTS:
												case TelephonyManager.NETWORK_TYPE_EVDO_0:
												case TelephonyManager.NETWORK_TYPE_EVDO_A:
												case TelephonyManager.NETWORK_TYPE_HSDPA:
												case TelephonyManager.NETWORK_TYPE_HSUPA:
												case TelephonyManager.NETWORK_TYPE_HSPA:
												case TelephonyManager.NETWORK_TYPE_EVDO_B:
												case TelephonyManager.NETWORK_TYPE_EHRPD:
												case TelephonyManager.NETWORK_TYPE_HSPAP:
													statType = MobileNetTypes.from3G(defaultHost, defaultPort, subtype);
													break;
												case TelephonyManager.NETWORK_TYPE_LTE:
													statType = new NetStatType(7, subtype);
													break;
												default:
													statType = new NetStatType(6, subtype);
													break;
											}
										} else {
											statType = new NetStatType(6, 0);
										}
									} else {
										statType = new NetStatType(-1, -2);
									}
								} catch (Exception e) {
									statType = new NetStatType(-1, -2);
								}
								result = new Bundle();
								// If a helper returns null, the caller gets an empty Bundle with
								// neither key.
								if (statType != null) {
									result.putInt("key_net_stat_type", statType.netType);
									result.putInt("key_net_stat_sub_type", statType.subNetType);
								}
								break;
							}
							case "METHOD_ADD_NET_STATUS_LISTENER": {
								// An empty argument registers nothing, yet an empty Bundle is
								// still returned, so the reply carries the 1 flag.
								if (!TextUtils.isEmpty(arg)) {
									NetworkMonitor.instance.registerCallback(arg);
								}
								result = new Bundle();
								break;
							}
							case "METHOD_REMOVE_NET_STATUS_LISTENER": {
								if (!TextUtils.isEmpty(arg)) {
									NetworkMonitor.instance.unregisterCallback(arg);
								}
								result = new Bundle();
								break;
							}
							case "METHOD_GET_NETWORK_INFO": {
								// A missing request Bundle defaults to a real-time lookup; a null
								// NetworkInfo yields a Bundle without the key.
								NetworkInfo info = NetUtils.getNetworkInfo(bundle != null
										? bundle.getBoolean("key_getnetwork_realtime") : true);
								result = new Bundle();
								if (info != null) {
									result.putParcelable("key_network_info", info);
								}
								break;
							}
							default:
								break;
						}
					}
					// Same reply layout as the other stubs: the no-exception header, then a flag
					// int, then the Bundle when there is one.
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

			// Codes other than the interface query and TRANSACTION_call go to Binder's default
			// handling.
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;
	}


}
