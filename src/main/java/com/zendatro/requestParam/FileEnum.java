package com.zendatro.requestParam;

/** Scope of a file on the server: shared with the watch's members, or private to the account. */
public enum FileEnum {
    SHAREDFILE, PRIVATEFILE
}
