package com.evrarex.webkit.sse;

/**
 * 使用该标记生成代理Controller,
 * 外部请求不会阻塞服务器线程，
 * 以实现Server-Sent Events串流推送
 * <p>示例：
 * <pre>
 * 	@ResponseEmitter
 * 	@RequestMapping(value = { "/taskResponse.do" }, method = { RequestMethod.POST })
 *  public void taskResponse(final HttpSession session, final HttpServletResponse response) {
 *  	...
 *  }
 * </pre>
 */
@java.lang.annotation.Target({java.lang.annotation.ElementType.METHOD, java.lang.annotation.ElementType.TYPE})
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Documented
public @interface ResponseEmitter {

}
