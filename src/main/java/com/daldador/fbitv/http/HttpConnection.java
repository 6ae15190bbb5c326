/*
 * Sends one HTTP request with Apache HttpClient and returns the outcome as a JSON string built
 * from a TResponse holding the status code and body text. The constructors only store the URL,
 * parameters, extra headers and method. sendRequest builds a fresh client, lets getRequest place
 * the parameters in a form body for POST and PUT or in the query string for GET and DELETE, adds
 * the headers and an Authorization header from the cached token, and reads the whole body.
 * Failures do not propagate out of sendRequest; the exception text becomes the message instead.
 */
package com.daldador.fbitv.http;

import android.content.Context;
import android.text.TextUtils;

import com.daldador.fbitv.Consts;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.JsonUtils;
import com.daldador.fbitv.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnection {
    private static final String tag = HttpConnection.class.getName();

    private String mUrl = null;
    private Map<String, String> mParams = null;
    private Map<String, String> mHeaders = null;
    private HttpMethod mMethod = HttpMethod.POST;
    private Context mContext;
    private String mAccessToken;

    public HttpConnection(String url, HttpMethod method, Context context) {
        mUrl = url;
        mMethod = method;
        mContext = context;
    }

    public HttpConnection(String url, Map<String, String> params, HttpMethod method, Context context) {
        mUrl = url;
        mParams = params;
        mMethod = method;
        mContext = context;
    }

    public HttpConnection(String url, Map<String, String> params, Map<String, String> headers, HttpMethod method,
            Context context) {
        mUrl = url;
        mParams = params;
        mHeaders = headers;
        mMethod = method;
        mContext = context;
    }

    /**
     * Each call creates its own client and connection manager and shuts them down in finally, so
     * no connection is reused across calls. On any exception, including timeouts, the message is
     * the exception's localized text and the code keeps whatever value TResponse starts with.
     */
    public String sendRequest() {
        TResponse response = new TResponse();
        BufferedReader reader = null;
        HttpClient client = null;

        try {
            HttpParams params = new BasicHttpParams();

			/* 设置连接超时和 Socket 超时 */
            HttpConnectionParams.setConnectionTimeout(params, Consts.TIMEOUT_CONN);
            // Both limits come from Consts; exceeding either throws, and the catch below turns
            // that into a message-only response.
            HttpConnectionParams.setSoTimeout(params, Consts.TIMEOUT_SOCK);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            SchemeRegistry registry = new SchemeRegistry();
            // Plain sockets on port 80 and the default SSL factory on port 443 let this client
            // execute both URL schemes.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
            HttpUriRequest request = getRequest();
            if (mHeaders != null) {
                // Caller headers are added first; the Authorization header below is added as well
                // rather than replacing a caller header of the same name.
                for (String key : mHeaders.keySet()) {
                    request.addHeader(key, mHeaders.get(key));
                }
            }
            String token = CookieUtils.getInstance().getCache("token");
            // A cached token is sent as "token " followed by its value; without one the header is
            // still added, with no value.
            if (!TextUtils.isEmpty(token)) {
                request.addHeader("Authorization", "token " + token);
            } else {
                request.addHeader("Authorization", "");
            }

            HttpResponse httpResponse = client.execute(request);
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so a multi-line body ends up joined into one line.
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
            String result = builder.toString();
            response.setCode(httpResponse.getStatusLine().getStatusCode());
            response.setMessage(result);
            // Commas become newlines only in this log text; result itself is stored unchanged.
            LogUtils.Verbose(tag, "Response is " + result.replace(",", "\n") + ".");

            return JsonUtils.bean2json(response);
        } catch (Exception e) {
            LogUtils.Error(tag, e.getMessage(), e);
            response.setMessage(e.getLocalizedMessage());
            return JsonUtils.bean2json(response);
        } finally {
            // Shutting the manager down closes its connections; the reader is closed after that,
            // and a failure to close it is only logged.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.Error(tag, e.getMessage());
                }
        }
    }

    /**
     * The form entity is built for every method but attached only to POST and PUT.
     */
    private HttpUriRequest getRequest() {
        LogUtils.Verbose(tag, "getRequest");
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (mParams != null) {
            for (String key : mParams.keySet()) {
                pairs.add(new BasicNameValuePair(key, mParams.get(key)));
            }
        }

        UrlEncodedFormEntity entity = null;
        try {
            // Values are form-encoded as UTF-8; an encoding failure is rethrown unchecked and
            // lands in the catch of sendRequest.
            entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        switch (mMethod) {
            case POST:
                HttpPost post = new HttpPost(mUrl);
                post.setEntity(entity);
                return post;
            case PUT:
                HttpPut put = new HttpPut(mUrl);
                put.setEntity(entity);
                return put;
            case GET:
                // GET and DELETE carry the parameters in the URL instead, and the joined URL
                // replaces mUrl on this object.
                mUrl = jointUrl(mUrl, mParams);
                return new HttpGet(mUrl);
            case DELETE:
                mUrl = jointUrl(mUrl, mParams);
                return new HttpDelete(mUrl);
            default:
                return null;
        }
    }

    /**
     * Appends each pair as &key=value with the value URL-encoded, adding a '?' first when the URL
     * has none. Example: "/list" with {q: "a b"} becomes "/list?&q=a+b". With null params the base
     * URL is returned unchanged.
     */
    private String jointUrl(String baseUrl, Map<String, String> params) {
        if (params != null) {
            String url = baseUrl;
            if (!baseUrl.contains("?")) {
                url = baseUrl + "?";
            }

            for (String key : params.keySet()) {
                try {
                    // An encoding failure skips only that pair, after logging it.
                    url += "&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.Error(tag, e.getMessage(), e);
                }
            }
            return url;
        }
        return baseUrl;
    }

    private String getFirstHeaderValue(HttpResponse response, String headerName) {
        try {
            for (Header header : response.getAllHeaders()) {
                String name = header.getName();
                String value = header.getValue();
                if (name.equalsIgnoreCase(headerName)) {
                    return value;
                }
            }
        } catch (Exception e) {
            LogUtils.Error(tag, e.getMessage());
        }
        return null;
    }

    /**
     * Decides in getRequest whether parameters go into the body or the query string.
     */
    public enum HttpMethod {GET, POST, PUT, DELETE}
}
