// Stand-in for the host's resource helper (QbResources flavour); shares ResourceUtils' lookups.
package com.tencent.mtt.base.res;

public class QbResources extends ResourceUtils {
}
