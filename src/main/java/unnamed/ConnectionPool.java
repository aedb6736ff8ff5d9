package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds every task handed to it in tasks, guarded by the pool's lock, and runs at most
 * MAX_CONNECTIONS of them at once, each on a thread of its own. A task leaves tasks when it ends,
 * and cleanup then starts the tasks that wait for a free connection.
 */
public final class ConnectionPool
{
	static final int MAX_CONNECTIONS = 3;

	public final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private final LinkedList<DownloadTask> waiting = new LinkedList<DownloadTask>();

	public void execute(DownloadRequest req)
	{
		DownloadTask task = new DownloadTask(req);
		synchronized (this)
		{
			tasks.add(task);
			waiting.add(task);
		}
		cleanup();
	}

	public void onTaskFinished(DownloadTask task)
	{
		synchronized (this)
		{
			tasks.remove(task);
		}
		cleanup();
	}

	public void cleanup()
	{
		synchronized (this)
		{
			while (!waiting.isEmpty() && tasks.size() - waiting.size() < MAX_CONNECTIONS)
			{
				new Thread(waiting.poll(), "download").start();
			}
		}
	}
}
