package ninja2.core.io_core.nbio;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;

/**
 * Stand-in for the outside non-blocking I/O library, which no registry serves. One socket in a
 * SelectSet, always selected for mask 1: select() sets revents to 1 when it can be read (a server
 * socket: accepted), or to 0x80 when it cannot be selected (closed, or not made by the
 * NonblockingSocketImplFactory).
 */
public class SelectItem
{
	public short revents = 0;
	public Object obj = null;
	NonblockingSocketImpl impl = null;
	SelectionKey key = null; // set when the SelectSet registers the channel
	boolean removed = false;

	public SelectItem(Socket socket, Object obj, short events)
	{
		this.obj = obj;
		try
		{
			impl = socket.getOption(NonblockingSocketImpl.IMPL);
		} catch (Exception e)
		{
		}
	}

	public SelectItem(ServerSocket socket, Object obj, short events)
	{
		this.obj = obj;
		try
		{
			impl = socket.getOption(NonblockingSocketImpl.IMPL);
		} catch (Exception e)
		{
		}
	}
}
