package utils.objects;

import java.io.Serializable;

/**
 * One message of a device's chat timeline (a table_timeline row). ts in seconds; by is the sender
 * account ("" or null: the watch); len the voice length in seconds. sendFailer also marks a
 * received voice message as played; needProgress is UI state only.
 */
public class TimeLineBean implements Serializable {
	private String text, cmd, by, token, smsToken, fn, ref, len, isRead;
	private long ts, id;
	private boolean sendFailer, needProgress;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getBy() {
		return by;
	}

	public void setBy(String by) {
		this.by = by;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSmsToken() {
		return smsToken;
	}

	public void setSmsToken(String smsToken) {
		this.smsToken = smsToken;
	}

	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getLen() {
		return len;
	}

	public void setLen(String len) {
		this.len = len;
	}

	/** The table_timeline row id, 0 until stored. */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public boolean isSendFailer() {
		return sendFailer;
	}

	public void setSendFailer(boolean sendFailer) {
		this.sendFailer = sendFailer;
	}

	public boolean isNeedProgress() {
		return needProgress;
	}

	public void setNeedProgress(boolean needProgress) {
		this.needProgress = needProgress;
	}
}
