package com.zendatro.API;

/** A server reply: the HTTP status (-1 when the server can't be reached) and the body. */
public class CSSResult<S, R> {
    private S status;
    private R resp;

    public CSSResult(S status, R resp) {
        this.status = status;
        this.resp = resp;
    }

    public S getStatus() {
        return status;
    }

    public R getResp() {
        return resp;
    }
}
