/*
 * Callbacks for a socket server: start and stop, per-channel connect and close, received text with
 * its raw bytes, sent text or bytes, and errors.
 */
package com.zentevan.lib.connect;

import java.nio.channels.SocketChannel;

public interface OnSocketServerListener {
	public void onConnected(SocketChannel sc);

	public void onClosed(SocketChannel sc);

	public void onData(String str, SocketChannel sc, byte[] bts);

	public void onSend(String str, SocketChannel sc);

	public void onError(String str, SocketChannel sc);
	
	public void onStart();

	public void onStop();
	
	public void onSend(byte[] bs, SocketChannel sc);
}
