package com.mellano.msbase.resource.policy.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StreamUtils;

/**
 * Wraps an HttpServletRequest so that its body may be read more than once: the body is read from the
 * wrapped request on creation, and each call to {@link #getInputStream()} or {@link #getReader()} starts
 * again at its first byte.
 */
public class MultiReadHttpRequestWrapper extends HttpServletRequestWrapper {

	private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	private final byte[] body;

	public MultiReadHttpRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// The container reads a form body into the parameters only while the body is unread, so
		// for a form POST Spring's request reads the parameters and writes the body again from them.
		try (InputStream inputStream = new ServletServerHttpRequest(request).getBody()) {
			body = inputStream == null ? new byte[0] : StreamUtils.copyToByteArray(inputStream);
		}
	}

	/**
	 * Reads the whole body of the request through its input stream. Whichever re-readable wrapper the
	 * request carries (this one, or the idempotency one when that configuration is present), the body
	 * stays readable for the delegate afterwards.
	 *
	 * @param request the HTTP request
	 * @return the body as a String, empty when there is none
	 * @throws IOException when the body cannot be read
	 */
	public static String getRequestBody(HttpServletRequest request) throws IOException {
		try (InputStream inputStream = request.getInputStream()) {
			return inputStream == null ? "" : StreamUtils.copyToString(inputStream, getCharset(request));
		}
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body);

		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return byteArrayInputStream.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return byteArrayInputStream.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return byteArrayInputStream.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(getInputStream(), getCharset(this)));
	}

	private static Charset getCharset(HttpServletRequest request) {
		String encoding = request.getCharacterEncoding();
		return encoding == null ? DEFAULT_CHARSET : Charset.forName(encoding);
	}
}
