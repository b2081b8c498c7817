/*
 * Runs submitted Runnables off the caller's thread on one shared pool of 15 threads created when
 * the class loads; tasks beyond 15 wait in the pool's queue.
 */
package cn.im.dealhead;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: GLRequestExecutor
 * @Description: 固定大小的请求线程池
 */
public class GLRequestExecutor {
	private static final int THREAD_NUMBER = 15;
	private static ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_NUMBER);

    /**
     * 异步请求方式，在子线程中执行请求
     * @param command 线程接口
     */
    public static void doAsync(Runnable command) {
    	threadPool.execute(command);
    }

}
