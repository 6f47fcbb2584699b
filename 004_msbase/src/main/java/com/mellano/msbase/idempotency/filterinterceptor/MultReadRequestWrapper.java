package com.mellano.msbase.idempotency.filterinterceptor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

/**
 * This class extends the HttpServletRequestWrapper Class to support multiple read of the InputStream
 * As an InputStream is allowed to read only once
 *
 */
public class MultReadRequestWrapper extends HttpServletRequestWrapper {
	private final String body;
	private final byte[] rawBody;
	private final static Charset defaultCharset = StandardCharsets.UTF_8;

	public MultReadRequestWrapper(HttpServletRequest request) throws IOException
	{
		super(request);
		if (isFormPost(request)) {
			// The container reads a form body into the parameters only while the body is unread,
			// so the parameters are read first and the body is written again from them.
			rawBody = formBody(request);
		} else {
        try (InputStream inputStream = request.getInputStream();){
			rawBody = inputStream == null ? new byte[0] : StreamUtils.copyToByteArray(inputStream);
		} // closed inputStream
		}
		body = new String(rawBody, defaultCharset);
	}

	private static boolean isFormPost(HttpServletRequest request) {
		String contentType = request.getContentType();
		return "POST".equalsIgnoreCase(request.getMethod()) && contentType != null
				&& contentType.toLowerCase().startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE);
	}

	private static byte[] formBody(HttpServletRequest request) {
		Charset charset = request.getCharacterEncoding() != null ? Charset.forName(request.getCharacterEncoding()) : defaultCharset;
		StringJoiner form = new StringJoiner("&");
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			for (String value : parameter.getValue()) {
				form.add(URLEncoder.encode(parameter.getKey(), charset) + "=" + URLEncoder.encode(value, charset));
			}
		}
		return form.toString().getBytes(charset);
	}

	//Overriding the getInputStream() method
	public ServletInputStream getInputStream() throws IOException
	{
		//Creating a ByteArrayInputStream based on the body.
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawBody);

		//Anonymous class of ServletInputStream() Class
		ServletInputStream servletInputStream = new ServletInputStream()
		{
			public int read () throws IOException {
				return byteArrayInputStream.read();
			}
			@Override
			public boolean isFinished() {
				return false;
			}
			@Override
			public boolean isReady() {
				return true;
			}
			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
		return servletInputStream;
	}

	//Overriding the getReader() method
	public BufferedReader getReader() throws IOException
	{
		String encoding = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(this.getInputStream(), encoding != null ? Charset.forName(encoding) : defaultCharset));
	}

	//Method to get the body
	public String getBody()
	{
		return this.body;
	}
}
