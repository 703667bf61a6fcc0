// Stand-in for the provider's own security level of a connection, which is not rebuilt here.
package com.ibm.jsse2;

abstract class SecurityLevel
{
}
