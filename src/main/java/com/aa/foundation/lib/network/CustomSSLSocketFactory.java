/*
 * Delegates every socket creation to the default HTTPS factory and then passes the socket through
 * enable, which limits its enabled protocols to the versions in PROTOCOLS that the socket
 * supports; cipher suite queries go straight to the default factory.
 */
package com.aa.foundation.lib.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default SSL socket factory, with TLS 1.1 and 1.2 switched on for every socket
 * (older platforms, API 19 and below, offer them but do not enable them).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Any supported protocol outside this list, such as SSLv3, ends up disabled.
	 */
	private static final String[] PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2" };

	/**
	 * Taken once per instance, when the object is built.
	 */
	private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Override
	public String[] getDefaultCipherSuites() {
		return base.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return base.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enable(base.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enable(base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enable(base.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enable(base.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Keeps the platform's order of supported protocols, and a socket that is not an SSLSocket
	 * comes back untouched; e.g. supported {SSLv3, TLSv1, TLSv1.2} gives enabled {TLSv1, TLSv1.2}.
	 */
	private static Socket enable(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			List<String> wanted = new ArrayList<String>();
			for (String p : ssl.getSupportedProtocols())
				if (Arrays.asList(PROTOCOLS).contains(p))
					wanted.add(p);
			ssl.setEnabledProtocols(wanted.toArray(new String[wanted.size()]));
		}
		return socket;
	}
}
