/*
 * Supplies test handlers for the three outcomes the emitter must cover, a string value, a void
 * return and a thrown exception, all under the /task prefix.
 */
package com.evrarex.webkit.sse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 经由处理器生成代理的测试Controller，类上的标记不生成代理
 */
@ResponseEmitter
@Controller
@RequestMapping("/task")
public class TaskController {

	@ResponseEmitter
	@ResponseBody
	@RequestMapping(name = "value", value = { "/value.do" }, method = { RequestMethod.POST })
	public String value(@RequestParam("name") final String name) {
		return "hello " + name;
	}

	/**
	 * Returns nothing, which the test expects to end as an empty response with status 200.
	 */
	@ResponseEmitter
	@RequestMapping("/empty.do")
	public void empty() {
	}

	@ResponseEmitter
	@RequestMapping("/fail.do")
	public String fail() {
		// The test expects this IllegalStateException to surface as the async result rather than
		// as a sent event.
		throw new IllegalStateException("fail");
	}
}
