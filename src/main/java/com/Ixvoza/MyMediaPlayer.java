/*
 * A MediaPlayer that plays an in-memory byte array. It writes the bytes to a new temporary file in
 * the given directory and passes that file's descriptor to the player. The file is deleted at the
 * next setDataSource call or at release.
 */
package com.Ixvoza;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class MyMediaPlayer extends MediaPlayer {
	private File tmpFile;

	void setDataSource(byte[] data, String Path){
		try {
			if (tmpFile != null){
				tmpFile.delete();
				tmpFile = null;
			}
			tmpFile = File.createTempFile("audio", ".dat", new File(Path));
			FileOutputStream fos = new FileOutputStream(tmpFile);
			try { fos.write(data, 0, data.length); } finally { fos.close(); }
			FileInputStream fis = new FileInputStream(tmpFile);
			try { super.setDataSource(fis.getFD()); } finally { fis.close(); }
		} catch (Exception e) {
			// Any failure is only logged, and the player is left without a new data source.
			Glb.DLog("[MyMediaPlayer::setDataSource] Can't create temporary file. ERROR: " + e.getLocalizedMessage());
		}
	};
	
	@Override
	public void release(){
        super.release();
        if (tmpFile != null){
    		tmpFile.delete();
        	tmpFile = null;
        }
	}
}
