// Stand-in for the provider's own numbered security level, which is not rebuilt here.
package com.ibm.jsse2;

class SecurityLevelNumbered extends SecurityLevel
{
    int suiteLevel;

    SecurityLevelNumbered(int suiteLevel)
    {
        this.suiteLevel = suiteLevel;
    }
}
