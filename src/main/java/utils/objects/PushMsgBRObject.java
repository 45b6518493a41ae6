/*
 * Holds one recording message as immutable values set only by the constructor; being Serializable,
 * it can be carried in broadcast Intent extras.
 */
package utils.objects;

import java.io.Serializable;

/** A received recording message: put in "recordMessage" broadcasts and read back from table_timeline. */
public class PushMsgBRObject implements Serializable {
	private String pid, cmd, token, fn, ref, len, by;
	private long ts;

	/**
	 * ts, the only long, comes before by, the last String, so mind the order at call sites.
	 */
	public PushMsgBRObject(String pid, String cmd, String token, String fn, String ref, String len, long ts,
			String by) {
		this.pid = pid;
		this.cmd = cmd;
		this.token = token;
		this.fn = fn;
		this.ref = ref;
		this.len = len;
		this.ts = ts;
		this.by = by;
	}

	public String getPid() {
		return pid;
	}

	public String getCmd() {
		return cmd;
	}

	public String getToken() {
		return token;
	}

	public String getFn() {
		return fn;
	}

	public String getRef() {
		return ref;
	}

	public String getLen() {
		return len;
	}

	public long getTs() {
		return ts;
	}

	public String getBy() {
		return by;
	}
}
