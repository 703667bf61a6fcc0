// Stand-in for the provider's own named security level, which is not rebuilt here.
package com.ibm.jsse2;

class SecurityLevelNamed extends SecurityLevel
{
    int suiteLevel;

    SecurityLevelNamed(int suiteLevel)
    {
        this.suiteLevel = suiteLevel;
    }
}
