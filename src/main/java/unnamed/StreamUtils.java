package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

public final class StreamUtils
{
	private static final int BUFFER_SIZE = 8192;
	private static final ConcurrentLinkedQueue<byte[]> buffers = new ConcurrentLinkedQueue<byte[]>();

	/** A read buffer, reused from recycleBuffer when one is free. */
	public static byte[] createBuffer()
	{
		byte[] buffer = buffers.poll();
		return buffer != null ? buffer : new byte[BUFFER_SIZE];
	}

	public static void recycleBuffer(byte[] buffer)
	{
		if (buffer != null)
		{
			buffers.offer(buffer);
		}
	}

	/** The body of the connection, unpacked when the server sent it gzip-encoded. */
	public static InputStream openStream(HttpURLConnection conn) throws IOException
	{
		InputStream is = conn.getInputStream();
		return "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(is) : is;
	}

	public static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
}
