/*
 * Finds the device's first non-loopback IPv4 address by walking the network interfaces.
 */
package com.pritatix.sdk.util;

import android.app.Activity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

    /**
     * 设备在当前网络中的ip地址（非回环ipv4），取不到返回""
     */
    public static String getIp(Activity activity) {
        try {
            // The first match in enumeration order wins, so with several active networks the
            // result depends on that order; an error or no match gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
