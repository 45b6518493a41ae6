/*
 * Plain holder of the public fields that describe one file upload.
 */
package com.zendatro.requestParam;

public class UploadParam {
    public String deviId;
    public String fn;
    public String usage;
    public FileEnum share;
    public String src;
}
