/*
 * writeTo wraps the target stream in a counter, so every byte the multipart body writes passes
 * through it. The listener hears the running total after each write, on the writing thread.
 */
package cn.com.pridetro.android.widget;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that tells its listener the running count of bytes written.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CustomMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private class CountingOutputStream extends FilterOutputStream {
		/**
		 * The count lives in the wrapper, which writeTo creates anew each time, so every write of
		 * the entity starts again from zero.
		 */
		private long transferred = 0;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writes straight to the inner stream instead of FilterOutputStream's byte-by-byte
			// loop; e.g. chunks of 4096 and then 100 bytes report 4096, then 4196.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
