package ninja2.core.io_core.nbio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stand-in for the outside non-blocking I/O library, which no registry serves. A set of
 * SelectItems selected with one java.nio Selector. Thread-safe: add() and remove() may come from
 * any thread; add() wakes a blocked select(). Removed items leave the vector at the next select(),
 * so a selecting thread that walks the set with size() and elementAt() never loses its place.
 */
public class SelectSet
{
	Selector selector = null;
	Vector items = new Vector();
	Thread selecting = null; // the thread blocked in select(), if any

	public SelectSet()
	{
		try
		{
			selector = Selector.open();
		} catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public synchronized void add(SelectItem item)
	{
		if (item.impl != null)
		{
			SelectableChannel channel = item.impl.server != null ? item.impl.server : item.impl.channel;
			try
			{
				item.key = channel.register(selector, item.impl.server != null ? SelectionKey.OP_ACCEPT : SelectionKey.OP_READ, item);
				item.impl.selectSet = this;
			} catch (Exception e)
			{
				// closed or unconnected: no key, reported as 0x80
			}
		}
		items.add(item);
		selector.wakeup();
	}

	/**
	 * Waits (at most 2 s) until the selector has let go of the item's channel: only then does
	 * closing it free its port.
	 */
	public synchronized void remove(SelectItem item)
	{
		item.removed = true;
		item.revents = 0;
		if (item.key == null) return;
		item.key.cancel();
		long end = System.currentTimeMillis() + 2000;
		try
		{
			while (item.key.channel().keyFor(selector) != null && System.currentTimeMillis() < end)
			{
				if (selecting == null)
					selector.selectNow();
				else
				{
					selector.wakeup();
					wait(50);
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Lets go of the channels closed meanwhile, now or when the running select() returns.
	 */
	synchronized void purge()
	{
		try
		{
			if (selecting == null) selector.selectNow();
			else selector.wakeup();
		} catch (IOException e)
		{
		}
	}

	public int size()
	{
		return items.size();
	}

	public SelectItem elementAt(int i)
	{
		return (SelectItem) items.elementAt(i);
	}

	/**
	 * Blocks up to timeout ms unless an item is ready; sets every item's revents and returns how
	 * many are not 0.
	 */
	public int select(int timeout) throws IOException
	{
		boolean now = false;
		synchronized (this)
		{
			selector.selectedKeys().clear();
			for (Iterator iter = items.iterator(); iter.hasNext(); )
			{
				SelectItem item = (SelectItem) iter.next();
				if (item.removed)
				{
					iter.remove();
					continue;
				}
				if (ready(item) != 0) now = true;
			}
			selecting = Thread.currentThread();
		}
		try
		{
			if (now) selector.selectNow();
			else selector.select(timeout);
		} finally
		{
			synchronized (this)
			{
				selecting = null;
				notifyAll();
			}
		}
		synchronized (this)
		{
			int n = 0;
			for (int i = 0; i < items.size(); i++)
			{
				SelectItem item = (SelectItem) items.elementAt(i);
				item.revents = item.removed ? 0 : ready(item);
				if (item.revents != 0) n++;
			}
			selector.selectedKeys().clear();
			return n;
		}
	}

	// 0x80 if the item's channel cannot be selected, 1 if it has bytes (or a connection) waiting
	short ready(SelectItem item)
	{
		if (item.key == null || !item.key.isValid()) return 0x80;
		if (selector.selectedKeys().contains(item.key) || item.impl.buffered()) return 1;
		return 0;
	}
}
