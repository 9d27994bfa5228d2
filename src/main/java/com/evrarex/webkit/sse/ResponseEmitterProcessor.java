/*
 * An annotation processor that, for each method marked with ResponseEmitter, writes a new Spring
 * REST controller source file wrapping that method. process picks the annotated methods and hands
 * each to createMethodProxyFile. That method prints the package, the imports, the class header and
 * an autowired field of the original bean type. It then uses getRequestMappingString for the class
 * and method mappings and getMethodString for the handler. The generated handler returns an
 * SseEmitter at once and runs the original method on a new thread through EmittingThread.
 */
package com.evrarex.webkit.sse;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * 使用注解{@link ResponseEmitter}标记生成代理Controller,
 * 外部请求不会阻塞服务器线程，实现Server-Sent Events串流推送
 */
@javax.annotation.processing.SupportedAnnotationTypes("com.evrarex.webkit.sse.ResponseEmitter")
@javax.annotation.processing.SupportedSourceVersion(javax.lang.model.SourceVersion.RELEASE_7)
public class ResponseEmitterProcessor extends javax.annotation.processing.AbstractProcessor {

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		// Type-level uses are returned here too but are skipped below, since only methods get a
		// proxy.
		Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(ResponseEmitter.class);
		for (Element element : elements) {
			if(element.getKind() != ElementKind.METHOD) {
				continue;
			}
			ExecutableElement method = (ExecutableElement) element;
			// A method's enclosing element is its class or interface, so this cast holds.
			TypeElement bean = (TypeElement) method.getEnclosingElement();
			try {
				JavaFileObject outFile = createMethodProxyFile(bean, method);
				info("auto-create-proxy-file: %s", outFile.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returning true claims the annotation, so later processors are not asked about it.
		return true;
	}

	/**
	 * 创建代理类
	 * 
	 * @param bean Controller类
	 * @param method Controller方法
	 * @return JavaFileObject
	 * @throws IOException
	 */
	private JavaFileObject createMethodProxyFile(TypeElement bean, ExecutableElement method) throws IOException {
		String beanPath = bean.asType().toString();// com.evrarex.webkit.sse.Controller
		// The proxy is named after the bean plus the method, e.g. class com.x.Task with method run
		// gives com.x.Task_run.
		String suffix = "_" + method.getSimpleName();
		JavaFileObject outFile = processingEnv.getFiler().createSourceFile(beanPath + suffix, bean);
		
		PrintStream out = new PrintStream(outFile.openOutputStream());
		// For a class in the default package i is -1, so no package line is printed, and
		// substring(i+1) below yields the whole name.
		int i = beanPath.lastIndexOf(".");
		if (i > 0) {
			out.print("package ");
			out.print(beanPath.substring(0, i));
			out.println(";");
			out.println();
		}

		out.println("import org.springframework.web.bind.annotation.*;");
		out.println("import org.springframework.beans.factory.annotation.Autowired;");
		out.println("import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;");
		out.println("import com.evrarex.webkit.sse.*;");
		out.println();

		out.println("@RestController");
		// @RequestMapping(produces = "text/event-stream", value = {"/taskResponse.do"})
		out.println(getRequestMappingString(bean));
		out.print("public class ");
		// Controller
		out.print(beanPath.substring(i+1));
		// _方法名
		out.print(suffix);
		out.println(" {");
		out.println();

		// 注入Controller
		out.println("	@Autowired");
		// private com.evrarex.webkit.sse.Controller controller;
		out.print("	private ");
		// The full type name is written, so the generated file needs no import for the original
		// bean.
		out.print(beanPath);
		out.println(" controller;");
		out.println();
		
		// 代理方法
		out.print("	");
		// @RequestMapping(produces = "text/event-stream", value = {"/taskResponse.do"})
		out.println(getRequestMappingString(method));
		// public SseEmitter getEmitterAndProcess(final Integer loadNum, final HttpServletResponse response) {
		out.println(getMethodString(method));
		out.println();
		out.println("}");

		out.flush();
		out.close();
		return outFile;
	}

	/**
	 * 获取@RequestMapping注解字符串
	 * 
	 * @param element
	 * @return @RequestMapping(produces = "text/event-stream")
	 */
	private String getRequestMappingString(Element element) {
		StringBuffer str = new StringBuffer();
		// produces is always forced to text/event-stream, and any method or produces attribute of
		// the source mapping is dropped below.
		str.append("@RequestMapping(produces = \"text/event-stream\"");
		List<? extends AnnotationMirror> mirrors = element.getAnnotationMirrors();
		for (AnnotationMirror mirror : mirrors) {
			// Only the simple name is compared, so any annotation named RequestMapping matches.
			if(!"RequestMapping".equals(mirror.getAnnotationType().asElement().getSimpleName().toString())) {
				continue;
			}
			// getElementValues holds only attributes written explicitly, not their defaults.
			Map<? extends ExecutableElement, ? extends AnnotationValue> map = mirror.getElementValues();
			for (ExecutableElement name : map.keySet()) {
				String paramName = name.getSimpleName().toString();
				AnnotationValue paramValue = map.get(name);
				if("method".equals(paramName) || "produces".equals(paramName)) {
					continue;
				}
				// value = { "/taskResponse.do" }，单值属性不加花括号：name = "task"
				boolean isString = paramValue.getValue() instanceof String;
				// For example, value = {"/a.do", "/b.do"} appends , value = {"/a.do", "/b.do"}.
				str.append(", ").append(paramName).append(isString ? " = " : " = {")
					.append(getStringArrayAnnotationValue(paramValue)).append(isString ? "" : "}");
			}
		}
		str.append(")");
		return str.toString();
	}
	
	/**
	 * @param paramValue 注解属性值
	 * @return "/taskResponse.do"
	 */
	private String getStringArrayAnnotationValue(AnnotationValue paramValue) {
		Object value = paramValue.getValue();
		if (value != null) {
			if (value instanceof String) {
				// 源码形式，带引号及转义
				return paramValue.toString();
			} else if (value instanceof Object[]) {
				return collectionToDelimitedString(Arrays.asList((Object[])value), ", ", "\"", "\"");
			} else {
				// Array attributes arrive as a List of AnnotationValue whose toString is already
				// quoted source, so the helper adds no second quotes.
				return collectionToDelimitedString((Collection<?>)value, ", ", "\"", "\"");
			}
		}
		// A null value gives empty text, so the attribute prints with nothing after the equals
		// sign.
		return "";
	}

	/**
	 * 获取注解的方法
	 * 
	 * @param method
	 * @return public SseEmitter getEmitterAndProcess(final Integer loadNum, final HttpServletResponse response) {
	 */
	private String getMethodString(ExecutableElement method) {
		StringBuffer str = new StringBuffer();
		// Every proxy method has this same name; the generated class name keeps the proxies apart.
		str.append("	public SseEmitter getEmitterAndProcess(");
		List<? extends VariableElement> vars = method.getParameters();
		StringBuffer params = new StringBuffer();
		// str builds the declaration with annotations and types, while params keeps only the names
		// for the forwarding call; both get the same separators, so the arguments line up.
		if (null != vars && !vars.isEmpty()) {
			int i = 0;
			for (VariableElement var : vars) {
				// 分隔符须在参数注解之前
				if(i++ > 0) {
					str.append(", ");
					params.append(", ");
				}
				List<? extends AnnotationMirror> mirrors = var.getAnnotationMirrors();
				if (null != mirrors && !mirrors.isEmpty()) {
					for (AnnotationMirror mirror : mirrors) {
						// {@RequestParam(value="task",required=true)}
						// @RequestParam(value="task",required=true)
						str.append(mirror.toString()).append(" ");
					}
				}
				// The parameters are read inside the anonymous class below, which under Java 7
				// requires them to be final.
				str.append("final ");
				str.append(var.asType().toString());
				str.append(" ");
				str.append(var.getSimpleName());
				params.append(var.getSimpleName());
			}
		}
		str.append(") {\n");
		// A Long.MAX_VALUE timeout keeps the emitter open, in practice, until it is completed.
		str.append("		SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);\n");
		// EmittingThread must be a Runnable to be passed to Thread; the anonymous subclass
		// supplies process, which calls the injected controller.
		str.append("		new Thread(new EmittingThread(emitter) {\n");
		str.append("			public Object process() throws Throwable {\n");
		// void方法无结果可推送，调用后返回null
		boolean isVoid = method.getReturnType().getKind() == TypeKind.VOID;
		// For void taskResponse(session, response) this writes controller.taskResponse(session,
		// response); followed by return null.
		str.append(isVoid ? "				controller." : "				return controller.").append(method.getSimpleName()).append("(").append(params).append(");\n");
		if (isVoid) {
			str.append("				return null;\n");
		}
		str.append("			}\n");
		str.append("		}).start();\n");
		// The emitter is returned before the worker thread finishes, so the request thread is not
		// held.
		str.append("		return emitter;\n");
		str.append("	}");
		return str.toString();
	}

	/**
	 * 在窗口中打印信息
	 * 
	 * @param info
	 * @param args
	 */
	private void info(String info, Object... args) {
		// NOTE diagnostics show in the compiler messages without failing the build.
		processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, String.format(info, args));
	}
	
	/**
	 * 将集合元素使用分隔符相连
	 * 
	 * @param coll 集合
	 * @param delim 分隔符
	 * @param prefix 每个元素的前缀
	 * @param suffix 每个元素的后缀
	 * @return 连接后的字符串
	 */
	private static String collectionToDelimitedString(Collection<?> coll, String delim, String prefix, String suffix) {
		// null or empty input gives an empty string.
		if (null == coll || coll.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			Object item = it.next();
			// null items add nothing to the result.
			if (null != item) {
				// The checks are made on toString, so an item that is already quoted is not quoted
				// twice: x becomes "x", while "x" stays as it is.
				if (!item.toString().startsWith(prefix)) {
					sb.append(prefix);
				}
				sb.append(item);
				if (!item.toString().endsWith(suffix)) {
					sb.append(suffix);
				}
				if (it.hasNext()) {
					sb.append(delim);
				}
			}
		}
		return sb.toString();
	}
}
