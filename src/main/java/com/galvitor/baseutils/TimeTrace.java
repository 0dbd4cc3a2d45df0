/*
 * Times named sections of code per thread and reports only those whose elapsed time reaches a
 * millisecond threshold. startTrace stores System.nanoTime under the trace name in a thread-local
 * map, and the matching endTrace removes it, converts the difference to whole milliseconds, and
 * prints to stdout, logs through log4j, or both. The choice between stdout and log4j is set by two
 * static flags shared by all threads. The default threshold is thread-local and starts at 0, which
 * makes both calls do nothing, so setThreshold must run on the tracing thread first. A name must
 * be started and ended on the same thread, or endTrace warns that it was not started.
 */
package com.galvitor.baseutils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;

/**
 * Class to trace latencies of operations. If the latency exceeds a
 * threshold value the trace log will be printed to stdout or log.
 * 
 */
public class TimeTrace 
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	private static final Logger LOG = Logger.getLogger(TimeTrace.class);
	/**
	 * SimpleDateFormat is not thread-safe, so each thread formats with its own.
	 */
	private static final ThreadLocal<DateFormat> df =
		ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_FORMAT));
	/**
	 * Shared by every thread, unlike the threshold; logging is off and printing on until the
	 * setters change them.
	 */
	private static boolean shouldLog = false;
	private static boolean shouldPrint = true;
	/**
	 * Default threshold in milliseconds for the calling thread only; 0 disables tracing there.
	 */
	private static ThreadLocal<Long> threshold_ = 
		new ThreadLocal<Long>() 
		{
			@Override 
			protected Long initialValue() 
			{  
				return 0L; 
			}
		};
	/**
	 * Start times in nanoseconds keyed by trace name, per thread; starting a name again overwrites
	 * its earlier start.
	 */
	private static ThreadLocal<Map<String, Long>> 
		traceMap 
		= 
		new ThreadLocal<Map<String, Long>>()
		{
			@Override
			protected Map<String, Long> initialValue()
			{
				return new HashMap<>();
			}
		};

	public static void setShouldLog(boolean shouldLog)
	{
		TimeTrace.shouldLog = shouldLog;
	}

	public static void setShouldPrint(boolean shouldPrint)
	{
		TimeTrace.shouldPrint = shouldPrint;
	}

	/**
	 * Affects only the calling thread's default; other threads keep their own value.
	 */
	public static void setThreshold(long threshold)
	{
		threshold_.set(threshold);
	}

	public static void startTrace(String traceName)
	{
		startTrace(traceName, threshold_.get());
	}

	public static void startTrace(String traceName, long threshold)
	{
		// With a threshold of zero or less nothing is recorded, so a later endTrace with a
		// positive threshold warns that the trace was not started.
		if (threshold > 0)
		{
		    Map<String, Long> map = traceMap.get();
		    map.put(traceName, System.nanoTime());
		}
	}

	public static void endTrace(String traceName)
	{
		endTrace(traceName, threshold_.get(), null);
	}

	public static void endTrace(String traceName, long threshold)
	{
		endTrace(traceName, threshold, null);
	}

	public static void endTrace(String traceName, String msg, Object... args)
	{
		endTrace(traceName, threshold_.get(), msg, args);
	}

	public static void endTrace(String traceName, long threshold, String msg, Object... args)
	{
		if (threshold > 0)
		{
			long endTime = System.nanoTime();
			Map<String, Long> map = traceMap.get();
			// Removing the entry means each start is reported at most once; a second endTrace for
			// the same name takes the warning branch.
			Long startTime = map.remove(traceName);
			if (startTime != null)
			{
				// Integer division truncates: 499,999,999 ns gives 499 ms, which a threshold of
				// 500 does not report.
				long timeInMilliSec = (endTime - startTime) / 1000000;
				if (timeInMilliSec >= threshold)
				{
					// The caller's message is formatted with its args only when present; a null
					// message leaves the text after the bracket empty.
					String traceMessage = 
							String.format("[Trace '%s' duration: %dms] %s", 
							              traceName, 
							              timeInMilliSec,
							              msg == null ? "" : String.format(msg, args));
					if (shouldPrint)
					{
						// Uses this thread's own formatter, so concurrent prints never share one
						// SimpleDateFormat.
						System.out.println(String.format("%s %s", df.get().format(System.currentTimeMillis()), traceMessage));
					}
					if (shouldLog)
					{
						LOG.info(traceMessage);
					}
				}
			}
			else
			{
				String traceMessage = String.format("Trace '%s' was not started.", traceName);
				if (shouldPrint)
				{
					System.out.println(String.format("%s [Trace Warning] %s", df.get().format(System.currentTimeMillis()), traceMessage));
				}
				if (shouldLog)
				{
					LOG.warn(traceMessage);
				}
			}
		}
	}

	/**
	 * Runs a demo that traces two nested sections on 50 pool threads, logging through a console
	 * appender with the same date format.
	 */
	public static void main(String[] args) 
	{
		TTCCLayout layout = new TTCCLayout(DATE_FORMAT);
		layout.setCategoryPrefixing(false);
		BasicConfigurator.configure(new ConsoleAppender(layout));
		setShouldLog(true);
		setShouldPrint(false);
		// The queue holds 50 tasks, and CallerRunsPolicy makes the submitting thread run a task
		// itself when the queue is full, which slows the endless loop below.
		ExecutorService executorService = 
				new ThreadPoolExecutor(
						50,
						50,
						1, 
						TimeUnit.MINUTES, 
						new ArrayBlockingQueue<Runnable>(50, true), 
						new ThreadPoolExecutor.CallerRunsPolicy());
		while (true)
		{
			executorService.submit(new Runnable() {
				@Override
				public void run() {
			        // The threshold must be set inside the task because it is thread-local;
			        // setting it in main would leave pool threads at 0.
			        TimeTrace.setThreshold(500);
					TimeTrace.startTrace("XYZ");
					TimeTrace.startTrace("ABC");
					try
					{
						// A random sleep of 0 to 999 ms means roughly half the traces cross the
						// 500 ms threshold.
						Thread.sleep((int) (Math.random() * 1000));
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					TimeTrace.endTrace("ABC", "" + Thread.currentThread().getId());
					TimeTrace.endTrace(
							"XYZ", 
							"Thread='%s', Key='%s'",
							Thread.currentThread().getName(), "DADASD");
				}
			});
		}
	}
}
