/*
 * Gives the app one shared ThreadPoolExecutor, built lazily through the holder class, where tasks
 * can be queued and removed.
 */
package com.pelratec.earphone.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <关于线程>
 * 线程的创建与销毁需要操作系统为程序分配资源与内存空间，创建与销毁耗时较长。
 * 线程池中会有一个或多个线程，当有任务或线程需要相继执行时，不用进行新线程的创建，而是可以重复利用线程池中的其中一个线程，
 * 由于线程已存在线程池中，避免了大量的创建与销毁，有利于提升性能。
 */
public class ThreadPoolProxy {

    private final ThreadPoolExecutor mThreadPool;

    static class InstanceHolder {
        private static final ThreadPoolProxy threadPoolProxy = new ThreadPoolProxy();
    }

    private ThreadPoolProxy() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("pool-%d").build();
        // Three core threads run first; a fourth to sixth thread is added only once the 1024-slot
        // queue is full, and ends as soon as it goes idle because keep-alive is 0. Beyond six
        // running and 1024 queued tasks, execute throws RejectedExecutionException.
        mThreadPool =
            new ThreadPoolExecutor(3, 6,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1024),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    public static ThreadPoolProxy getInstance(){
        return InstanceHolder.threadPoolProxy;
    }

    /**
     * 执行任务
     */
    public void excute(Runnable command) {
        mThreadPool.execute(command);
    }

    /**
     * 移除任务
     */
    public void remove(Runnable command){
        // Only a task still waiting in the queue can be removed; one already running is not
        // stopped.
        mThreadPool.remove(command);
    }


}
