/*
 * Exposes one POST handler at /greeting.do that builds a greeting from the name request parameter
 * and marks it with ResponseEmitter.
 */
package com.evrarex.example;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.evrarex.webkit.sse.ResponseEmitter;

/**
 * 编译时处理器在旁生成GreetingController_greeting，
 * 以Server-Sent Events推送greeting的结果
 */
@Controller
public class GreetingController {

	@ResponseEmitter
	@ResponseBody
	@RequestMapping(value = { "/greeting.do" }, method = { RequestMethod.POST })
	public String greeting(@RequestParam("name") final String name) {
		// Spring rejects a request without name before this runs, since RequestParam is required
		// by default; name "sse" yields "Hello, sse!".
		return "Hello, " + name + "!";
	}
}
