/*
 * Collects identity and hardware facts about the running machine and user as strings, each static
 * method working on its own with no shared state. On Windows several methods call
 * com.sun.security.auth.module.NTSystem through reflection, so the class still loads where
 * NTSystem is absent. Some of those methods fall back to system properties or environment
 * variables when NTSystem yields null or empty. Network methods derive their values from the local
 * host address, and several methods swallow failures and return null instead of throwing.
 */
package de.talvatia.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class Environment {

    public static String getDomain() {
        String domain = null;
        // getDomain gilt nur unter windows
        if (OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
            try {
                // Reflection keeps NTSystem out of compile-time references; a missing class or any
                // invocation failure is printed and leaves domain null, so the environment
                // fallbacks below run.
                Class c = Class.forName("com.sun.security.auth.module.NTSystem");
                domain = (String) c.getMethod("getDomain").invoke(c.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Empty counts like null here, so a blank NTSystem result still moves on to the
        // userdnsdomain variable, then to userdomain.
        if (domain == null || domain.length() == 0) {
            domain = System.getenv("userdnsdomain");
        }

        if (domain == null || domain.length() == 0) {
            domain = System.getenv("userdomain");
        }

        // Uppercased so the same domain reads identically whatever source supplied it; null passes
        // through when every source failed.
        if (domain != null) {
            domain = domain.toUpperCase();
        }

        return domain;
    }

    public static String getDomainId() {
        String domainId = null;
        // NTSystem gilt nur unter windows
        if (OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
            try {
                Class c = Class.forName("com.sun.security.auth.module.NTSystem");
                // Returns the domain SID string; on any other OS or on failure the result stays
                // null, with no fallback unlike getDomain.
                domainId = (String) c.getMethod("getDomainSID").invoke(c.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domainId;
    }

    public static String getHostname() {
        String hostname = null;
        try {
            // Lookup failures are ignored here and handled by the environment fallback below.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Ignore
        }

        if (hostname == null || hostname.length() == 0) {
            // Reads os.name directly rather than OSInfo; Windows is read through COMPUTERNAME,
            // other systems through HOSTNAME, and an unset variable leaves the result null.
            if (System.getProperty("os.name").startsWith("Windows")) {
                hostname = System.getenv("COMPUTERNAME");
            } else {
                hostname = System.getenv("HOSTNAME");
            }
        }

        // convert to uppercase
        if (hostname != null) {
            hostname = hostname.toUpperCase();
        }
        return hostname;
    }

    public static String getUsername() {
        String username = null;

        if (OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
            try {
                Class c = Class.forName("com.sun.security.auth.module.NTSystem");
                // NTSystem's name is tried first, then the user.name property, then the username
                // variable, each only when the previous gave null or empty.
                username = (String) c.getMethod("getName").invoke(c.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (username == null || username.length() == 0) {
            username = System.getProperty("user.name");
        }

        if (username == null || username.length() == 0) {
            username = System.getenv("username");
        }

        // convert to lowercase
        if (username != null) {
            username = username.toLowerCase();
        }
        return username;
    }

    public static String getUserId() {
        String userId = null;
        // NTSystem gilt nur unter windows
        if (OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
            try {
                Class c = Class.forName("com.sun.security.auth.module.NTSystem");
                // Returns the user SID string; null on other systems or when the reflective call
                // fails.
                userId = (String) c.getMethod("getUserSID").invoke(c.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userId;
    }

    public static String getIPAddress() {
        String ipAddress = null;
        try {
            // getLocalHost is a static InetAddress method, so calling it through Inet4Address does
            // not limit the address family; the text form of whatever address the lookup returns
            // comes back, or null on failure.
            ipAddress = Inet4Address.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Ignore
        }
        return ipAddress;
    }

    public static String getSubnet() {
        String result = null;
        try {
            // Takes the first address bound to the interface that carries the local host address;
            // that interface address, not the local host one, supplies the octets, and a null
            // interface or empty list throws and yields null.
            final InterfaceAddress interfaceAddress = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost()).getInterfaceAddresses().get(0);
            final String[] strings = interfaceAddress.getAddress().getHostAddress().split("\\.");

            short netPrefix = interfaceAddress.getNetworkPrefixLength();
            String subnet = "";
            long subnetInt = 0;

            // Builds a 32-bit mask with netPrefix leading ones: each pass shifts left and sets the
            // new low bit while i is below the prefix, so a prefix of 24 gives 0xFFFFFF00.
            for (int i = 0; i < 32; i++) {
                subnetInt <<= 1;
                if (netPrefix > i) {
                    subnetInt |= 1;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    subnet += ".";
                }
                subnet += Integer.parseInt(strings[i]) & (subnetInt >> ((3 - i) * 8) & 0xFF);
            }
            result = subnet + "/" + netPrefix;
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    public static String getMacAddress() {
        String macAddress = null;
        try {
            // An interface without a hardware address returns null, which throws on mac.length and
            // leaves the result null.
            final byte[] mac = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost()).getHardwareAddress();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Two uppercase hex digits per byte joined by hyphens, none after the last, e.g.
                // 00-1A-2B-3C-4D-5E.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            macAddress = sb.toString();
        } catch (Exception e) {
            // Ignore
        }
        return macAddress;
    }

    public static String getSerialNumber() {
        String serialNumber = null;
        final OSInfo.OS os = OSInfo.getOs();

        // A null OS or a value without a case here leaves the result null.
        if (os != null) {
            switch (os) {
                case WINDOWS:
                    try {
                        // The BIOS serial is tried first, the alternative query only if that gave
                        // null.
                        serialNumber = Windows.getBiosSerialNumber();
                    } catch (Exception e) {
                        // Ignore;
                    }
                    if (serialNumber == null) {
                        serialNumber = Windows.getBiosSerialNumberAlternative();
                    }
                    // With a BIOS serial the motherboard number is prefixed, giving
                    // motherboard-bios; without one the motherboard number is used alone.
                    if (serialNumber == null) {
                        serialNumber = Windows.getMotherboardSN();
                    } else {
                        serialNumber = Windows.getMotherboardSN() + "-" + serialNumber;
                    }
                    break;
                case UNIX:
                    if (serialNumber == null) {
                        // dmidecode is tried first, lshal only when it yields null.
                        serialNumber = Linux.readDmidecode();
                    }
                    if (serialNumber == null) {
                        serialNumber = Linux.readLshal();
                    }
                    break;
                case MAC:
                    try {
                        serialNumber = Mac.getSerialNumber();
                    } catch (Exception e) {
                        // Ignore;
                    }
                    break;
            }
        }
        return serialNumber;
    }

    public static int getJavaMainVersion() {
        String version = System.getProperty("java.version");
        // Old scheme 1.x: 1.8.0_292 gives 8 via the single character after "1."; new scheme:
        // 11.0.2 gives 11 from the text before the first dot, and 17 without a dot is parsed
        // whole.
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        // Text with a suffix and no dot, such as 17-ea, reaches parseInt unchanged and throws
        // NumberFormatException.
        return Integer.parseInt(version);
    }

}
