/*
 * Combines an in-process Semaphore with a java.nio FileLock on a file, so that one thread in one
 * process at a time holds the lock for a path. Instances for the same path share one semaphore
 * through a static map keyed by path. acquireLock takes the permit and then the file lock,
 * releaseLock gives both back, and close shuts the channel and the file.
 */
package app.deviceid;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * interprocess file lock
 * 
 */
public class LockFile implements Closeable {

	/**
	 * Set on the first openLockFile call to a qhdevice folder under the app's files dir; later
	 * calls reuse it even if they pass another Context.
	 */
	public static String baseDir = "";
	//同一个文件的操作必须放在同一个信号量中
	public static HashMap<String,Semaphore> semaphores= new HashMap<String,Semaphore> ();
	public RandomAccessFile randomAccessFile = null;
	public FileChannel channel = null;
	public FileLock lock = null;
	public String path;
	public Semaphore semaphore = null;
	
	public static LockFile openLockFile(Context context, String lockfilename) {
		if (TextUtils.isEmpty(baseDir)) {
			String dirpath = context.getFilesDir().getPath() + File.separator + "qhdevice";
			baseDir = dirpath;
			DeviceIdProvider.ensureDir(dirpath);
		}
		String path = baseDir + File.separator + lockfilename + ".lock";
		
		return LockFile.create(path);
	}
	
	public synchronized static LockFile create(String path) {
		LockFile lockFile = new LockFile(path);
		return lockFile;
	}
	
	public LockFile(String path){
		this.path = path;
		init();
	}
	
	public final void init() {
		//获取同一个文件的信号量，避免被都被pause在lock处
		if (semaphores.containsKey(path) ) {
			semaphore = semaphores.get(path);
		} else {
			semaphore = new Semaphore(1); 
			semaphores.put(path, semaphore);
		}
		
		// When disabled, only the semaphore is set up and no file is opened.
		if (!enabled) {
			return;
		}
		try {
			File file = new File(path);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Throwable e){
				}
			}
			
			randomAccessFile = new RandomAccessFile(path, "rw");
			channel = randomAccessFile.getChannel();		
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 给当前文件加全局锁
	 */
	public void acquireLock() {
		try {
			semaphore.acquire(); //获取信号量
			if (!enabled) {
				return;
			}
			synchronized (semaphore) {  		//对信号量加锁
				// Reopens the channel if close ran earlier.
				if (channel == null) {
					//异常情况下锁文件被close了，需要初始化
					init();
				}
				lock = channel.lock();
			}
		} catch (Exception e) {
			// Rethrows checked exceptions unchanged, without declaring them, through sneakyThrow.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 解除当前文件的锁操作
	 */
	public void releaseLock() {
		synchronized (semaphore) {
			// Returns a permit only when none is free, so an extra release cannot raise the count
			// above one.
			if (semaphore.availablePermits() == 0) {
				semaphore.release();//释放信号量
			}
			if (!enabled) {
				return;
			}
			if (lock != null) {
				try {
					lock.release();//释放进程文件锁
					lock = null;
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * When false, acquireLock and releaseLock use only the semaphore, and close does nothing.
	 */
	public boolean enabled = true;
	@Override
	synchronized public void close() {
		if (!enabled) {
			return;
		}
		if (channel != null) {
			try {
				channel.close();		//关闭通道
				channel = null;
			} catch (Throwable e) {
			}
		}
		
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();		//关闭文件
				randomAccessFile = null;
			} catch (Throwable e) {
			}
		}
		
	}
	
	@Override
	public void finalize() throws Throwable{
		super.finalize();
		close();
	}	

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
