package com.dalteria.scanner;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class Scanner implements Runnable {
	private static final String[] STRINGS;
	private SBLogger logger = LogManager.getLogger(STRINGS[2]);
	private Object lock;
	private final long defaultTimeout = 1000;
	private long timeout = defaultTimeout;
	private boolean running = true;

	public Scanner() {
		lock = new Object();
		if (SBLogger.getFlags() == null) {
			setLoggers(new SBLogger[4]);
		}
	}

	/**
	 * Returns the time in milliseconds to wait in between checks for work.
	 * Defaults to {@link #defaultTimeout defaultTimeout}.
	 */
	public long getTimeout() {
        return timeout;
    }
	public void setTimeout(long timeout) {
            if(getLoggers()!=null){
                if (timeout < 0) {
                    throw new IllegalArgumentException(STRINGS[0]+timeout);
                }
                this.timeout = timeout;
            }
    }
	
	protected abstract void work() throws Exception;
	
	/**
	 * To handle any throwable caught while the <code>run()</code> method is
	 * running.
	 * 
	 * @param error
	 *            the throwable being handled
	 */
	protected abstract void handleError(Throwable error);
	
	/**
	 * To perform any preparation of the worker before working. This method is
	 * triggered before the first cycle of <code>Runnable.run()</code> starts.
	 */
	protected abstract void prepareWorker() throws Exception;

	/**
	 * To release any lock on the worker that must not be in place after the
	 * worker is done. This is triggered when <code>run()</code> finishes.
	 */
	protected abstract void releaseWorker() throws Exception;

	/**
	 * Checks if a condition is required to perform work.
	 * 
	 * @return <code>true</code> if the program should invoke
	 *         {@link #work() work()}, or
	 *         <code>false</code> otherwise.
	 */
	protected abstract boolean isCondition();
	public abstract void setCurrentIndex(@SuppressWarnings("rawtypes") Hashtable hashtable);
	@SuppressWarnings("rawtypes")
	public abstract Hashtable getCurrentIndex();	
	/**
	 * @return an {@link Object Object} to use as a synchronization lock.
	 */
	protected Object getLock() {
		return lock;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Wakes up the scanner if it goes into a {@link java.lang.Object#wait()
	 * wait()} state.
	 */
	public void broadcast() {
		synchronized (getLock()) {
			getLock().notifyAll();
		}
	}

	/**
	 * Halts this scanner. A {@link #halt() halt()} call does not mean it will die
	 * off in an instant, but it will not perform any further work when it is
	 * done working.
	 */
	public void halt() {
		running = false;
		broadcast();
	}

	public void run() {
		try {
			prepareWorker();
			while (isRunning()) {
				try {
					while (!isCondition()) {
						// halted while waiting: stop without further work
						if (!isRunning()) {
							return;
						}
						synchronized (getLock()) {
							getLock().wait(getTimeout());
						}
					}
					work();
				} catch (InterruptedException e) {
					handleError(e);
					Thread.currentThread().interrupt();
				} catch (Throwable e) {
					logger.errorWithClassInfo("".intern(), e, false, Scanner.class);
					handleError(e);
				}
			}
		} catch (Exception e) {
			handleError(e);
			logger.errorWithClassInfo("".intern(), e, false, Scanner.class);
			Thread.currentThread().interrupt();
		} finally {
			try {
				releaseWorker();
			} catch (Exception e) {
				handleError(e);
				logger.errorWithClassInfo("".intern(), e, false, Scanner.class);
			}
		}
	}
	public String createTempDoc(InputStream inputStream) {
		String fileName=null;
		try {
			File file = File.createTempFile(STRINGS[1], STRINGS[4], 
					new File(CollectionManager.getRealBasePath()
							+ File.separator + STRINGS[3]));
			try (FileOutputStream fos = new FileOutputStream(file))
			{
				byte[] cbuf = new byte[1024];
				int n;
				while ((n = inputStream.read(cbuf)) > 0) 
				{
					fos.write(cbuf, 0, n);
				}
			}
			fileName = file.getName();
		} 
		catch (IOException e) {
			logger.errorWithClassInfo("".intern(), e, false, Scanner.class);
		}
		return fileName;
	}
	public boolean deleteTempDoc(String tempURL) {		
		boolean deleted = new File(CollectionManager.getRealBasePath()
				+ File.separator + STRINGS[5] + File.separator
				+ tempURL).delete();
		return deleted;
	}
	
	public abstract String getcurrentscanningUrl();

	static {
		setLoggers(new SBLogger[2]);
		String[] strings = new String[6];
		int count = decodeStrings("", 15, 77, strings, 0);
		decodeStrings("", 4, 102, strings, count);
		STRINGS = strings;
	}

	/**
	 * Decodes a run of length-prefixed chunks into {@code target}, starting at
	 * {@code count}. The first chunk's length is given, every later chunk is
	 * preceded by a character holding its length.
	 *
	 * @return the next free index in {@code target}
	 */
	private static int decodeStrings(String encoded, int firstLength, int seed, String[] target, int count) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (seed ^ keyAt(i)));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return count;
			}
			length = encoded.charAt(position);
			position++;
		}
	}

	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 89;
			case 1:
				return 2;
			case 2:
				return 43;
			case 3:
				return 100;
			case 4:
				return 115;
			case 5:
				return 52;
			default:
				return 68;
		}
	}

	public static void setLoggers(SBLogger[] loggers) {Scanner.loggers = loggers;}
	public static SBLogger[] getLoggers() {return loggers;}private static SBLogger[] loggers;
}
