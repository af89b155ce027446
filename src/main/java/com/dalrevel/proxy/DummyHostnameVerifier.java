package com.dalrevel.proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier used with a self-signed server certificate: it accepts
 * the host whatever name its certificate carries.
 */
public class DummyHostnameVerifier implements HostnameVerifier {

	/**
	 * Accept the host.
	 * 
	 * @return always true
	 */
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
