/*
 * Derives a repeatable identifier string from Android Build fields by hashing them into a
 * name-based UUID.
 */
package xyz.solririo.lib.android.notify_mqtt;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UniquePsuedoID {
    /**
     * An id for this phone made from its Build fields, the same on every call.
     */
    public static String getUniquePsuedoID() {
        // Only build-level fields are used, joined with '/', so phones reporting identical values
        // share the id.
        String fields = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/"
                + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT;
        // nameUUIDFromBytes gives an MD5-based UUID, so the same text always yields the same
        // string.
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
