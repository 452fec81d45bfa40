/*
 * Wraps a socket. Callers set options and register handlers for incoming bytes, open, close and
 * error events, then open a host and port, write bytes, shut down writing and close. Unlike write,
 * shutdownWrite and close, open declares no checked exception.
 */
package com.fensarex.cgmobile.sockettcp;

import java.io.IOException;
import java.net.SocketException;

public interface SocketAdapter {
	

	void setOptions(SocketAdapterOptions socketAdapterOptions) throws SocketException ;
	void open(String host, int port);
	void write(byte[] data) throws IOException;
	void shutdownWrite() throws IOException;
	void close() throws IOException;
	void setDataConsumer(Consumer<byte[]> consumer);
	void setCloseEventHandler(Consumer<Boolean> consumer);
	void setOpenEventHandler(Consumer<Void> consumer);
	void setErrorEventHandler(Consumer<String> consumer);
	void setOpenErrorEventHandler(Consumer<String> consumer);

}
