/*
 * Submits a URL-encoded form POST built from a JSON string of parameters, adds caller-supplied
 * headers next to the bearer token and User-Agent, and hands the status code, body and a caller
 * tag back through a Handler. run asks timeout and buildRequest for each attempt's wait time and
 * request, so those two methods decide the timeout and the body. Only one counted attempt is
 * allowed, so the loop sends one request, or two when the first gets a 401 and the token refresh
 * succeeds.
 */
package cn.com.pridetro.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * post请求，表单提交
 */
class PostFormRequestTask implements Runnable
{
    final String targetUrl;
    private final Handler handler;
    /**
     * Raw map whose keys and values are cast to String when added; any other type throws
     * ClassCastException, which counts as the only attempt and ends the loop.
     */
    private final Map headers;
    /**
     * Holds a JSON object as text, decoded again by buildRequest on each attempt.
     */
    final String params;
    /**
     * Not read by this class except to echo it back in the handler bundle under key.
     */
    private final String resultKey;

    PostFormRequestTask(String targetUrl, Map headers, String params, Handler handler, String resultKey){
        this.targetUrl = targetUrl;
        this.headers = headers;
        this.params = params;
        this.handler = handler;
        this.resultKey = resultKey;
    }

    /**
     * Only one attempt is counted, so any status other than 200 or 401 ends the loop. The first
     * 401 whose refresh succeeds is retried uncounted; a later one ends the loop. Unlike the other
     * tasks, the body is returned for every status.
     */
    public void run(){
        String result = "";//得到后台值
        HttpResponse httpResponse;
        int repeat;
        // Stays 0 if no attempt got a status line, so a handler seeing code 0 knows the request
        // failed before any response.
        int code = 0;

        Log.i("HTTP请求post", "目标地址：" + targetUrl);
        repeat = 0;
        boolean refreshed = false;
        while (repeat < 1) {
            HttpClient httpclient = null;
            try {
                long time = System.currentTimeMillis();
                if (ServiceParam.recordLog) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    Date curDate = new Date(time);
                    String str = formatter.format(curDate);
                    XXMLApplication.logQueue.put("send | " + str + " | " +(XXMLApplication.token==null?"":"***") + " | " + targetUrl);
                }
                httpclient = new DefaultHttpClient();
                //设置超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,timeout());
                // timeout() gives 60000 ms, used both for connecting and for waiting on data.
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,timeout());

                // Called inside the try, so a params string that is not valid JSON fails the
                // attempt like a network error does.
                HttpRequestBase httppost = buildRequest();
                httppost.addHeader("Authorization", "Bearer "+(XXMLApplication.token==null?"":XXMLApplication.token.getAccessToken()));
                httppost.addHeader("User-Agent", "xxmlmobile/" + XXMLApplication.version);
                if(headers != null){
                    for(Object str : headers.keySet()){
                        httppost.addHeader((String) str,(String) headers.get(str));
                    }
                }


                httpResponse = httpclient.execute(httppost);
                code = httpResponse.getStatusLine().getStatusCode();
                Log.i("code",code+"");
                if (ServiceParam.recordLog) {
                    Long endTime = System.currentTimeMillis();
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    Date curDate = new Date(endTime);
                    String str = formatter.format(curDate);
                    XXMLApplication.logQueue.put("receive(" + code + ") | " + str + "(" + (endTime - time) + ")" + " | " +(XXMLApplication.token==null?"":"***") + " | " + targetUrl);
                }
                // Reset per attempt so the reported body comes from the most recent response
                // received, never from an older one.
                result = "";
                if(httpResponse.getEntity()!= null){
                    InputStream inputStream =  httpResponse.getEntity().getContent();//得到后台返回的流
                    if(inputStream != null){
                        result = SystemUtil.inputStreamTOString(inputStream);//将流转化为字符串
                    }
                }
                Log.i("httpResult", result);
                httpclient.getConnectionManager().shutdown();//关闭连接
                if(code == 200){
                    break;
                }else if(code == 401){
                    // 第一次刷新成功时不计入重试次数
                    if(!SystemUtil.refreshToken() || refreshed)
                        repeat++;
                    refreshed = true;
                } else {
                    repeat++;
                }
            }catch (Exception e) {
                e.printStackTrace();
                repeat++;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();//关闭连接
            }
        }

        //将得到的值返回到handler
        if(handler != null){
            //发送响应消息到调用请求的类
            Message msg = new Message();
            Bundle data = new Bundle();
            // code goes out as text, e.g. "401" or "0", and result holds whatever body came with
            // it, so the handler must check code to tell success from an error body.
            data.putString("code", code + "");
            data.putString("result", result);
            data.putString("key", resultKey);
            msg.setData(data);
            handler.sendMessage(msg);
        }
        Log.i("HTTP请求", "结束！" + repeat);
    }

    /**
     * 超时时间，表单提交为一分钟
     */
    int timeout(){
        // Sixty seconds in milliseconds; run reads it twice per attempt, once for each timeout
        // setting.
        return 1000*60;
    }

    /**
     * 表单请求；请求头在run中加上
     */
    HttpRequestBase buildRequest() throws Exception{
        HttpPost httppost = new HttpPost(targetUrl);
        //添加post参数值
        Gson json = new Gson();
        java.lang.reflect.Type type = new TypeToken<HashMap<String,Object>>(){}.getType();
        // Gson returns null for null or empty params, which leaves the POST with no body.
        HashMap<String,Object> pa = json.fromJson(params, type);
        if(pa != null){
            ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            for(String str : pa.keySet()){
                // Values go through toString, so Gson's Double numbers are sent with a decimal:
                // {"page":2} becomes page=2.0.
                list.add(new BasicNameValuePair(str,pa.get(str).toString()));
            }
            // Encoded as application/x-www-form-urlencoded, with non-ASCII values percent-encoded
            // as UTF-8 bytes.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list,"utf-8");
            httppost.setEntity(entity);
        }
        return httppost;
    }
}
