package com.mellano.msbase.idempotency.filterinterceptor;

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
		// The container reads a form body into the parameters only while the body is unread, so
		// for a form POST Spring's request reads the parameters and writes the body again from them.
        try (InputStream inputStream = new ServletServerHttpRequest(request).getBody();){
			rawBody = inputStream == null ? new byte[0] : StreamUtils.copyToByteArray(inputStream);
		} // closed inputStream
		body = new String(rawBody, defaultCharset);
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
