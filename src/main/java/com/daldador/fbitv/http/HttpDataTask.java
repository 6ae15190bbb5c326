/*
 * Runs an HttpConnection request on a background thread and passes the parsed outcome to an
 * OnTaskFinishListener on the main thread. Callers build the task, add parameters and headers,
 * then call execute(); doInBackground sends the request, and onPostExecute reads the code and
 * message fields from the JSON that sendRequest returns. A 401 clears the cached token and calls
 * ShowLoginUtils with the top activity, and a 555 shows a toast; in both cases the listener is not
 * called. Other codes, and parsing failures, reach the listener together with the caller's flag.
 */
package com.daldador.fbitv.http;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daldador.fbitv.TApp;
import com.daldador.fbitv.http.HttpConnection.HttpMethod;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.utils.JsonUtils;
import com.daldador.fbitv.utils.LogUtils;
import com.daldador.fbitv.utils.ShowLoginUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataTask extends AsyncTask<String, Integer, String> {
	private static final String tag = HttpDataTask.class.getName();
	
	private HttpMethod mHttpMethod;
	private OnTaskFinishListener mTaskFinishListener;
	private Object mFlag;
	private Context mContext;
	private String mBaseUrl;
	private Map<String, String> mParams;
	private Map<String, String> mHeaders;
	
	public HttpDataTask(HttpMethod method,String baseUrl,Context c){
		// Shorter constructors default the listener to null, the flag to 0 and prefixCachedUrl to
		// true.
		this(method,null,baseUrl,c,0);
	}
	
	public HttpDataTask(HttpMethod method,String baseUrl,Context c,Object flag){
		this(method,null,baseUrl,c,flag);
	}
	
	public HttpDataTask(HttpMethod method,OnTaskFinishListener listener,String baseUrl,Context c){
		this(method,listener,baseUrl,c,0);
	}
	
	public HttpDataTask(HttpMethod method,OnTaskFinishListener listener,String baseUrl,Context c,Object flag){
		this(method, listener, baseUrl, c, flag,true);
	}
	
	public HttpDataTask(HttpMethod method,OnTaskFinishListener listener,String baseUrl,Context c,Object flag, boolean prefixCachedUrl){
		mHttpMethod=method;
		mTaskFinishListener=listener;
		mFlag=flag;
		mContext=c;
		// Relative paths are prefixed with the cached server address
		if (prefixCachedUrl && !baseUrl.toLowerCase().startsWith("http")) {
			String url = CookieUtils.getInstance().getCache("url");
			if (!url.toLowerCase().startsWith("http")) {
				url = "http://" + url;
			}
			baseUrl = url + baseUrl;
		}
		mBaseUrl=baseUrl;
		mParams=new HashMap<String, String>();
        mHeaders = new HashMap<>();
	}
	
	/**
	 * A null name is ignored; a repeated name replaces the earlier value.
	 */
	public void addParam(String name,String value){
		if(name!=null)
			mParams.put(name, value);
	}
	
	public void addParam(Map<String, String> params){
		if(params!=null){
			for(String key:params.keySet()){
				mParams.put(key, params.get(key));
			}
		}
	}

    public void addHeader(String header, String value) {
        mHeaders.put(header, value);
    }
	
	public void addParam(String name, int value) {
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, long value) {
		addParam(name, String.valueOf(value));
	}
	
	public void addParam(String name, double value) {
		addParam(name, String.valueOf(value));
	}
	
	public void setOnTaskFinishListener(OnTaskFinishListener onTaskFinishListener){
		mTaskFinishListener=onTaskFinishListener;
	}
	
	public void execute(){
		// Uses the shared thread pool, so several tasks can run at once instead of queuing on
		// AsyncTask's default serial executor.
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays null if building or sending the request throws; onPostExecute then fails to parse
		// it and ends up in its catch.
		String http_result = null;
		try{
			LogUtils.Verbose(tag, "Base URL: "+mBaseUrl);
			for(String key:mParams.keySet()){LogUtils.Verbose(tag, "Param name: "+key+", Param value: "+mParams.get(key));}
			HttpConnection conn=new HttpConnection(mBaseUrl,mParams, mHeaders, mHttpMethod,mContext);
			http_result =conn.sendRequest();
		}catch(Exception e){
			LogUtils.Error(tag, e.getMessage(),e);
		}

		return http_result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try{
			if(mTaskFinishListener!=null){
                JSONObject response = (JSONObject) new JSONTokener(result).nextValue();

                // Stays -1 when the JSON has no code field.
                int status = -1;
                String message = null;
                if (response.has("message")) {
                    // Holds the raw response body that sendRequest stored, or the exception text
                    // when the request failed.
                    message = response.get("message").toString();
                }

                if (response.has("code") ) {
                    status = response.getInt("code");
                    LogUtils.Verbose(tag, "status code: " + status);

                    if (status == 401) {
                        CookieUtils.getInstance().clearCache("token");
                        // Returns without calling the listener, so callers receive no callback for
                        // a 401.
                        ShowLoginUtils.showLoginAty(TApp.getInstance().getTopActivity());
                        return;
                    } else if(status == 555){
                        Toast.makeText(TApp.getInstance().getTopActivity(), "产品未授权或授权已过期！", Toast.LENGTH_SHORT).show();
                        return;
                    }else if(status >= 400) {
                        //错误解析
                        // For other errors the body is parsed as ErrorResponse; if that works, its
                        // message replaces the raw body.
                        ErrorResponse errorResponse = (ErrorResponse) JsonUtils.json2bean(message, ErrorResponse.class);
                        if (errorResponse != null) {
                            message = errorResponse.getMessage();
                        }
                    }
                }
				// Reached for every code except 401 and 555, and with -1 when no code was present.
				mTaskFinishListener.onFinish(status,message,mFlag);
			}
		}catch(Exception ex){
			LogUtils.Error(tag, ex.getMessage(),ex);
			// Reports status 0 with a fixed network-error text when the result is not a JSON
			// object or any step above throws.
			mTaskFinishListener.onFinish(0, "网络请求出错", mFlag);
		}
	}

    /**
     * Holds only the message field read from an error body.
     */
    public class ErrorResponse {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
