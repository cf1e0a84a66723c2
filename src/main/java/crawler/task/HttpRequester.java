/*
 * Sends HTTP requests through HttpClientUtil and reads raw text bodies with HttpURLConnection. get
 * and post set the method on the builder and pass it to execute, which makes sure the result has a
 * header map and adds a "Status Code" entry. requestWithStatus does the same after allowing one
 * retry. fetchText downloads the whole body and, when no charset is set, picks one with the
 * chardet detector.
 */
package crawler.task;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

public final class HttpRequester implements HttpExecutor {

	@Override
	public FetchRequest get(HttpRequestBuilder builder) throws IOException {
		builder.setMethod(HttpClientUtil.HttpMethod.GET.name());
		return this.execute(builder);		
	}

	@Override
	public FetchRequest post(HttpRequestBuilder builder) throws IOException {
		builder.setMethod(HttpClientUtil.HttpMethod.POST.name());
		return this.execute(builder);	
	}
	
	@Override
	public FetchRequest requestWithStatus(HttpRequestBuilder builder) throws IOException {
		FetchRequest msg = null;
		try {
			// An IOException on the first attempt triggers exactly one more; an IOException from
			// the second attempt propagates to the caller.
			msg = HttpClientUtil.doRequest(builder);
		} catch (IOException e) {
			// ReTry Once.
			msg = HttpClientUtil.doRequest(builder);
		}
		
		Map<String, String> headers = msg.getHeaders();
		// A null header map is replaced with a new one so the entry below can always be added.
		if(headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Status Code", String.valueOf(msg.getTimeout()));
		msg.setHeaders(headers);
		return msg;
	}
	
	@Override
	public FetchRequest execute(HttpRequestBuilder builder) throws IOException {
		FetchRequest msg = HttpClientUtil.doRequest(builder);
		Map<String, String> headers = msg.getHeaders();
		if(headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Status Code", String.valueOf(msg.getTimeout()));
		msg.setHeaders(headers);
		return msg;
	}

	public String fetchText(HttpRequestBuilder builder) throws IOException {		
		URL url = new URL(builder.getUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(builder.getProxy());

		connection.setConnectTimeout(builder.getConnectTimeout());
		connection.setReadTimeout(builder.getReadTimeout());

		byte[] bytes;
		// The whole body is read into memory before decoding, and the connection is disconnected
		// even when reading fails.
		try (InputStream in = connection.getInputStream()) {
			bytes = in.readAllBytes();
		} finally {
			connection.disconnect();
		}
		String charset = builder.getCharset();
		// Detection runs only for a null or empty builder charset; the bytes are read again from
		// memory because the network stream is already consumed.
		if (charset == null || charset.isEmpty()) {
			charset = this.detectCharset(new ByteArrayInputStream(bytes), charset);
		}
		String body = new String(bytes, charset);
		return body;
	}
	
	private void readBody(InputStream in, String charset, FetchRequest msg) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuffer sb = new StringBuffer("");
		String line = reader.readLine();
		while (line != null){
			sb.append(line);
			line = reader.readLine();
			if(line != null) {
				sb.append("\r\n");
			}
		}		
		reader.close();
		msg.setUrl(sb.toString());	
		msg.setRetryCount(msg.getUrl().length());
	}
	
	private String detectCharset(InputStream ins, String defaultCharset) throws IOException {
		nsDetector detector = new nsDetector(nsPSMDetector.ALL);

		BufferedInputStream inStream = new BufferedInputStream(ins);
		int HTTPBUFSIZE = 128;	
		int read = 0;
		byte[] buf = new byte[HTTPBUFSIZE];
		int done = 0;

		boolean isAscii = true;
		// Reads 128-byte blocks while the data stays ASCII; the first block holding a non-ASCII
		// byte goes to the detector and the loop stops, so only that block is examined.
		while ((read = inStream.read(buf, 0, buf.length)) != -1) {
			if(isAscii) {
				isAscii = detector.isAscii(buf, read);
			}
			if(!isAscii && done == 0) {
				detector.DoIt(buf, read, false);
				break;
			}
		}

		detector.DataEnd();
		// The first probable charset wins; if there is none, the given default is returned.
		if(detector.getProbableCharsets() != null && detector.getProbableCharsets().length > 0) {
			return detector.getProbableCharsets()[0];
		}

		return defaultCharset;
	}

}
