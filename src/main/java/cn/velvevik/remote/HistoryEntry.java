/*
 * Plain holder of a saved login, with every field kept as text.
 */
package cn.velvevik.remote;

/**
 * A saved login account.
 */
class HistoryEntry {
	String address;
	String port;
	String user;
	String password;
}
