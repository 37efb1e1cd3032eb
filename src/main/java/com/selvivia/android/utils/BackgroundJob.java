/*
 * Runs a worker's doWork off the main thread and hands its result or error back on the Android
 * main thread through RxJava. execute defers the work until subscription and runs it on the given
 * scheduler, or on a new thread if none was given. It then routes the value to receiveResult or
 * the throwable to onError. Each step reads the worker through the weak reference and does
 * nothing, or yields null, once the worker is gone.
 */
package com.selvivia.android.utils;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class BackgroundJob<T> {

	private final WeakReference<BackgroundWorker<T>> mWorkerReference;
	// Keeps the worker until the job has run; callers hand in a worker nothing else holds.
	private final BackgroundWorker<T> mWorker;
	private Scheduler mBackgroundScheduler;
	
	public interface BackgroundWorker<T> {
		T doWork();
		void receiveResult(T result);
        void onError(Throwable t);
	}
	
	public BackgroundJob(BackgroundWorker<T> worker) {
		this(worker, null);
	}
	
	public BackgroundJob(BackgroundWorker<T> worker, Scheduler scheduler) {
		mWorkerReference = new WeakReference<BackgroundWorker<T>>(worker);
		mWorker = worker;
		mBackgroundScheduler = scheduler;
	}
	
	/**
	 * The default scheduler is stored, so later execute calls reuse it. Unsubscribing the returned
	 * Subscription stops delivery of the result.
	 */
	public Subscription execute() {
		if(mBackgroundScheduler == null) {
			mBackgroundScheduler = Schedulers.newThread();
		}
		
		return Observable
				.defer(new Func0<Observable<T>>() {
					@Override
					public Observable<T> call() {
						return Observable.just(doWork());
					}
				})
				.subscribeOn(mBackgroundScheduler)
				.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T result) {
                        receiveResult(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }
                });
	}

	/**
	 * A null returned here still reaches receiveResult, wrapped by Observable.just.
	 */
	private T doWork() {
		BackgroundWorker<T> worker = mWorkerReference.get();
		
		if(worker != null) {
			return worker.doWork();
		}
		
		return null;
	}
	
	private void receiveResult(T result) {
		BackgroundWorker<T> worker = mWorkerReference.get();
		
		if(worker != null) {
			worker.receiveResult(result);
		}
	}

    private void onError(Throwable t) {
        BackgroundWorker<T> worker = mWorkerReference.get();

        if(worker != null) {
            worker.onError(t);
        }
    }
}
