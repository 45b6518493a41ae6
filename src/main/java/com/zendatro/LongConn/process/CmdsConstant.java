/*
 * Shared constants for the long connection: a segment-size ceiling, a rate step, and the command
 * names.
 */
package com.zendatro.LongConn.process;

public interface CmdsConstant {
    int MSSMAX = 1460;//TCP报文段
    int DECREASERATE = 10;

    enum CMDSTR {auth,mss,hb,file_ul_begin,file_ul,file_ul_end,idle,abort,push,pok,sendPok,re_push,kick}
}
