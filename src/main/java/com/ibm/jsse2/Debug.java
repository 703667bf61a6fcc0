/*
 * Gives a console printer only when javax.net.debug contains "all" or the option as a substring,
 * and null otherwise, so callers must test for null before printing.
 */
package com.ibm.jsse2;

final class Debug
{
    static Debug getInstance(String option)
    {
        return isOn(option) ? new Debug() : null;
    }

    // javax.net.debug holds "all" or the option
    static boolean isOn(String option)
    {
        String value = System.getProperty("javax.net.debug");
        return (value != null) && (value.contains("all") || value.contains(option));
    }

    void println(String message)
    {
        System.out.println(message);
    }
}
