/*
 * Turns a protocol name into its wire version: the name's index in the list is added to 0x0300, so
 * TLSv1.2 at index 3 gives 0x0303, the value of TLS12. Matching is exact and case-sensitive, and
 * an unknown name throws.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

final class ProtocolVersion
{
    // the names of versions 0x0300 to 0x0304, in order
    private static final List<String> names = Arrays.asList("SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3");

    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303);

    final int version;

    private ProtocolVersion(int version)
    {
        this.version = version;
    }

    static ProtocolVersion valueOf(String name)
    {
        int index = names.indexOf(name);

        if (index < 0)
        {
            throw new IllegalArgumentException("Unsupported protocol version: " + name);
        }

        return new ProtocolVersion(0x0300 + index);
    }
}
