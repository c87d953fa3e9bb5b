package ninja2.core.io_core.nbio;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Stand-in for the outside non-blocking I/O library, which no registry serves. Installed with
 * Socket.setSocketImplFactory and ServerSocket.setSocketFactory, it makes every socket of the JVM
 * a NonblockingSocketImpl: a working socket whose channel a SelectSet can select on.
 */
public class NonblockingSocketImplFactory implements SocketImplFactory
{
	public SocketImpl createSocketImpl()
	{
		return new NonblockingSocketImpl();
	}
}
