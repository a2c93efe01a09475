package com.elnono.spatial.widgets.touchgalery.TouchView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends BufferedInputStream to provide progress feedback for things like async loading tasks.
 *
 */
public class ProgressInputStream extends BufferedInputStream {
	protected long totalLength;
	protected long bytesRead;
	protected ProgressListener listener;

	public ProgressInputStream(InputStream in, int size, long length) {
		super(in, size);

		totalLength = length;
		bytesRead = 0;
	}

	public void setProgressListener(ProgressListener inListener) {
		listener = inListener;
	}

	@Override
	public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int count = super.read(buffer, byteOffset, byteCount);
		if (count > 0) {
			bytesRead += count;
		}

		if (listener != null) {
			float percent = totalLength > 0 ? bytesRead * 1.0f / totalLength : 0f;
			listener.onProgress(percent, bytesRead, totalLength);
		}

		return count;
	}

	public interface ProgressListener {
		/**
		 * Called when more data is read from the InputStream
		 *
		 * @param percent     value between 0 and 1 representing the percent completion
		 * @param bytesRead   bytes read so far
		 * @param totalBytes  total number of bytes in the stream
		 */
		void onProgress(float percent, long bytesRead, long totalBytes);
	}
}
