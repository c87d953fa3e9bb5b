package com.zalneno.router.swiftlets.timer;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerEvent;
import com.zalneno.swiftlet.timer.event.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 定时器服务，用于在某个时延后触发事件
 * 
 */
public class TimerSwiftletImpl extends TimerSwiftlet
{
	ThreadpoolSwiftlet threadpoolSwiftlet = null;
	
	/**
	 * Shared timers keyed by the delay as a decimal string, e.g. 1000 ms gives key "1000"; all
	 * replace=true listeners with that delay share one DelayTimer.
	 */
	HashMap timers = new HashMap();
	/**
	 * Private timers, one per replace=false registration, even when delays repeat.
	 */
	ArrayList listeners = new ArrayList();
	
	final static String TP_TIMER = "sys$timer/timer";
	
    public Configuration getConfigurationTemplate() {
        MetaData meta = new MetaData("定时子服务", "示例企业", "2.0.0", "定时器的管理");
        meta.setName("sys$timer");
        meta.setClassName("com.zalneno.router.swiftlets.timer.TimerSwiftletImpl");
        return new Configuration(meta);            
    }
    
	/**
	 * With replace true the listener joins the timer for its delay, creating and dispatching it if
	 * absent; with replace false a new timer is always started.
	 */
	public synchronized void addTimerListener(long delay, TimerListener listener, boolean replace)
	{
		if (replace)
		{
			DelayTimer timer = (DelayTimer)timers.get(String.valueOf(delay));
			if (timer == null)
			{
				// 新建一个定时器
				timer = new DelayTimer(delay, listener);
				timers.put(String.valueOf(delay), timer);
				try
				{
					threadpoolSwiftlet.dispatchTask(timer);
				}
				catch (Exception e) {}
			}
			else 
			{
				// 在已有定时器上添加监听器
				timer.addTimerListener(listener);
			}	
		}
		else
		{
			DelayTimer timer = new DelayTimer(delay, listener);
			listeners.add(timer);
			try
			{
				threadpoolSwiftlet.dispatchTask(timer);				
			}
			catch (Exception e) {}
		}
	}
	
	// synchronized必须是同一个对象。
	public synchronized void removeTimerListener(long delay, TimerListener listener)
	{
		// The listener is removed from each private timer of its delay in turn; when one becomes
		// empty it is stopped and the method returns without touching the shared timers.
		for (int i=0; i<listeners.size(); i++)
		{
			DelayTimer timer = (DelayTimer)listeners.get(i);
			if (timer.delay != delay)
				continue;
			timer.removeTimerListener(listener);
			
			if (timer.isEmpty())
			{
				timer.stopTimer();
				listeners.remove(i);
				
				return;
			}
		}
		
		if (timers == null)
		{
			return;	
		}
		else
		{
			// Must build the key the same way as addTimerListener so the shared timer is found.
			String key = String.valueOf(delay);
			DelayTimer timer = (DelayTimer)timers.get(key);
			if (timer != null)
			{
				timer.removeTimerListener(listener);
				
				if (timer.isEmpty())
				{
					timer.stopTimer();
					
					// 清除定时器集合
					timers.remove(key);				
				}
			}
		}
	}
	
	/**
	 * 启动定时器子服务
	 */
	protected void startup(Configuration in_config) throws SwiftletException
	{
		// Only the private list is reset here; shared timers in the map are kept.
		listeners = new ArrayList();
		threadpoolSwiftlet = (ThreadpoolSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$threadpool");  		
	}
	
	/**
	 * 停止定时器子服务
	 */
	protected synchronized void shutdown() throws SwiftletException
	{
		for (int i=0; i<listeners.size(); i++)
		{
			DelayTimer timer = (DelayTimer)listeners.get(i);
			timer.stopTimer();
		}
		
		listeners.clear();
		
		// Each stopped timer's run loop wakes, finds no listeners and returns.
		Iterator iter = timers.entrySet().iterator();
		while (iter.hasNext()) 
		{
		    Map.Entry entry = (Map.Entry)iter.next();
		    DelayTimer timer = (DelayTimer)entry.getValue();
			timer.stopTimer();
		}
		
		timers.clear();
	}	

	/**
	 * Pooled task that waits delay ms, notifies its listeners, and repeats until its listener list
	 * is empty.
	 */
	private class DelayTimer implements AsyncTask	
	{
		long delay;                 // 间隔时间，毫秒为单位
		private class ListenerEntry // 定时器监听器Entry
		{
			long regTime = 0;
			TimerListener listener = null;
		}
		
		ArrayList listeners = new ArrayList();
		/**
		 * Zero means the timer has not fired yet.
		 */
		long lastRun = 0;
		
		DelayTimer(long delay, TimerListener listener)
		{
			this.delay = delay;

			addTimerListener(listener);
		}
		
		/**
		 * 定时器增加监听器
		 */
		void addTimerListener(TimerListener listener)
		{
			synchronized (listeners)
			{	
				// 定时器Entry
				ListenerEntry entry = new ListenerEntry();	
				// 注册时间设置为当前时刻
				entry.regTime = System.currentTimeMillis();
				// 增加定时器监听器
				entry.listener = listener;
				listeners.add(entry);
			}
		}
		
		/**
		 * 定时器删除监听器
		 */
		void removeTimerListener(TimerListener listener)
		{
			synchronized (listeners)
			{	
				Iterator iter = listeners.iterator();
				while (iter.hasNext())
				{
					ListenerEntry entry = (ListenerEntry)iter.next();
					if (entry.listener == listener)
					{
						iter.remove();
						break;
					}
				}
			}
		}
		
		/**
		 * 判断定时器监听器是否为空
		 * @return true 定时器监听器为空，false 定时器监听器不为空
		 */
		boolean isEmpty()
		{
			if (listeners.size() == 0)
				return true;
			else
				return false;
		}
		
		/**
		 * The list is cleared before notify so the woken run loop sees it empty and exits.
		 */
		void stopTimer()
		{
			synchronized (listeners)
			{
				listeners.clear();
			}
			
			synchronized (this)
			{
				this.notify();
			}
		}		
		
		/**
		 * 重载equals方法，判断两个定时器是否相同
		 * @return true 相同，false 不相同
		 */
		public boolean equals(Object obj)
		{
			// A delay string matches a timer with that delay, e.g. "500" equals delay 500. A
			// non-numeric string throws NumberFormatException; any object other than a String or
			// DelayTimer throws ClassCastException.
			if (obj instanceof String)
			{
				String delayString = (String)obj;
				long otherDelay = Long.valueOf(delayString).longValue();
				if (otherDelay == delay)
					return true;
				else
					return false;
			}
			
			DelayTimer other = (DelayTimer)obj;
			
			if (other.delay == delay)
				return true;
			else
				return false;
		}
				
		/**
		 * 实现AsyncTask的所有函数
		 */

		/**
		 * 判断定时器是否合法
		 * @return true 合法，false 不合法
		 */
		public boolean isValid()
		{
			return true;
		}
		
		/**
		 * 定时器类型为长工作任务类型
		 * @return true 长工作任务，false 短工作任务
		 */
		public boolean isLongRunner()
		{
			// The task loops until stopped, so it holds a pool thread for its whole life.
			return true;
		}

		/**
		 * 返回定时器所在的分发队列
		 * @return TP_TIMER 所在的分发队列
		 */
		public String getDispatchToken()
		{
			return TP_TIMER;
		}

		/**
		 * 返回定时器描述
		 * @return 定时器描述
		 */
		public String getDescription()
		{
			return new StringBuffer("Timer, delay=").append(delay).toString();
		}

		public void stop()
		{
			stopTimer();
		}		
		
		public void run()
		{
			while (true)
			{
				try
				{
					synchronized (this)
					{
						// Returns early when stopTimer notifies; a delay of 0 waits until
						// notified.
						this.wait(delay);
					}
				}
				catch (Exception e) {}							
				
				ArrayList entries = null;
				synchronized (listeners)
				{
					if (listeners.size() == 0)
					{
						return;
					}
					
					// Notified from a copy, outside the lock, as a listener may add or remove listeners
					// (which takes the swiftlet's lock) in its callback; one removed meanwhile may
					// still get this round's call.
					entries = (ArrayList)listeners.clone();
				}
				
				for (int i=0; i<entries.size(); i++)
				{
					ListenerEntry entry = (ListenerEntry)entries.get(i);
					try
					{
						// 只通知在上次运行之前注册的监听器
						if (lastRun == 0 || lastRun > entry.regTime)
							entry.listener.performTimeAction(new TimerEvent(TimerSwiftletImpl.this, delay));
					}
					catch (Exception e) {} // one failing listener does not end the timer for the others
				}
				
				// Set after notifying, so a listener added during the loop misses at most one round.
				lastRun = System.currentTimeMillis();
			}
		}		
	}
}
