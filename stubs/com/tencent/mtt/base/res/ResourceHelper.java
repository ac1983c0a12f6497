// Stand-in for the host's resource helper (ResourceHelper flavour); shares ResourceUtils' lookups.
package com.tencent.mtt.base.res;

public class ResourceHelper extends ResourceUtils {
    public static String formatString(int id, Object... args) {
        return getFormattedString(id, args);
    }
}
