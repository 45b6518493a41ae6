/*
 * Plays one audio file at a time through a single static MediaPlayer that every caller shares.
 */
package utils.common;

import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 语音文件播放，共用一个 MediaPlayer
 */
public class AudioUtils {

	private static AudioUtils mInstance;
	private static MediaPlayer mPlayer;

	public static synchronized AudioUtils newIntance() {
		if (mInstance == null) mInstance = new AudioUtils();
		return mInstance;
	}

	/** 当前的播放器 */
	public static MediaPlayer mediaplayer() {
		return mPlayer;
	}

	/** 播放文件，每次新建播放器并释放上一个 */
	public void playAudio(Context context, String filePath) {
		// Releasing the old player first stops any playback in progress, so a new file cuts off
		// the previous one.
		if (mPlayer != null) mPlayer.release();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(filePath);
			// prepare() blocks until ready; on an IOException the new player stays unstarted but
			// is still kept in mPlayer.
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
