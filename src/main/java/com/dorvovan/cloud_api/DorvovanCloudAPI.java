/*
 * Sends one JSON POST to a cloud endpoint and returns the reply as a JSONObject, or a {"failed":
 * {kind: detail}} object when something goes wrong. A caller gets an instance from a Builder, can
 * chain addData and setLogger, then calls execute. execute builds a fresh OkHttpClient, wraps the
 * data in common params and a signature when a DorvovanCloudUser is present, and posts it. A
 * socket timeout is retried up to ten times with a one-second pause, and any other outcome returns
 * at once. The last client and response stay readable afterwards, and each step is reported
 * through the optional Logger.
 */
package com.dorvovan.cloud_api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public class DorvovanCloudAPI {

    /**
     * Without a DorvovanCloudUser, execute() sends the data as given, with no common params and no
     * signature added.
     */
    public static DorvovanCloudAPI Builder(String user_name, String baseURL, String apiURL) {

        return new DorvovanCloudAPI(user_name, DEF_SIGNATURE_METHOD, baseURL, apiURL);
    }

    /**
     * The user's name is used in the log, and its ID and key go into the common params and the
     * signature that execute() adds.
     */
    public static DorvovanCloudAPI Builder(DorvovanCloudUser user, String baseURL, String apiURL) {

        return new DorvovanCloudAPI(user, DEF_SIGNATURE_METHOD, baseURL, apiURL);
    }


    /**
     * Sent as the version field of every signed request.
     */
    private static final String API_VERSION = "v1";
    /**
     * Passed both as the signatureMethod field and as the algorithm argument to
     * SignUtils.generateSignature, so the two always match.
     */
    private static final String DEF_SIGNATURE_METHOD = "SHA-256";

    /**
     * Null when the instance was built from a user name only; execute() branches on this to decide
     * whether to add common params and a signature.
     */
    private final DorvovanCloudUser  mUser;
    private final String          mUserName;
    private final String          SIGNATURE_METHOD;
    private final String          BASE_URL;
    /**
     * Appended to BASE_URL after a '/', or used alone as the whole URL when BASE_URL is null.
     */
    private final String          mSubURL;

    private final MediaType mMediaType = MediaType.parse("application/json");

    /**
     * Set by addData and kept across calls to execute. Without a user it is the whole body; with a
     * user it goes under the data key.
     */
    private Object                          mData;
    private Logger                          mLogger;
    /**
     * Gates only the call, proxy, DNS, connect, connection, request, response and cancel events in
     * listenerAllEvent; the cache and satisfaction events log regardless.
     */
    private boolean                         bStepByStep     = false; // for Debug event step by step
    /**
     * Replaced on each execute() and kept afterwards so getClient can expose it.
     */
    private OkHttpClient                    mClient;
    /**
     * The last response a call returned. It stays null if no call ever got one, and its body is
     * already read and closed by the time a caller sees it.
     */
    private Response                        mRsp            = null;

    private DorvovanCloudAPI(String user_name, String signature_method, String base_url, String api_url) {

        mUser               = null;
        mUserName           = user_name;
        SIGNATURE_METHOD    = signature_method;
        BASE_URL            = base_url;
        mSubURL             = api_url;
    }

    private DorvovanCloudAPI(DorvovanCloudUser user, String signature_method, String base_url, String api_url) {

        mUser               = user;
        // The user must be non-null, because getName is called on it here.
        mUserName           = mUser.getName();
        SIGNATURE_METHOD    = signature_method;
        BASE_URL            = base_url;
        mSubURL             = api_url;
    }

    public DorvovanCloudAPI addData(JSON data) {

        // The assertion only runs with assertions enabled. The unsigned path in execute() casts
        // mData to JSONObject, so without a user it must be an object or null.
        assert data==null || data instanceof JSONObject || data instanceof JSONArray;
        mData           = data;

        return this;
    }

    public DorvovanCloudAPI setLogger(Logger logger) {


        mLogger = logger;

        return this;
    }

    /**
     * Null until execute() has run once.
     */
    public OkHttpClient getClient() {

        return mClient;
    }

    public Response getResponse() {

        return mRsp;
    }
    

    public void setDebugStepByStep(boolean b) {

        bStepByStep = b;
    }

    /**
     * Returns the server's parsed JSON when the reply's content subtype is json. Otherwise it
     * returns a failed object keyed exception, raw_body, no_body or retry_out. For example, base
     * "b" and sub "s" post to "b/s".
     */
    public JSONObject execute() {

        String         url = (BASE_URL != null) ? (BASE_URL + '/' + mSubURL) : mSubURL;

        log("\"User\": \"%s\",", mUserName);
        log("\"URL\": \"%s\",", url);

        // A new client is built per call, with 1-second connect, write and read timeouts, so a
        // slow server surfaces as SocketTimeoutException and feeds the retry loop below.
        mClient = new OkHttpClient.Builder()
                                  .protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2, Protocol.QUIC))
                                  .connectTimeout(1L,TimeUnit.SECONDS)
                                  .writeTimeout(1L,TimeUnit.SECONDS)
                                  .readTimeout(1L,TimeUnit.SECONDS)
                                  .retryOnConnectionFailure(true)
                                  .eventListener(listenerAllEvent)
                                  .build();

        JSONObject post;

        if(mUser == null) {
            
            // The cast requires mData to be a JSONObject or null.
            post = (JSONObject)mData;
        }
        else {

            // Common params are built first and the data is added after, so the signature computed
            // next covers the data too.
            post = buildCommonParams(mUser.getID());

            if(mData != null) {

                post.put("data", mData);
            }

            try {

                // The signature is computed over everything already in post and only then
                // inserted, so it is not part of its own input.
                post.put("signature", SignUtils.generateSignature(post,
                                                                  mUser.getKey(),
                                                                  SIGNATURE_METHOD));
            }
            catch (Exception e) {

                e.printStackTrace();
                // A signing failure returns before any request is sent.
                return failedJSON("exception", "@signature:" + e.getMessage());
            }
        }

        // Logged before sending, so the exact body appears in the log even if the request later
        // fails.
        log("\"POST\":%s,", prettyJson(post));

        //noinspection ConstantConditions
        Request                 request =
            new Request.Builder().url(url)
                                 .post(RequestBody.create(postJson(post), mMediaType))
                                 .header("Accept", "application/json")
                                 .build();

        // 只要不是 SocketTimeoutException 就立即返回
        int                     RETRY=10;

        // Only a SocketTimeoutException lets the loop continue. Success, non-JSON replies and all
        // other exceptions return within the pass. With RETRY at 10 and a 1 s sleep, a run that
        // only times out ends with retry_out after ten passes.
        for (int i=0; i<RETRY; i++) {

            ResponseBody        body = null;

            try {

                // This is a synchronous call, so it blocks the caller until a reply arrives or a
                // timeout fires.
                mRsp = mClient.newCall(request).execute();

                int    status = mRsp.code();
                String msg    = mRsp.message();

                body = mRsp.body();
                // The body is read into a string once, before the content-type check, because a
                // ResponseBody can be consumed only a single time.
                String strBody = (body != null) ? (body.string()) : (null);

                // Any json subtype counts as a JSON reply whatever the HTTP status, so a JSON
                // error body with a 4xx or 5xx status is parsed and returned the same way.
                if(body != null && body.contentType() != null && body.contentType().subtype().equalsIgnoreCase("json")) {

                    //noinspection ConstantConditions
                    log("\"HttpStatus\": \"Status %d '%s'\",\n\"RESPONSE\":%s",
                            status,
                            msg,
                            prettyJson(strBody));

                    body.close();

                    // Server JSON is returned unwrapped; callers tell it apart from local failures
                    // by checking for the failed key.
                    return JSONObject.parseObject(strBody);
                }
                else if(body != null){

                    log("@HttpStatus: Status %d '%s',\nRawBody:\n%s",
                            status,
                            msg,
                            strBody);

                    // Non-JSON bodies, including empty ones, come back as text under
                    // failed.raw_body.
                    return failedJSON("raw_body", strBody);
                }
                else {

                    log("@HttpStatus: Status %d '%s'", status, msg);
                    return failedJSON("no_body", new JSONObject().fluentPut("status", status)
                                                                      .fluentPut("message", msg));
                }
            }
            catch (SocketTimeoutException ste) {

                // The counter is 1-based, so the third pass logs "Retry 3/10".
                log("@Connect Timeout: Retry %d/%d", i+1, RETRY);

                // An interrupt during the wait ends the retries and is kept for the caller.
                try {    Thread.sleep(1000);    } catch (InterruptedException e2) {

                    Thread.currentThread().interrupt();
                    return failedJSON("exception", "InterruptedException: " + e2.getMessage());
                }

                // 超时重试
            }
            catch(UnknownHostException e) {

                //noinspection ConstantConditions
                String m = e.getMessage();

                log("@UnknownHost: \"%s\"", m);
                // DNS failures are not retried.
                return failedJSON("exception", "UnknownHost: " + m);
            }
            catch(Exception e) {

                //noinspection ConstantConditions
                String m = e.getMessage();

                // The simple class name and the message become the detail, such as
                // "ConnectException: ..."; a null message prints as null.
                String n = e.getClass().getSimpleName();

                log("@%s: \"%s\"", n, m);
                return failedJSON("exception", n + ": " + m);
            }
            finally {

                // The finally block runs after every pass, including the passes that return, so
                // the body is released on each path.
                if(body != null)
                    body.close();

                // Errors while closing the cache are ignored so the rest of the teardown still
                // runs.
                Cache cache = mClient.cache();

                try {
                    if (cache != null)
                        cache.close(); } catch (Exception e) {}

                mClient.dispatcher().executorService().shutdown();
                mClient.connectionPool().evictAll();
            }
        }

        log("@RETRY OUT: Aborted!!!\n");
        // Reached only when all RETRY passes ended in a socket timeout.
        return failedJSON("retry_out", "SocketTimeoutException: Tried " + RETRY + " times");
    }

    /**
     * Builds a two-level object; failedJSON("no_body", x) yields {"failed":{"no_body":x}}.
     */
    @NotNull
    private JSONObject failedJSON(@NotNull String class_name, Object error_content) {

        JSONObject j = (new JSONObject()).fluentPut(class_name, error_content);

        return (new JSONObject()).fluentPut("failed", j);
    }


    /**
     * Attached to every client that execute builds. Each callback calls super first, then logs a
     * phase code and its own method name. The suffix .1 marks a start, .9 an end and X a failure.
     * Phases are call 0, proxy 10, DNS 11, connect 20, connection 30, request 40/41, response
     * 50/51 and cancel 90.
     */
    @SuppressWarnings("NullableProblems")
    private final EventListener listenerAllEvent = new EventListener() {
        @Override
        public void callStart(Call call) {
            super.callStart(call);
            if (!bStepByStep) return;
            log("== event  0.1.%s ==", nameMethod());
        }
        @Override
        public void callEnd(Call call) {
            super.callEnd(call);
            if (!bStepByStep) return;
            log("== event  0.9.%s ==", nameMethod());
        }
        @Override
        public void callFailed(Call call, IOException ioe) {
            super.callFailed(call, ioe);
            if (!bStepByStep) return;
            log("== event  0.X.%s ==", nameMethod());
        }

        @Override
        public void proxySelectStart(Call call, HttpUrl url) {
            super.proxySelectStart(call, url);
            if (!bStepByStep) return;
            log("== event 10.1.%s ==",nameMethod());
        }
        @Override
        public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
            super.proxySelectEnd(call, url, proxies);
            if (!bStepByStep) return;
            log("== event 10.9.proxySelectEnd ==");
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            super.dnsStart(call, domainName);
            if (!bStepByStep) return;
            log("== event 11.1.%s ==", nameMethod());
        }
        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            super.dnsEnd(call, domainName, inetAddressList);
            if (!bStepByStep) return;
            log("== event 11.9.%s ==", nameMethod());
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            super.connectStart(call, inetSocketAddress, proxy);
            if (!bStepByStep) return;
            log("== event 20.1.%s ==", nameMethod());
        }
        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            super.connectEnd(call, inetSocketAddress, proxy, protocol);
            if (!bStepByStep) return;
            log("== event 20.9.%s ==", nameMethod());
        }
        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
            if (!bStepByStep) return;
            log("== event 20.X.%s ==", nameMethod());
        }

        @Override
        public void secureConnectStart(Call call) {
            super.secureConnectStart(call);
            if (!bStepByStep) return;
            log("== event 20.1.1.%s ==", nameMethod());
        }
        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            super.secureConnectEnd(call, handshake);
            if (!bStepByStep) return;
            log("== event 20.1.9.%s ==", nameMethod());
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            super.connectionAcquired(call, connection);
            if (!bStepByStep) return;
            log("== event 30.1.%s ==", nameMethod());
        }
        @Override
        public void connectionReleased(Call call, Connection connection) {
            super.connectionReleased(call, connection);
            if (!bStepByStep) return;
            log("== event 30.9.%s ==", nameMethod());
        }

        @Override
        public void requestHeadersStart(Call call) {
            super.requestHeadersStart(call);
            if (!bStepByStep) return;
            log("== event 40.1.%s ==", nameMethod());
        }
        @Override
        public void requestHeadersEnd(Call call, Request request) {
            super.requestHeadersEnd(call, request);
            if (!bStepByStep) return;
            log("== event 40.9.%s ==", nameMethod());
        }

        @Override
        public void requestBodyStart(Call call) {
            super.requestBodyStart(call);
            if (!bStepByStep) return;
            log("== event 41.1.%s ==", nameMethod());
        }
        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            super.requestBodyEnd(call, byteCount);
            if (!bStepByStep) return;
            log("== event 41.9.%s ==", nameMethod());
        }
        @Override
        public void requestFailed(Call call, IOException ioe) {
            super.requestFailed(call, ioe);
            if (!bStepByStep) return;
            log("== event 4X.X.%s ==", nameMethod());
        }

        @Override
        public void responseHeadersStart(Call call) {
            super.responseHeadersStart(call);
            if (!bStepByStep) return;
            log("== event 50.1.%s ==", nameMethod());
        }
        @Override
        public void responseHeadersEnd(Call call, Response response) {
            super.responseHeadersEnd(call, response);
            if (!bStepByStep) return;
            log("== event 50.9.%s ==", nameMethod());
        }
        @Override
        public void responseBodyStart(Call call) {
            super.responseBodyStart(call);
            if (!bStepByStep) return;
            log("== event 51.1.%s ==", nameMethod());
        }
        @Override
        public void responseBodyEnd(Call call, long byteCount) {
            super.responseBodyEnd(call, byteCount);
            if (!bStepByStep) return;
            log("== event 51.9.%s ==", nameMethod());
        }
        @Override
        public void responseFailed(Call call, IOException ioe) {
            super.responseFailed(call, ioe);
            if (!bStepByStep) return;
            log("== event 5X.X.%s ==", nameMethod());
        }

        @Override
        public void canceled(Call call) {
            super.canceled(call);
            if (!bStepByStep) return;
            log("== event 90.%s ==", nameMethod());
        }

        // This and the three callbacks after it skip the bStepByStep check, so they log whenever a
        // Logger is set.
        @Override
        public void cacheConditionalHit(Call call, Response cachedResponse) {
            super.cacheConditionalHit(call, cachedResponse);
            log("== event  ?.?.%s ==", nameMethod());
        }
        @Override
        public void cacheHit(Call call, Response response) {
            super.cacheHit(call, response);
            log("== event  ?.?.%s ==", nameMethod());
        }
        @Override
        public void cacheMiss(Call call) {
            super.cacheMiss(call);
            log("== event  ?.?.%s ==", nameMethod());
        }

        @Override
        public void satisfactionFailure(Call call, Response response) {
            super.satisfactionFailure(call, response);
            log("== event  ?.?.%s ==", nameMethod());
        }

        // In the stack trace, frame 0 is getStackTrace, frame 1 is nameMethod and frame 2 is the
        // callback that called it, so this returns the callback's own name.
        private String nameMethod() {

            return Thread.currentThread().getStackTrace()[2].getMethodName();
        }
    };


    /**
     * signatureNonce and timestamp come from the same Date. The nonce is that instant in epoch
     * milliseconds, and the timestamp is the same instant in local time with a numeric offset such
     * as +0800.
     */
    private JSONObject buildCommonParams(String app_id) {

        JSONObject requestParamsJson    = new JSONObject();

        requestParamsJson.put("appId", app_id);
        requestParamsJson.put("signatureMethod", SIGNATURE_METHOD);
        requestParamsJson.put("version", API_VERSION);
        Date                nowTime = new Date();
        requestParamsJson.put("signatureNonce", nowTime.getTime());
        String              format = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat    simpleDateFormat = new SimpleDateFormat(format);
        String              timestamp = simpleDateFormat.format(nowTime);
        requestParamsJson.put("timestamp", timestamp);

        return requestParamsJson;
    }

    /**
     * Formats only when a Logger is set, so with none the arguments are never formatted.
     */
    private void log(String f, Object ... objN) {

        if(mLogger != null) {

            mLogger.log(String.format(f, objN));
        }
    }

    /**
     * WriteMapNullValue keeps null-valued keys in the body rather than dropping them.
     */
    static String postJson(JSONObject jobj) {

        return JSON.toJSONString(jobj, SerializerFeature.WriteMapNullValue);
    }

    /**
     * Parses and re-serializes the text, so a string that is not a JSON object throws here. In
     * execute that exception is caught and returned as an exception failure.
     */
    static String prettyJson(String jstr) {

        return prettyJson(JSONObject.parseObject(jstr));
    }

    static String prettyJson(JSONObject jobj) {

        // pretty_format
        return JSON.toJSONString(jobj,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.PrettyFormat);
    }


    /**
     * Receives each finished line from log(). The lines from execute are JSON-like fragments,
     * several of which end in a comma.
     */
    public interface Logger {
        void log(String message);
    }
}
