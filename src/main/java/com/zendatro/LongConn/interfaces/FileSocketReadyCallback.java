/*
 * Callback contract for a listener that hears about token and connection failures, file and
 * command socket readiness and reconnects, and file upload progress.
 */
package com.zendatro.LongConn.interfaces;

import java.util.List;

public interface FileSocketReadyCallback {
        public void onGetOauthTokenFailed();
        public void onInitializeLongConnFailed();
        public void onInitFileSocketFailed();
        public void onMaximumFileLength(int mss);
        public void onOAuthFailed();
        public void onFileSocketReady();
        public void onCmdSocketReady();
        public void onFileSocketReconnect();
        public void onCmdSocketReconnect();
        public void onFileBegined();
        public void onFileUploadSuccess();
        public void onFileUploadFailed();
        public void onFileUploadEnd();
        /**
         * Delivers a pushed command with its parameter list and a time value.
         */
        public void onCmdHasPush(List<String> param, String command, long excutetime);
    }
