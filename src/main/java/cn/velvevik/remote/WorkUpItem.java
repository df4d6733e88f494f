/*
 * Plain holder of one wake-up target: its label, its MAC, and a remote address and port.
 */
package cn.velvevik.remote;

/**
 * One computer of NetWorkUpActivity's wake-on-LAN list.
 */
class WorkUpItem {
	String caption;
	String mac;
	String address;
	String port;		// Kept as text; parsed only when a wake-up is sent.
	boolean inNetWork;	// Woken by broadcast in the local network instead of address:port.
}
