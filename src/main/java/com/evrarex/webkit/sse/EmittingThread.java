/*
 * Runs a subclass's process method and turns its outcome into one Server-Sent Events stream: a
 * non-null result is sent as a single event, then the emitter is completed, or it is completed
 * with the error if anything throws.
 */
package com.evrarex.webkit.sse;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 在独立线程中执行Controller方法，
 * 并将其结果以Server-Sent Events推送给客户端
 */
public abstract class EmittingThread implements Runnable {

	private final SseEmitter emitter;

	/**
	 * @param emitter 推送结果的SseEmitter
	 */
	public EmittingThread(SseEmitter emitter) {
		this.emitter = emitter;
	}

	/**
	 * 执行Controller方法
	 * 
	 * @return 推送给客户端的结果，为null时不推送
	 * @throws Throwable
	 */
	public abstract Object process() throws Throwable;

	@Override
	public void run() {
		try {
			Object result = process();
			if (null != result) {
				emitter.send(result);
			}
			// Completion comes after the optional send, so the stream still ends when process
			// returns null and nothing was sent.
			emitter.complete();
		} catch (Throwable e) {
			// Catching Throwable also covers a failure raised by send or complete.
			emitter.completeWithError(e);
		}
	}
}
