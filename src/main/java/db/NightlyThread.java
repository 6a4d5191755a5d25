package db;

import java.util.Calendar;

public class NightlyThread implements Runnable
{
	static private Thread s_thread = null;
	
	/**
	 * The first call starts the one nightly thread and returns it. Later calls return null while
	 * it runs.
	 */
	static public synchronized Thread getThread()
	{
		if (s_thread == null)
		{
			s_thread = new Thread(new NightlyThread());
			s_thread.setName("Nightly");
			s_thread.start();
			return s_thread;
		}
		
		return null;
	}
	
	@Override
	public void run()
	{
		/* Every hour, checks whether it is the "nightly hour" and if so
		 * runs the site's nightly tasks.
		 */
		while (s_thread == Thread.currentThread())
		{
			if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == Site.s_site.getSettings().getInt("nightly hour"))
			{
				Site.s_site.nightly();
				Thread.yield();
				if (Thread.currentThread().isInterrupted())
				{
					s_thread = null;
					return;
				}
			}

			try
			{
				Thread.sleep(60 * 60 * 1000);
			} catch (InterruptedException e) { s_thread = null; return; }
		}
	}
	
}
