/*
 * Keeps one recurring CrawlTask per queue name on a shared pool of ten scheduler threads. futures
 * maps a queue name to its task. startQueue adds a task only when none is active, stopQueue
 * cancels and removes it, and getQueueState reports whether it still runs.
 */
package crawler.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QueueConsumerManager {
	private static volatile Map<String, ScheduledFuture<?>> futures = new HashMap<String, ScheduledFuture<?>>();
	private static volatile ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);	
	private static volatile QueueConsumerManager instance;
	
	private QueueConsumerManager() {
	}
	
	/**
	 * Creates the single instance lazily with double-checked locking on the class; the field is
	 * volatile so the check outside the lock sees a fully built object.
	 */
	public static QueueConsumerManager getInstance(){
		if(instance == null){
			synchronized (QueueConsumerManager.class) {
				if(instance == null){
					instance = new QueueConsumerManager();
				}
			}			
		}
		return instance;
	}

	// 1 = started, 0 = stopped
	public synchronized int getQueueState(QueueTask qt) {		
		// A name counts as started only while its future is neither done nor cancelled.
		if(futures.containsKey(qt.getName()) && !futures.get(qt.getName()).isDone() && !futures.get(qt.getName()).isCancelled()) {
			return 1;
		}
		return 0;
	}
	
	public synchronized boolean startQueue(QueueTask qt, TaskQueueService taskQueue) {
		if(!futures.containsKey(qt.getName()) || futures.get(qt.getName()).isDone() || futures.get(qt.getName()).isCancelled()){
			synchronized (this) {
				if(futures.containsKey(qt.getName()) && !futures.get(qt.getName()).isDone() && !futures.get(qt.getName()).isCancelled()){
					return false;
				}				
				// The first run comes after one second, and each later run starts intervalSeconds
				// after the previous one ends; a finished or cancelled entry for the same name is
				// replaced.
				ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new CrawlTask(qt, taskQueue), 1000L, qt.getIntervalSeconds() * 1000, TimeUnit.MILLISECONDS);
				futures.put(qt.getName(), future);				
				AppLogger.info("Task queue '"+qt.getName()+"' started.");
			}
			return true;
		}			
		return false;
	}
	
	public synchronized void stopQueue(String qname) {
		if(futures.containsKey(qname)){
			synchronized (this) {
				if(futures.containsKey(qname)){
					// cancel(true) interrupts a run in progress; an unknown name is ignored.
					futures.remove(qname).cancel(true);
					AppLogger.info("Task queue '"+qname+"' stopped.");
				}
			}
		}		
	}
}
