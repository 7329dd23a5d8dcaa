/*
 * Fetches web pages and local files for one ZDWindow and hands each result back as a ZDPage. A
 * load call cancels the task in flight and queues a LoadTask on a thread pool shared by every
 * instance; its LoadCallable retries GET, POST or file reads into a RequestResult. When the task
 * completes, done() links the page into the window's history, reports progress and may start a
 * follow-up load for a page-level redirect. The HTTP client keeps cookies in the window's
 * ZDCookieStore and takes its proxy from the window settings, and a custom redirect handler
 * records in the request context whether a redirect happened so the shown address can follow it.
 */
package com.pridalin.zdllq.window;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.APNManager;
import okhttp3.HttpUrl;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ZDWebCore {
	private static final String HTTP_CONTEXT_ISREDIRECT = "http.isRedirect";
    /**
     * Cap in bytes on a response body: declared larger bodies are not read, and reading stops near
     * this size.
     */
    private static final int maxEntityLength=500000;//500KB
	private DefaultHttpClient httpclient;
	private ZDWindow zdWindow;
	LoadTask loadTask;
	/**
	 * Shared by all instances and sized once, when the class loads, so a later change of the
	 * load-count setting does not resize it.
	 */
	private static ExecutorService ThreadPool=Executors.newFixedThreadPool(SettingActivity.getMutiLoadCount());
	/**
	 * Request last sent by execute, kept so the next load can abort it before starting.
	 */
	private HttpRequestBase httpRequest;
	
    private static SSLSocketFactory ssl;

    static{
    try{
     SSLContext ctx = SSLContext.getInstance("TLS");
     // default trust managers of the platform
     ctx.init(null,null,null);
     // setAccessible lets this reach a constructor that wraps a platform javax factory even if it
     // isn't public; on any failure ssl stays null.
     Constructor<SSLSocketFactory> c=SSLSocketFactory.class.getDeclaredConstructor(javax.net.ssl.SSLSocketFactory.class);
     c.setAccessible(true);
     ssl=c.newInstance(ctx.getSocketFactory());
     ssl.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

    } catch(Exception e) {
     e.printStackTrace();
     Log.e("fax","ssl instance error!!");
    }
 }

	private static SSLSocketFactory getSSLSocketFactory(){
		// Falls back to the library's default factory when the static setup above failed.
		if(ssl!=null)return ssl;
		else return SSLSocketFactory.getSocketFactory();
	}
	public interface LoadListener{
		void onFinish(ZDPage page);
	}
	public ZDWebCore(ZDWindow zdWindow){
		this.zdWindow=zdWindow;
		init();
	}
	
	private void init(){
		HttpParams httpParams = new BasicHttpParams();
		// Waits up to 5 s for a pooled connection, 5 s to connect and 10 s between reads.
		ConnManagerParams.setTimeout(httpParams, 5000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);	
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setContentCharset(httpParams,"UTF-8");
		HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
		SchemeRegistry schReg = new SchemeRegistry();		
		schReg.register(new Scheme("http", new PlainSocketFactory(), 80));
		schReg.register(new Scheme("https", getSSLSocketFactory(), 443));	    	
	    final ClientConnectionManager conMgr=new ThreadSafeClientConnManager(httpParams,schReg);
	    httpclient=new DefaultHttpClient(conMgr, httpParams);	    
	    // Up to 2 automatic retries, including requests whose body was already sent.
	    DefaultHttpRequestRetryHandler handler=new DefaultHttpRequestRetryHandler(2, true);
	    httpclient.setHttpRequestRetryHandler(handler);
	    httpclient.setRedirectHandler(new MyDefaultRedirectHandler());
	    // getCookieStore casts back to ZDCookieStore, so the store must stay of that type.
	    httpclient.setCookieStore(new ZDCookieStore(zdWindow));
	    // Runs last because it writes into the client's parameters, which exist only once the
	    // client is built.
	    refreshProxy();
	}
	public void shutdown(){
		try{
			httpclient.getConnectionManager().shutdown();
		}catch(Exception e){}
	}
	/**
	 * Settings proxy wins; otherwise, with the WAP option on, the APN proxy is used only when the
	 * network is not WAP and a proxy host exists; with the option off the default proxy is
	 * cleared. Credentials are set only with a non-empty user name, and a provider from an earlier
	 * call stays in place. Errors are printed and ignored.
	 */
	void refreshProxy(){
			try{
				final ZDWindowSetting setting=zdWindow.getSetting();
				String proxyHost=setting.getProxyIp();
				int proxyPort=setting.getProxyPort();
				if(proxyHost!=null&&proxyHost.length()>0){
					String proxyUserName=setting.getProxyUserName();
					String proxyPassword=setting.getProxyPassword();
					if(!TextUtils.isEmpty(proxyUserName)){
						CredentialsProvider credentialsProvider=new BasicCredentialsProvider();
						credentialsProvider.setCredentials(new AuthScope(proxyHost,proxyPort),new UsernamePasswordCredentials(proxyUserName,proxyPassword));
						httpclient.setCredentialsProvider(credentialsProvider);
					}
					HttpHost proxy=new HttpHost(proxyHost,proxyPort);
					if(MyApp.LOG)Log.d("fax","Use custom proxy:"+proxy.toString());
					httpclient.getParams().
					setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}else{
					if(setting.isUseWapProxy()){
						APNManager manager = new APNManager(zdWindow.getActivity());
						boolean isWapNetwork = manager.isWapNetwork();
						if(!isWapNetwork){
							 proxyHost=manager.getProxy();
							 if(proxyHost!=null&&proxyHost.length()>0){
								 proxyPort=manager.getProxyPort();
								 HttpHost proxy=new HttpHost(proxyHost, proxyPort );
								 httpclient.getParams().
									setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
								if (MyApp.LOG)Log.d("fax","UseWapProxy:"+proxy.toString()); 

							 }
						}
						}else{
							httpclient.getParams().
							setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
					}
				}
			}catch(Exception e){e.printStackTrace();}	    	
	    
	    }

   public ZDCookieStore getCookieStore(){
	   return (ZDCookieStore) httpclient.getCookieStore();
   }
   
   public void setCookiesAndClear(Cookie[] cookies){
	   ZDCookieStore cookieStore=getCookieStore();
	   // Clearing first makes the store hold just the given cookies afterwards.
	   cookieStore.clear();
	   cookieStore.addCookiesImpl(cookies);
   }
   
	public void loadUrl(String url){
		// Cancels the task in flight so only the newest load reaches done().
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,false),null));
	}
	
	public void loadUrl(String url,List<NameValuePair> parameter){
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,parameter,false),null));
	}
	
	public void post(String url,List<NameValuePair> parameter){
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,parameter,true),null));
	}
	
	public void loadUrl(String url,LoadListener loadListener){
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,false),loadListener));
	}
	
	public void loadUrl(String url,List<NameValuePair> parameter,LoadListener loadListener){
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,parameter,false),loadListener));
	}
	
	public void post(String url,List<NameValuePair> parameter,LoadListener loadListener){
		stopLoading();
		startExecute(new LoadTask(new LoadCallable(url,parameter,true),loadListener));
	}
	
	private void startExecute(LoadTask loadTask){
		// Stored before execution so stopLoading and isLoadingCancel see this task even while it
		// is queued.
		this.loadTask=loadTask;
		zdWindow.setProgress(ZDWindow.Progress_Start);
		ThreadPool.execute(loadTask);
	}
	
	class LoadCallable implements Callable<ZDPage>{
		String url;
		List<NameValuePair> pairs;
		boolean isPost;
		int loadDelay;
		public LoadCallable(String url,boolean isPost){
			this(url,null,isPost);
		}
		
		public LoadCallable(String url,List<NameValuePair> pairs,boolean isPost){
			this(url,pairs,isPost,0);
		}
		
		public LoadCallable(String url,List<NameValuePair> pairs,boolean isPost,int loadDelay){
			// The start alias is swapped for the home address here, so every later step sees a
			// real URL.
			this.url=url.equals("about:start")?ZDWindow.HomeUrl:url;
			this.pairs=pairs;
			this.isPost=isPost;
			this.loadDelay=loadDelay;
		}
		@Override
		public ZDPage call() throws Exception {
			ZDPage page=null;
			RequestResult requestResult;
			if(url!=null){
				try{
					// The request field is shared by all tasks of this instance, so this aborts
					// whatever request an earlier task still has open.
					if(httpRequest!=null){
						httpRequest.abort();
					}
				}catch(Exception e){}
				requestResult=null;
				// A positive delay comes from a page redirect's delay in done().
				if(loadDelay>0){
					Thread.sleep(loadDelay);
				}
				int loadCount=1;
				// Retries apply only while the window is running and playing; otherwise one
				// attempt. A retry setting of 2 gives 3 attempts, and any setting that would give
				// zero or fewer attempts is raised to 1.
				if(zdWindow.isRunningAndPlaying()){
					loadCount=SettingActivity.getLoadRetryCount()+1;
					if(loadCount<=0)loadCount=1;
				}
				// Stops after the first result with a positive status code and no error message.
				for (int i=0;i<loadCount&&(requestResult==null||
						requestResult.getStatusCode()<=0||requestResult.getErrorMessage()!=null);i++) {
					if(Thread.currentThread().isInterrupted())return page;
					if(url.startsWith("file:///")){
						requestResult=reqInData(url);
					}else if(!isPost){
						// The parameters go on the address once; a retry reuses it.
						if(i==0&&pairs!=null&&pairs.size()>0){
							if(!url.contains("?")){
								url+="?"+URLEncodedUtils.format(pairs, "UTF-8");
							}else{
								url+="&"+URLEncodedUtils.format(pairs, "UTF-8");
							}
						}
						requestResult=reqForGet(url);
					}else{
						requestResult=reqForPost(url,pairs);
					}
					// The pause comes after each attempt but the first: attempt 1 of 3 waits 50 ms
					// and adds (1/3)*20 = 6 to the start progress; the wait never passes 500 ms.
					if(i>0){
						try {
							Thread.sleep(Math.min(i*50, 500));
							int progressAdd = (int) ((i*1.0f/loadCount)*20.0f);
							zdWindow.setProgress(ZDWindow.Progress_Start + progressAdd);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return page;
						}
					}
				}
				// A cancelled task builds no page; otherwise a missing result or address is filled
				// with the requested URL (including any added query) so ZDPage always gets one.
				if(!Thread.currentThread().isInterrupted()){
					if(requestResult==null){
						requestResult=new RequestResult();
						requestResult.setFinalUrl(url);
					}
					if(requestResult.getFinalUrl()==null){
						requestResult.setFinalUrl(url);
					}
					page=new ZDPage(requestResult);
				}
			}else if(MyApp.LOG)Log.e("faxLoadCallable.call()", "url is null");
			return page;
		}
		
	}
	
	class LoadTask extends FutureTask<ZDPage>{
		LoadListener loadListener;
		public LoadTask(LoadCallable callable,LoadListener loadListener) {
			super(callable);
			this.loadListener=loadListener;
		}
		private void addPage(ZDPage page){
			// The same address as the current page means a reload, so the page is replaced in
			// place; any other address is linked as the next page.
			ZDPage nowpage=zdWindow.getNowPage();
			if(nowpage!=null){
				if(!nowpage.getUrl().equals(page.getUrl()))nowpage.linkNextPage(page);
				else nowpage.swapPage(page);
			}
			zdWindow.setProgress(ZDWindow.Progress_HTMLFinished);
			zdWindow.setNowPage(page);
		}
		
		@Override
		protected void done() {
			super.done();
			ZDPage page=null;
			if(!isCancelled()){
				try {
					// get() throws if call() threw, which leaves page null and reports null to the
					// listener.
					page=get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(page!=null)addPage(page);
			}
			if(page==null){
				if(loadListener!=null)loadListener.onFinish(null);
			}else{
				String redirectUrl=page.getRedirectUrl();
				if (redirectUrl == null) {
					if(loadListener!=null)loadListener.onFinish(page);
				}else if(SettingActivity.isRunAfterRedirect()){
					// startExecute replaces the loadTask field, so stopLoading then cancels the
					// redirected load.
					startExecute(new LoadTask(new LoadCallable(redirectUrl,null,false,page.getRedirectDelay()),loadListener));
				}else{
					if(loadListener!=null)loadListener.onFinish(page);
					startExecute(new LoadTask(new
							LoadCallable(redirectUrl,null,false,page.getRedirectDelay()),null));
				}
			}
		}
		
	}
	
	void stopLoading(){
		if(loadTask!=null)loadTask.cancel(true);
	}
	
	boolean isLoadingCancel(){
		// Polled while reading a body to skip progress updates for a cancelled load.
		return loadTask!=null&&loadTask.isCancelled();
	}
	
	private RequestResult reqInData(String inDataUrl){
		if (MyApp.LOG)Log.d("fax","reqInData:"+inDataUrl);
		RequestResult requestResult=new RequestResult();
		requestResult.setFinalUrl(inDataUrl);
		try {
			// The file URI maps to a local file; the stream is closed by readInputStream.
			File file=new File(new URI(inDataUrl));
			InputStream is=new FileInputStream(file);
			requestResult.setStatusCode(200);
			requestResult.setContentType("text/html");
			requestResult.setBytes(readInputStream(is, file.length()));
			requestResult.setDefaultCharSet(HTTP.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			requestResult.setErrorMessage(sw.toString());
			try {
				sw.close();
				pw.close();
			} catch (Exception ee) {
			}
		}
		zdWindow.setProgress(ZDWindow.Progress_Readed);
		return requestResult;
	}
	
	private RequestResult reqForPost(String postURL,List<NameValuePair> params){
		if (MyApp.LOG)Log.d("fax","reqForPost:"+postURL);
		if (MyApp.LOG&&params!=null){
			// only the field names, values may hold passwords
			for(NameValuePair p:params)Log.d("fax",p.getName());
		}
		HttpRequestBase httpRequest=new HttpPost(
				ZDWebCoreHelper.getFixedURIForRequest(postURL));
		if(params!=null&&params.size()>0){
			try {
				// If the form body cannot be built, the POST is sent without one.
				HttpEntity httpentity=new UrlEncodedFormEntity(params,HTTP.UTF_8);
				((HttpPost)httpRequest).setEntity(httpentity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return execute(httpRequest,postURL);
	}
	
	private RequestResult reqForGet(String getURL) throws URISyntaxException{
		if (MyApp.LOG)Log.d("fax","reqForGet:"+getURL);
		RequestResult requestResult;
		try {
			HttpRequestBase httpRequest=new HttpGet(ZDWebCoreHelper.getFixedURIForRequest(getURL));
			requestResult = execute(httpRequest,getURL);
		} catch (Exception e) {
			requestResult=new RequestResult();
			requestResult.setErrorMessage(MyUtils.printException(e));
		}
		return requestResult;
	}
	
	private RequestResult execute(HttpRequestBase httpRequest,String originUrl){
		// Both fixes run before execution because the client needs a host and the headers go out
		// with the first request.
		fixUriHost(httpRequest);
		initHeaders(httpRequest);
		RequestResult requestResult=new RequestResult();
		try{
			// Stored so a later load can abort this request from another task.
			this.httpRequest=httpRequest;
			final HttpContext localContext = new BasicHttpContext();
			HttpResponse httpResponse = httpclient.execute(httpRequest, localContext);
			if(Thread.currentThread().isInterrupted()){
				// A null result makes the retry loop try again, but its interrupt check returns
				// first.
				requestResult=null;
			}else{
				zdWindow.setProgress(ZDWindow.Progress_Executed);
				String finalRequestURL=getFinalUrlForShow(localContext, originUrl);
				InputStream is=httpResponse.getEntity().getContent();
				try{
					// A missing encoding header throws and is caught, leaving the raw stream.
					if(httpResponse.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")){
						is=new GZIPInputStream(is);
					}
				}catch(Exception e){//no contentEncoding
				}
				String contentTypeValue="text/html";
				try{
					contentTypeValue=httpResponse.getEntity().getContentType().getValue();
				}catch(Exception e){//no contentType
				}
				requestResult.setStatusCode(httpResponse.getStatusLine().getStatusCode());
				requestResult.setFinalUrl(finalRequestURL);
				requestResult.setContentType(contentTypeValue);
				// A length of -1 means unknown; it passes the cap and the body is read without
				// progress updates.
				long contentLength=httpResponse.getEntity().getContentLength();
				requestResult.setContentLength(contentLength);
				// Download types and bodies declared over the cap get no bytes and no error
				// message.
				if(!requestResult.isDownloadContentType()){
					if(contentLength<=maxEntityLength){//长度限制
						byte[] bytes;
						if(is==null){
							bytes=null;
						}
						else bytes=readInputStream(is,contentLength);
						if (bytes != null) {
							requestResult.setBytes(bytes);
							requestResult.setDefaultCharSet(EntityUtils.getContentCharSet(httpResponse
									.getEntity()));
						}else{
							// Null bytes means the read failed and incomplete pages are not shown.
							requestResult.setErrorMessage("网络连接中断\nLoad Fail");
						}
					}
				}
				// Aborting releases the connection even when the body was not read.
				httpRequest.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			requestResult.setErrorMessage(MyUtils.printException(e));
		}
		return requestResult;
	}
	
	private void fixUriHost(HttpRequestBase httpRequest){
		URI uri=httpRequest.getURI();
		// Only URIs whose host could not be parsed are rebuilt.
		if(uri.getHost()==null){
			uri=ZDWebCoreHelper.fixUriAuthority(uri);
			if(MyApp.LOG)Log.d("fax", "fixUri:"+uri+",host:"+uri.getHost());
			httpRequest.setURI(uri);
		}
	}
	
	private void initHeaders(HttpRequestBase request){
		request.setHeader("Accept-Encoding", "gzip");
		request.setHeader("Accept",
					"text/html, application/xml, application/xhtml+xml, image/png, image/webp, image/jpeg, image/gif, */*");
		request.setHeader("Accept-Language", "zh-CN,zh");
		request.setHeader("Connection", "Keep-Alive");
		request.setHeader("User-Agent",zdWindow.getSetting().getUA());
		String referer=zdWindow.getReferUrl();
		if(referer==null){
			try {
				referer=Uri.parse(request.getURI().toString()).getQueryParameter("referer");
			} catch (Exception e) {
			}
		}
		if(referer!=null)request.setHeader("Referer", referer);
			
	}
	
	private String getFinalUrlForShow(HttpContext localContext,String originUrl){
		// Set only by the redirect handler when a Location header was seen.
		Boolean isRedirect=(Boolean) localContext.getAttribute(HTTP_CONTEXT_ISREDIRECT);
		String finalRequestURL;
		if (isRedirect!=null&&isRedirect) {
				HttpHost target = (HttpHost) localContext
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// After redirects the context holds the last request sent, whose URI may be only a
				// path.
				HttpUriRequest req = (HttpUriRequest) localContext
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				finalRequestURL="" + req.getURI();
				if(!finalRequestURL.startsWith("http://")){
					finalRequestURL = target+ finalRequestURL;
				}
			} else {
				finalRequestURL = originUrl;
			}
		return finalRequestURL;
	}
	
	private byte[] readInputStream(InputStream in,long allLength){
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		boolean isException=false;
		try{
			// Clamping keeps the progress within 30 steps past the executed mark when the declared
			// length exceeds the cap.
			if(allLength>maxEntityLength)allLength=maxEntityLength;
			byte[] temp=new byte[2048];
			int tempLength;
			long readedLength=0;
			while((tempLength=in.read(temp))!=-1){
				// The check comes before writing, so the result can pass the cap by one buffer:
				// after 499,999 bytes one more 2048-byte read gives 502,047, then the loop stops.
				if(readedLength>maxEntityLength)break;
				baos.write(temp, 0, tempLength);
				readedLength+=tempLength;
				// An interrupt returns the bytes read so far rather than null.
				if(Thread.currentThread().isInterrupted()){
					baos.close();
					in.close();
					break;
				}else if(allLength>0&&!isLoadingCancel()){
					// For example 100,000 of 500,000 bytes adds 6 to the executed progress.
					int progress=(int) (30*readedLength/allLength);
					zdWindow.setProgress(ZDWindow.Progress_Executed+progress);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			isException=true;
		}finally{
			try{baos.close();}catch(IOException ee){}
			try{in.close();}catch(IOException ee){}
		}
		// With the incomplete-page setting on, a failed read still returns what arrived.
		if(isException&&!SettingActivity.isShowIncompletePage()){
			return null;
		}else{
			zdWindow.setProgress(ZDWindow.Progress_Readed);
			return baos.toByteArray();
		}
	}
	
    class MyDefaultRedirectHandler extends DefaultRedirectHandler{

		public MyDefaultRedirectHandler() {
			super();
		}
		
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
		return super.isRedirectRequested(response, context);
	}
    	
     @Override
    public URI getLocationURI(HttpResponse response, HttpContext context)
    		throws ProtocolException {
		if (response == null) {
		    throw new IllegalArgumentException
		        ("HTTP response may not be null");
		}
		Header locationHeader = response.getFirstHeader("location");
		// Marks the context so getFinalUrlForShow reports the redirected address; without the
		// header the base class handles the response.
		if(locationHeader!=null)
			context.setAttribute(HTTP_CONTEXT_ISREDIRECT, true);
		else return super.getLocationURI(response, context);
		String location = locationHeader.getValue();
		if (location != null) {
			// The fragment is dropped and written back to the response so the base class parses
			// "/a" rather than "/a#top".
			int hashIdx=location.indexOf("#");
			if(hashIdx>=0){
				location=location.substring(0, hashIdx);
				response.setHeader("location",location);
			}
		}
		try {
			return super.getLocationURI(response, context);
		} catch (ProtocolException e1) {
			e1.printStackTrace();
			try {
				HttpUriRequest req = (HttpUriRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				// When the base class rejects the location, it is resolved against the current
				// request's URI with OkHttp's HttpUrl; if that also fails, the base class is
				// called again and its exception propagates.
				HttpUrl httpUrl=HttpUrl.get(req.getURI());
				return httpUrl.resolve(location).uri();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getLocationURI(response, context);
    } 	
 }
    
}
