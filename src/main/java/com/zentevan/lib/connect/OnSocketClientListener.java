/*
 * Callbacks a SocketClient reports to: connect, close, received and sent text, and error messages.
 */
package com.zentevan.lib.connect;

public interface OnSocketClientListener {
	public void onConnected(SocketClient socketClient);
	public void onClosed(SocketClient socketClient);
	public void onData(String str, SocketClient socketClient);
	public void onSend(String str, SocketClient socketClient);
	public void onError(String str, SocketClient socketClient);
}
