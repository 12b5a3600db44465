/*
 * Sends one authenticated GET to a fixed URL on a worker thread and reports the body back through
 * an Android Handler. run builds a fresh Apache HttpClient per attempt, attaches a bearer token
 * read from XXMLApplication.token and a User-Agent carrying XXMLApplication.version, and loops
 * until a 200 arrives or the ServiceParam.Retries budget is spent. A 401 triggers
 * SystemUtil.refreshToken so the next attempt picks up the new token; other statuses have their
 * body turned into XXMLApplication.httpError for callers to read. When ServiceParam.recordLog is
 * set, send and receive lines with the token masked go to XXMLApplication.logQueue.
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
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * get请求
 */
class GetRequestTask implements Runnable
{
    /**
     * Both fields are fixed at construction; handler may be null, in which case run still performs
     * the request but reports nothing.
     */
    private final String targetUrl;
    private final Handler handler;

    GetRequestTask(String targetUrl, Handler handler){
        this.targetUrl = targetUrl;
        this.handler = handler;
    }

    /**
     * Tries up to ServiceParam.Retries attempts and stops at the first 200. The first 401 whose
     * token refresh succeeds is retried without counting as an attempt; every later 401, every
     * other status and every exception counts as one. The handler always gets a message, whether or not any attempt
     * succeeded.
     */
    public void run(){
        // Stays empty unless an attempt gets a 200 with a readable body, so the handler receives
        // an empty string after every failed run.
        String result = "";//得到后台值

        HttpResponse httpResponse;
        int repeat;
        Map<String, Object> errorInfo;

        Log.i("HTTP请求Token", "目标地址：" + targetUrl);
        repeat = 0;
        // Set after the first 401 whatever the refresh outcome, so at most one refresh is ever let
        // off the attempt count.
        boolean refreshed = false;
        while (repeat < ServiceParam.Retries) {
            HttpClient httpclient = null;
            try {
                long time = System.currentTimeMillis();
                if (ServiceParam.recordLog) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    Date curDate = new Date(time);
                    String str = formatter.format(curDate);
                    // The token shows only as *** or blank, so a log line tells whether a token
                    // was sent without exposing it, e.g. send | 09:15:02 | *** | followed by the
                    // URL.
                    XXMLApplication.logQueue.put("send | " + str + " | " + (XXMLApplication.token==null?"":"***") + " | " + targetUrl);
                }
                // A new client is built for every attempt; the finally below shuts its connection
                // manager down on every path.
                httpclient = new DefaultHttpClient();
                //设置超时时间
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,ServiceParam.TimeOut);
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,ServiceParam.TimeOut);

                HttpGet httpget = new HttpGet(targetUrl);
                // The token is read on each attempt, so an attempt after a successful refreshToken
                // sends the new value; with no token the header is just Bearer and a space.
                httpget.addHeader("Authorization", "Bearer "+(XXMLApplication.token==null?"":XXMLApplication.token.getAccessToken()));
                httpget.addHeader("User-Agent", "xxmlmobile/"+XXMLApplication.version);

                httpResponse = httpclient.execute(httpget);
                int code = httpResponse.getStatusLine().getStatusCode();
                Log.i("code", code + "");
                if (ServiceParam.recordLog) {
                    Long endTime = System.currentTimeMillis();
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    Date curDate = new Date(endTime);
                    String str = formatter.format(curDate);
                    // Elapsed time is endTime minus time in milliseconds: sent at 1000 and
                    // received at 1350 gives (350).
                    XXMLApplication.logQueue.put("receive(" + code + ") | " + str + "(" + (endTime - time) + ")" + " | " + (XXMLApplication.token==null?"":"***") + " | " + targetUrl);
                }
                if(code == 200){
                    //请求响应码为200时，得到后台返回的数据
                    if(httpResponse.getEntity()!= null){
                        InputStream inputStream =  httpResponse.getEntity().getContent();//得到后台返回的流
                        if(inputStream != null){
                            result = SystemUtil.inputStreamTOString(inputStream);//将流转化为字符串
                        }
                    }
                    Log.i("httpResult", result);
                    httpclient.getConnectionManager().shutdown();//关闭连接
                    break;
                }else if(code == 401){
                    httpclient.getConnectionManager().shutdown();//关闭连接
                    Log.i("code",code+"");
                    // 第一次刷新成功时不计入重试次数
                    if(!SystemUtil.refreshToken() || refreshed)
                        repeat++;
                    // refreshToken is called on every 401, because it is evaluated before
                    // refreshed. With Retries at 3 and every reply a 401 whose refresh succeeds,
                    // repeat stays 0 after the first, then goes 1, 2, 3, so four requests are
                    // sent.
                    refreshed = true;
                } else { //其他code
                    try{
                        // The raw body is stored first so it remains in httpError if the JSON
                        // parse below throws; a missing entity throws here, leaving httpError as
                        // it was. The inner catch keeps either failure from skipping the repeat
                        // increment.
                        String resultError = SystemUtil.inputStreamTOString(httpResponse.getEntity().getContent());
                        XXMLApplication.httpError = resultError;
                        Gson json = new Gson();
                        java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
                        errorInfo = json.fromJson(resultError, type);
                        if (errorInfo != null && errorInfo.get("ErrorNo") != null && errorInfo.get("Descript") != null) {
                            // Gson reads JSON numbers in an Object map as Double, so ErrorNo 42
                            // arrives as 42.0 and is cut back to 42, giving (42) followed by the
                            // Descript text.
                            XXMLApplication.httpError = "(" + ((int)Double.parseDouble(errorInfo.get("ErrorNo").toString())) + ")" + errorInfo.get("Descript");
                        } else {
                            XXMLApplication.httpError = resultError;
                        }
                        if (ServiceParam.recordLog) {
                            Long endTime = System.currentTimeMillis();
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            Date curDate = new Date(endTime);
                            String str = formatter.format(curDate);
                            XXMLApplication.logQueue.put("receive(" + code + ") | " + str + "(" + (endTime - time) + ") | " + (XXMLApplication.token == null ? "" : "***") + " | " + targetUrl + " | " + XXMLApplication.httpError);
                        }
                        Log.i("httpResult", resultError);
                        httpclient.getConnectionManager().shutdown();//关闭连接
                        Log.i("code", code + "");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Counted whether or not the error body could be read or parsed.
                    repeat++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Covers failures from execute, such as the timeouts set above, and from
                // logQueue.put; each costs one attempt.
                repeat++;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();//关闭连接
            }
        }

        //将得到的值返回到handler
        if(handler != null){
            //发送响应消息到调用请求的类
            Message msg = new Message();
            // Callers read the body under resultString only; no status code is sent, so a failed
            // run cannot be told apart from a 200 with an empty body.
            Bundle data = new Bundle();
            data.putString("resultString", result);
            msg.setData(data);
            handler.sendMessage(msg);
        }
        // repeat is below ServiceParam.Retries only when a 200 ended the loop.
        Log.i("HTTP请求", "结束！" + repeat);
    }
}
