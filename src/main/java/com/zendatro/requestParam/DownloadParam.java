/*
 * Plain holder of the public fields that describe one file download.
 */
package com.zendatro.requestParam;

public class DownloadParam {
    public String deviId;
    public String fn;
    public String r;
    public FileEnum share;
    public String src;
}
