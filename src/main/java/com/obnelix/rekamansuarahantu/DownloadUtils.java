/*
 * Opens one HTTP connection per call and checks the status and content type before any file is
 * created. It then copies the body into the file, reporting progress to the listener, which can
 * stop the copy. The connection is disconnected in finally on every path.
 */
package com.obnelix.rekamansuarahantu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP transfer behind FileDownloader.
 */
public class DownloadUtils {

	public interface ProgressListener {
		void setTotalBytes(long totalBytes);
		int getProgressInterval();
		/** Returns true once the transfer is to stop. */
		boolean onProgress(long progressBytes);
	}

	/**
	 * GETs fromUri into saveFile. A failed request, an unacceptable content type or a cancel from the
	 * listener leaves no file; the first two throw an IOException that says why.
	 */
	public static void download(String fromUri, File saveFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		connection.setInstanceFollowRedirects(true);
		if(acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			int responseCode = connection.getResponseCode();
			// Only 2xx passes. A 404, for example, throws with the code, the message and the URI
			// before the file is opened.
			if(responseCode < 200 || responseCode > 299) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if(contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" becomes
				// "audio/mpeg". The match against the collection is exact and case-sensitive.
				String mimeType = contentType.split(";")[0].trim();
				if(unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// getContentLength gives -1 when the server sends no length, and the listener receives
			// that value unchanged.
			listener.setTotalBytes(connection.getContentLength());
			long interval = listener.getProgressInterval();
			long bytesSoFar = 0;
			// Example: with an interval of 65536, the first report comes after the read that
			// reaches 65536 bytes, and the next is due 65536 bytes after that count, not at a
			// fixed multiple.
			long nextProgress = interval;
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile)) {
				byte[] buffer = new byte[16384];
				// The cancel flag is tested before each read, so no more data is taken once the
				// listener asks to stop.
				for(int count; !cancelled && (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					bytesSoFar += count;
					if(bytesSoFar >= nextProgress) {
						nextProgress = bytesSoFar + interval;
						cancelled = listener.onProgress(bytesSoFar);
					}
				}
			} catch(IOException e) {
				// A partly written file is removed before the error is passed on.
				saveFile.delete();
				throw e;
			}
			// A cancelled transfer returns normally, so the caller learns of the cancel only
			// through its own listener.
			if(cancelled) {
				saveFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
