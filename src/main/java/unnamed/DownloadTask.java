/*
 * Runs one HTTP request for a DownloadRequest and buffers the whole response body in memory. On
 * HTTP 200 with a fully read body, the bytes and their length go into the request, notifyFinished
 * is called and the pool is told the task finished. Any other status, read failure or thrown error
 * goes through handleFailure, which notifies the listener, removes the task from the shared pool
 * under its lock and then calls cleanup.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask implements Runnable 
{
	public DownloadRequest req;

	public DownloadTask(DownloadRequest req)
	{
		this.req = req;
	}

	/**
	 * responseCode is the HTTP status for a non-200 reply, -2 when reading the body failed, or -1
	 * for any other error.
	 */
	private void handleFailure(int responseCode)
	{
		// Notify
		try
		{
			if (req.listener != null)
			{
				req.listener.onConnectionFailed(responseCode);
			}
		} 
		catch (Throwable e)
		{
			Logger.logWarning(e, "something wrong in fireConnectionFailed");
		}

		// Remove task from pool
		ConnectionPool downloads = Downloads.connectionPool;
		// The removal runs while holding the pool's monitor; cleanup is called only after the lock
		// is released.
		synchronized (downloads)
		{
			try
			{
				Logger.logInfo("connection failed "+responseCode+" " + req.url.toString());
				downloads.tasks.remove(this);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		downloads.cleanup();
	}
	  
	@Override
	public final void run()
	{
		byte[] buffer = StreamUtils.createBuffer();
		HttpURLConnection conn = null;
		try
		{
			InputStream is = null;
			ByteArrayOutputStream bos = null;

			long length = 0;

			URL url = req.url;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "gzip");
			// Connect timeout defaults to 45 s. Read timeout uses the request's value if positive,
			// otherwise 60 s, or 180 s for long polls.
			conn.setConnectTimeout(req.connectTimeout > 0 ? req.connectTimeout : 45000);
			if (req.readTimeout > 0)
			{
				conn.setReadTimeout(req.readTimeout);
			}
			else if (!req.longPoll)
			{
				conn.setReadTimeout(60000);
			}
			else
			{
				conn.setReadTimeout(180000);
			}
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				handleFailure(responseCode);
				return;
			}

			boolean ok = false;
			try
			{
				is = StreamUtils.openStream(conn);
				// The buffer is presized to the Content-Length, or to 1024 bytes when the length
				// is unknown (-1).
				bos = new ByteArrayOutputStream(conn.getContentLength() == -1 ? 1024 : conn.getContentLength());

				int c;
				while ((c = is.read(buffer)) != -1)
				{
					length += c;
					bos.write(buffer, 0, c);
				} 
				ok = true;
			}
			catch (Throwable e)
			{
				Logger.logError(e, "Failed to get data from  ".concat(String.valueOf(url)));
			}
			finally
			{
				StreamUtils.closeQuietly(is);
				StreamUtils.closeQuietly(bos);
			}

			if (!ok)
			{
				// A responseLength of -1 marks a body that could not be fully read.
				req.responseLength = -1;
				handleFailure(-2);
				return;
			}

			req.responseData = bos.toByteArray();
			req.responseLength = length;

			// notify
			try
			{
				req.notifyFinished();
			} 
			catch (Throwable e)
			{
				Logger.logWarning(e, "something wrong in fireConnectionFinished");
			}

			// Reached only on the success path; failure paths leave the pool through handleFailure
			// instead.
			Downloads.connectionPool.onTaskFinished(this);
		}
		catch (Throwable e)
		{
			// Catches errors outside the body read, such as a failed openConnection or connect,
			// and reports them as -1.
			handleFailure(-1);
		}
		finally
		{
			// The buffer is recycled and the connection released on every path, including early
			// returns.
			StreamUtils.recycleBuffer(buffer);
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
