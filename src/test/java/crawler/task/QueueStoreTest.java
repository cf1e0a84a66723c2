package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class QueueStoreTest {

	/** Tasks keep order and content through the store; unregister pauses the queue, register resumes it. */
	private void roundTrip(AppContext ctx, DeployQueue store) {
		QueueDispatcher dispatcher = new QueueDispatcher(ctx.getTaskQueue(), store);
		QueueTask queue = ctx.getTaskQueue().getQueues().get("DEFAULT").copy();
		queue.setKey(System.nanoTime());
		assertTrue(dispatcher.unregister(queue.getName()));
		for (long i = 1; i <= 2; i++) {
			dispatcher.enqueue(queue, new TaskRequest("", new TaskInfo(queue.getName(), "DEFAULT", i, JobType.WEBHOOKS), new byte[] {(byte) i}));
		}
		assertEquals(2, dispatcher.getCount(queue));
		// The tasks are counted but not handed out while the queue is unregistered.
		assertNull(dispatcher.poll(queue));
		dispatcher.register(queue.getName());
		for (long i = 1; i <= 2; i++) {
			TaskRequest got = (TaskRequest) dispatcher.poll(queue);
			assertEquals(i, got.getTaskInfo().getKey());
			assertEquals(JobType.WEBHOOKS, got.getTaskInfo().getJobType());
			assertArrayEquals(new byte[] {(byte) i}, got.getData());
		}
		assertNull(dispatcher.poll(queue));
		assertEquals(0, dispatcher.getCount(queue));
	}

	@Test
	void redisStore() throws Exception {
		AppContext ctx = TestApp.context();
		RedisQueueStore store = new RedisQueueStore(ctx, Map.of("queue.store.redis.ip", "127.0.0.1", "queue.store.redis.port", "6379"));
		assertTrue(store.isReady());
		roundTrip(ctx, store);
	}

	@Test
	void activeMqStore() throws Exception {
		AppContext ctx = TestApp.context();
		roundTrip(ctx, new ActiveMqTaskQueue(ctx, Map.of("queue.store.activeMQ", "vm://i6?broker.persistent=false&broker.useJmx=false")));
	}
}
