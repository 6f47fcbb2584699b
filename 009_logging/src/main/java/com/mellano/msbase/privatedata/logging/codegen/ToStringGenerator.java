/*
 * Builds, at run time, a class for each target type that renders the type's bean properties as
 * text, compiling it with Javassist as a subclass of AbstractToString. build asks generateMethod
 * for the Java source of a toString(Object) method; that method walks the readable properties and
 * emits calls to helpers such as startObject, propertyName, quoteValue and applyMasking, which the
 * generated code must find on its superclass. Properties of simple types are written inline in
 * introspection order. All other properties are buffered in the shared complexObjStr field and
 * appended after them. PII, SPI, NPI or PCI annotations become a key that wraps the value in
 * applyMasking.
 */
package com.mellano.msbase.privatedata.logging.codegen;

import com.mellano.msbase.privatedata.annotations.NPI;
import com.mellano.msbase.privatedata.annotations.PCI;
import com.mellano.msbase.privatedata.annotations.PII;
import com.mellano.msbase.privatedata.annotations.SPI;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToStringGenerator implements IToStringBuilder {

	/**
	 * Per-instance counter, so repeated builds of the same target class get distinct generated
	 * class names.
	 */
	private final NameGenerator nameGen = new NameGenerator("ToString");

	private static final Logger LOGGER = LoggerFactory.getLogger(ToStringGenerator.class);

	/**
	 * Prefixes that form the first segment of a sensitive-data key, followed by the annotation
	 * value and the property name.
	 */
	public static final String PII = "PII:";
	public static final String PCI = "PCI:";
	public static final String NPI = "NPI:";
	public static final String SPI = "SPI:";

	/**
	 * Any failure, including a compile error in the generated source, is logged only at debug
	 * level and replaced by a DummyToString named after the target class.
	 */
	@Override
	public IToString build(final Class<?> clz) {
		try {

			ClassPool pool = ClassPool.getDefault();
			// Lets the pool resolve AbstractToString and the target class through this class's
			// loader rather than only the default class path.
			pool.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));

			CtClass ctIfcClass = pool.get(AbstractToString.class.getName());

			// For example, com.x.Foo built twice yields com.x.FooToString1 and then
			// com.x.FooToString2.
			String newClzName = clz.getName() + nameGen.next();
			CtClass ctImpClass = pool.makeClass(newClzName, ctIfcClass);

			String method = generateMethod(clz);

			CtMethod newMethod = CtNewMethod.make(method, ctImpClass);
			ctImpClass.addMethod(newMethod);

			// The generated class inherits from AbstractToString; the cast to IToString depends on
			// that superclass.
			return (IToString)ctImpClass.toClass().newInstance();
		} catch (Exception e) {
			LOGGER.debug(String.format("Error while generating Runtime object : %s", e));
			return new DummyToString(clz.getCanonicalName());
		}
	}

	/**
	 * Produces names of the form prefix plus a hex counter starting at 1, so the tenth name from
	 * "v" is "va".
	 */
	private static class NameGenerator {
		private final AtomicLong numGen = new AtomicLong();
		private final String name;

		public NameGenerator(final String name) {
			super();
			this.name = name;
		}

		public String next() {
			return String.format("%s%x", name, numGen.incrementAndGet());
		}
	}

	/**
	 * Supplies the leading spaces for generated source lines, moving in steps of 2 and kept
	 * between 0 and one less than the pad length.
	 */
	private static class IndentTracker {
		private static final String IND = "                                                                            ";
		private int indt = 0;
		private int increment = 2;

		public void increase() {
			indt += increment;
			if (indt >= IND.length())
				indt = IND.length() - 1;
		}

		public void decrease() {
			indt -= increment;
			if (indt < 0)
				indt = 0;
		}

		@Override
		public String toString() {
			return IND.substring(0, indt);
		}
	}

	/**
	 * Generated shape: return null for a null argument, otherwise cast to the target type, call
	 * startObject, emit each property, call endObject and return the buffer. Every increase of
	 * indent is matched by a decrease before the closing braces.
	 */
	private String generateMethod(final Class<?> clz) throws IntrospectionException {
		NameGenerator varNameGen = new NameGenerator("v");

		final IndentTracker indent = new IndentTracker();

		final StringBuilder strBldr = new StringBuilder();
		// The generator is fresh, so the cast object is always named v1 and property variables
		// start at v2.
		final String objVarName = varNameGen.next();

		strBldr.append("public String toString(Object obj) {\n");
		indent.increase();
		strBldr.append(indent);
		strBldr.append("if (obj == null) {\n");
		indent.increase();
		strBldr.append(indent);
		strBldr.append("return null;\n");
		indent.decrease();
		strBldr.append(indent);
		strBldr.append(ELSE_BLOCK_STR);
		indent.increase();

		addVariable(strBldr, indent, StringBuilder.class, "strBldr", "new java.lang.StringBuilder()");
		addVariable(strBldr, indent, "boolean", "incSep", "false");
		addVariable(strBldr, indent, clz, objVarName, String.format("(%s)obj", getType(clz)));

		strBldr.append(indent);
		strBldr.append("startObject(strBldr);\n");

		// The check on getReadMethod skips write-only properties.
		for (final PropertyDescriptor propDesc : Introspector.getBeanInfo(clz).getPropertyDescriptors()) {
			final Method method = propDesc.getReadMethod();
			if (method != null) {
				// The property name doubles as the field name to look up, so a getter with no
				// same-named declared field relies on its own annotations.
				final String sensitiveDataKey = getSensitiveDataKeyIfAnnotationExists(clz, method, propDesc.getName());
				generateMethodLine(strBldr, propDesc, method, objVarName, varNameGen, indent, sensitiveDataKey);
			}
		}
		// Complex properties collected during the loop land here, after every simple one. The
		// field is cleared so the next generation starts empty.
		if (null != complexObjStr) {
			strBldr.append(complexObjStr);
			complexObjStr = null;
		}
		strBldr.append(indent);
		strBldr.append("endObject(strBldr);\n");
		strBldr.append(indent);
		strBldr.append("return strBldr.toString();\n");
		indent.decrease();
		strBldr.append(indent);
		strBldr.append("}\n");
		indent.decrease();
		strBldr.append(indent);
		strBldr.append("}\n");

		return strBldr.toString();
	}

	/**
	 * Buffer shared between generateMethod and prepareComplexObjectStr, alive only during one
	 * generateMethod call.
	 */
	StringBuilder complexObjStr = null;

	/**
	 * Return type Class is excluded, which drops the getClass-based "class" property. Simple types
	 * are primitives, wrappers, String, Date, OffsetDateTime and any array; everything else is
	 * deferred to complexObjStr.
	 */
	private final void generateMethodLine(final StringBuilder strBldr, final PropertyDescriptor propDesc, final Method method,
			final String objVarName, final NameGenerator varNameGen, final IndentTracker indent, final String sensitiveDataKey) {

		final Class<?> retClz = method.getReturnType();

		if (retClz != null && !Class.class.equals(retClz) && (isPrimitive(retClz) || isStringOrDateOrArray(retClz))) {

			final String varName = varNameGen.next();

			// Emits, for example, "int v2 = v1.getAge();", evaluating the getter once so null
			// checks and output use the same value.
			addVariable(strBldr, indent, retClz, varName, String.format("%s.%s()", objVarName, method.getName()));

			checkAndAddSeperator(indent, strBldr);
			propertyName(indent, strBldr, propDesc.getName());

			// Wrappers, strings, dates and arrays get an if/else null guard; the else block stays
			// open until the matching close below.
			if (!retClz.isPrimitive()) {
				strBldr.append(indent).append("if (").append(varName).append(" == null) {\n");
				indent.increase();
				nullValue(indent, strBldr);
				indent.decrease();
				strBldr.append(indent).append(ELSE_BLOCK_STR);
				indent.increase();
			}

			// Each array is walked element by element. Its loop lives inside the null guard's else
			// block, so each array property's forIncSep is declared in its own scope.
			if (retClz.isArray()) {
				strBldr.append(indent).append("startArray(strBldr);\n");
				final String forName = addFor(strBldr, indent, varName);
				final Class<?> compClz = retClz.getComponentType();
				if (!compClz.isPrimitive()) {
					strBldr.append(indent).append("if (").append(forName).append(" == null) {\n");
					indent.increase();
					nullValue(indent, strBldr);
					indent.decrease();
					strBldr.append(indent).append(ELSE_BLOCK_STR);
					indent.increase();
				}
				// Each element is masked with the property's key, with the expression v3[i]
				// standing in for the value.
				appendSimpleValue(strBldr, indent, compClz, forName, sensitiveDataKey);
				if (!compClz.isPrimitive()) {
					indent.decrease();
					strBldr.append(indent).append("}\n");
				}
				// Closes the for loop opened by addFor, then emits endArray.
				indent.decrease();
				strBldr.append(indent).append("}\n").append(indent).append("endArray(strBldr);\n");
			} else {
				appendSimpleValue(strBldr, indent, retClz, varName, sensitiveDataKey);
			}
			if (!retClz.isPrimitive()) {
				indent.decrease();
				strBldr.append(indent).append("}\n");
			}

		} else if (retClz != null && !Class.class.equals(retClz)) {

			// Complex properties receive no sensitive-data key, so their value goes through
			// makeString unmasked.
			prepareComplexObjectStr(propDesc, method, objVarName, varNameGen, indent);
		}
	}

	private void prepareComplexObjectStr(final PropertyDescriptor propDesc, final Method method, final String objVarName, final NameGenerator varNameGen,
			final IndentTracker indent) {

		if (null == complexObjStr) {
			complexObjStr = new StringBuilder();
		}
		final Class<?> retClz = method.getReturnType();
		final String varName = varNameGen.next();
		// Uses the indent current at loop time, which matches the indent where complexObjStr is
		// finally appended.
		addVariable(complexObjStr, indent, retClz, varName, String.format("%s.%s()", objVarName, method.getName()));
		checkAndAddSeperator(indent, complexObjStr);
		propertyName(indent, complexObjStr, propDesc.getName());

		complexObjStr.append(indent).append("if (").append(varName).append(" == null) {\n");
		indent.increase();
		nullValue(indent, complexObjStr);
		indent.decrease();
		complexObjStr.append(indent).append(ELSE_BLOCK_STR);
		indent.increase();
		appendObjectValue(complexObjStr, indent, varName);
		indent.decrease();
		complexObjStr.append(indent).append("}\n");
	}

	/**
	 * Chooses how a simple value is written. Masked primitives and any char are passed through
	 * String.valueOf and quoted. Unmasked non-char primitives are appended raw. Everything else is
	 * quoted after toString, so an Integer is quoted while an int is not.
	 */
	private void appendSimpleValue(final StringBuilder strBldr, final IndentTracker indent, final Class<?> clz, final String varName,
			final String sensitiveDataKey) {
		strBldr.append(indent);
		strBldr.append("// simple\n");

		boolean str = String.class.equals(clz);
		String format = null;
		// Non-String values are turned into text with makeString before applyMasking, for example
		// applyMasking("PII:x:age", makeString(v2)).
		if (sensitiveDataKey != null) {
			if (str)
				format = "applyMasking(\"" + sensitiveDataKey + "\",%s)";
			else
				format = "applyMasking(\"" + sensitiveDataKey + "\", makeString(%s))";
		} else {
			format = "%s";
		}
		// These expressions are not objects, so the toString appended by quoteValue cannot be used
		// and String.valueOf takes its place.
		if ((clz.isPrimitive() && null != sensitiveDataKey) || char.class.equals(clz)) {
			strBldr.append(indent).append(String.format("quoteValue(strBldr, String.valueOf(%s));%n", String.format(format, varName)));
		} else if (clz.isPrimitive() && null == sensitiveDataKey) {
			rawValue(indent, strBldr, String.format(format, varName));
		} else {
			quoteValue(indent, strBldr, String.format(format, varName));
		}
	}

	private void rawValue(final IndentTracker indent, StringBuilder strBldr, final String value) {
		strBldr.append(indent).append(String.format("strBldr.append(%s);%n", value));
	}

	private void appendObjectValue(final StringBuilder strBldr, final IndentTracker indent, final String varName) {
		strBldr.append(indent);
		strBldr.append("// object\n");
		quoteValue(indent, strBldr, String.format("makeString(%s)", varName));
	}

	/**
	 * Field annotations win over getter annotations, checked in the order PII, SPI, NPI, PCI. The
	 * key looks like "PII:<value>:<fieldName>". Only fields declared on clz itself are looked up.
	 * If no such field exists, only the getter annotations are checked.
	 */
	public String getSensitiveDataKeyIfAnnotationExists(final Class<?> clz, final Method method, final String fieldName) {

		String value = null;
		try {
			// Throws NoSuchFieldException for inherited or absent fields; that case is only
			// logged, and the getter annotations are checked next.
			final Field declaredField = clz.getDeclaredField(fieldName);
			if (declaredField != null) {
				if (declaredField.isAnnotationPresent(PII.class)) {
					value = PII + declaredField.getAnnotation(PII.class).value();
				} else if (declaredField.isAnnotationPresent(SPI.class)) {
					value = SPI + declaredField.getAnnotation(SPI.class).value();
				} else if (declaredField.isAnnotationPresent(NPI.class)) {
					value = NPI + declaredField.getAnnotation(NPI.class).value();
				} else if (declaredField.isAnnotationPresent(PCI.class)) {
					value = PCI + declaredField.getAnnotation(PCI.class).value();
				}
			}
		} catch (NoSuchFieldException e) {
			LOGGER.debug(String.format("Error while checking for the field : %s ", e));
		}
		if (value == null && method != null) {
			if (method.isAnnotationPresent(PII.class)) {
				value = PII + method.getAnnotation(PII.class).value();
			} else if (method.isAnnotationPresent(SPI.class)) {
				value = SPI + method.getAnnotation(SPI.class).value();
			} else if (method.isAnnotationPresent(NPI.class)) {
				value = NPI + method.getAnnotation(NPI.class).value();
			} else if (method.isAnnotationPresent(PCI.class)) {
				value = PCI + method.getAnnotation(PCI.class).value();
			}
		}
		// For example, a field ssn with @PII("x") gives "PII:x:ssn".
		if (null != value) {
			value += ":" + fieldName;
		}
		return value;
	}

	/**
	 * Emits the loop header and its first separator call and leaves indent raised. The caller must
	 * close the brace and lower the indent.
	 */
	private String addFor(final StringBuilder strBldr, final IndentTracker indent, final String varName) {
		addVariable(strBldr, indent, "boolean", "forIncSep", "false");
		// Returns the element expression, for example v3[i], which the caller uses in place of a
		// variable.
		final String forName = String.format("%s[i]", varName);
		strBldr.append(indent);
		strBldr.append("for (int i = 0; i < ");
		strBldr.append(varName);
		strBldr.append(".length; i++) {\n");
		indent.increase();

		checkAndAddSeperator(indent, strBldr, "forIncSep");
		return forName;
	}

	private void addVariable(final StringBuilder strBldr, final IndentTracker indent, final Class<?> clz, final String name, final String value) {
		addVariable(strBldr, indent, getType(clz), name, value);
	}

	/**
	 * Canonical names are what the generated source uses for declarations and casts, for example
	 * int[] for an int array.
	 */
	private String getType(final Class<?> clz) {
		return clz.getCanonicalName();
	}

	private void addVariable(final StringBuilder strBldr, final IndentTracker indent, final String type, final String name, final String value) {
		strBldr.append(indent);
		strBldr.append(type);
		strBldr.append(' ');
		strBldr.append(name);
		strBldr.append(" = ");
		strBldr.append(value);
		strBldr.append(";\n");
	}

	/**
	 * Appends toString to the given expression, so the expression must evaluate to an object.
	 */
	private void quoteValue(final IndentTracker indent, final StringBuilder strBldr, final String value) {
		strBldr.append(indent).append(String.format("quoteValue(strBldr, %s.toString());%n", value));
	}

	private void nullValue(final IndentTracker indent, final StringBuilder strBldr) {
		strBldr.append(indent);
		strBldr.append("nullValue(strBldr);\n");
	}

	private void propertyName(final IndentTracker indent, final StringBuilder strBldr, final String name) {
		strBldr.append(indent);
		strBldr.append(String.format("propertyName(strBldr, \"%s\");%n", name));
	}

	private void checkAndAddSeperator(final IndentTracker indent, final StringBuilder strBldr) {
		checkAndAddSeperator(indent, strBldr, "incSep");
	}

	/**
	 * The generated code stores the helper's result back into the same flag, so the flag carries
	 * over from one property or element to the next.
	 */
	private void checkAndAddSeperator(final IndentTracker indent, final StringBuilder strBldr, final String sepName) {
		strBldr.append(indent);
		strBldr.append(String.format("%s = checkAndAddSeperator(strBldr, %s);%n", sepName, sepName));
	}

	/**
	 * Counts wrapper classes such as Integer as primitive, because ClassUtils.wrapperToPrimitive
	 * returns null only for non-wrappers.
	 */
	private boolean isPrimitive(final Class<?> clz) {
		return clz.isPrimitive() || ClassUtils.wrapperToPrimitive(clz) != null;
	}

	/**
	 * Exact class matches only, so a subclass of Date takes the complex-object path.
	 */
	private boolean isStringOrDateOrArray(final Class<?> cls) {
		return String.class.equals(cls) || Date.class.equals(cls) || OffsetDateTime.class.equals(cls) || cls.isArray();
	}

	/**
	 * Closes the open if block and opens its else; every use must be followed later by a closing
	 * brace.
	 */
	private static final String ELSE_BLOCK_STR = "} else {\n";
}
