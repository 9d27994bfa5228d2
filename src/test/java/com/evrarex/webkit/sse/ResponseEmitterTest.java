/*
 * Drives TaskController through MockMvc to check the streaming behaviour: each request must start
 * asynchronous processing, and the async dispatch then shows what reached the client. A non-null
 * return becomes one data event, a void method ends with an empty body, and a thrown exception
 * becomes the async result.
 */
package com.evrarex.webkit.sse;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

@WebMvcTest
@Timeout(30)
class ResponseEmitterTest {

	/**
	 * The nested Spring Boot configuration gives WebMvcTest a context rooted in this package, so
	 * TaskController is picked up.
	 */
	@SpringBootApplication
	static class Application {
	}

	@Autowired
	private MockMvc mvc;

	/**
	 * Sends name=sse with an event-stream Accept header and fails unless the handler started async
	 * processing; the result feeds the later dispatch.
	 */
	private MvcResult start(String path) throws Exception {
		return mvc.perform(get(path).param("name", "sse").accept(MediaType.TEXT_EVENT_STREAM))
				.andExpect(request().asyncStarted()).andReturn();
	}

	@Test
	void valueIsSentAsOneEvent() throws Exception {
		// SSE framing puts the value after "data:" and ends the event with a blank line, so "hello
		// sse" arrives as "data:hello sse\n\n".
		mvc.perform(asyncDispatch(start("/task/value.do"))).andExpect(status().isOk())
				.andExpect(content().string("data:hello sse\n\n"));
	}

	@Test
	void voidMethodCompletesWithoutEvent() throws Exception {
		mvc.perform(asyncDispatch(start("/task/empty.do"))).andExpect(status().isOk())
				.andExpect(content().string(""));
	}

	@Test
	void exceptionEndsStreamWithError() throws Exception {
		// No dispatch is needed here, because the exception thrown by fail is read back directly
		// as the async result.
		assertInstanceOf(IllegalStateException.class, start("/task/fail.do").getAsyncResult());
	}
}
