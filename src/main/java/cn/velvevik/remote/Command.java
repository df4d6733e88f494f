/*
 * Holds one request as plain fields: how it is sent, the server's reply byte and one text per
 * known reply. Since result is a byte (-128 to 127), the Integer.MIN_VALUE default of extraCode
 * and altCode can never match it.
 */
package cn.velvevik.remote;

/**
 * One queued request of MainActivity's CommandThread: how it is sent, what it carries and the
 * texts MessageHandler shows for its result.
 */
class Command {
	int action;			// CommandThread's switch value: 1-11 go on the wire, 100-106 are local.
	byte code;			// Function code byte (for local actions, their argument).
	byte subCode;		// One-byte argument.
	int parameter;		// Int argument.
	byte[] param;		// Payload.
	byte result;		// The server's answer.
	String okText;		// Shown for result 1.
	String failText;	// Shown for result 0.
	String errorText;	// Shown for result -1.
	String noPermissionText;	// Shown for result -3 (no permission).
	String freeUserText;	// Shown for result -4 (free user).
	int extraCode = Integer.MIN_VALUE;	// Result shown as extraText; unset, no result takes it.
	String extraText;
	int altCode = Integer.MIN_VALUE;	// Result shown as altText; unset, no result takes it.
	String altText;
	boolean messageFlag;
	int messageLevel;
}
