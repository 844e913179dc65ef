package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for JDK 8's JSSE provider class, which JDK 17 no longer has. It bears the JSSE
 * provider's name; since the JDK registers its own JSSE provider under that name, adding this
 * one changes nothing and TLS keeps running on the JDK's provider.
 */
public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", 1.0, "Stand-in for the JDK 8 JSSE provider class");
	}
}
