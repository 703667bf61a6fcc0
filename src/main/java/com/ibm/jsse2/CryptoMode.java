package com.ibm.jsse2;

final class CryptoMode
{
    // 1 in SP800-131 strict mode, else 0
    static int getSP800Mode()
    {
        return "strict".equals(System.getProperty("com.ibm.jsse2.sp800-131")) ? 1 : 0;
    }

    // 1 in Suite B 128 mode, 2 in Suite B 192 mode, else 0
    static int getSuiteBMode()
    {
        String mode = System.getProperty("com.ibm.jsse2.suiteb");

        if ("128".equals(mode))
        {
            return 1;
        }

        return "192".equals(mode) ? 2 : 0;
    }
}
