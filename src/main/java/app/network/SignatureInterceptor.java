/*
 * OkHttp interceptor that turns every outgoing body into a signed, encrypted envelope and unwraps
 * the encrypted data field of successful responses. intercept reads the token, a millisecond
 * timestamp and the channel once and passes the same values to the body signature and the headers,
 * so both describe one moment. The response is buffered, its data field is decrypted with the same
 * key, and a new body is handed on to the Gson converter.
 */
package app.network;

import android.text.TextUtils;

import com.bytedance.hume.readapk.HumeSDK;
import com.google.gson.Gson;
import com.seltalia.wisdomclean.MintsApplication;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.mvp.model.AppRequest;
import com.seltalia.wisdomclean.utils.AppConfig;
import com.seltalia.wisdomclean.utils.ByteEncoder;
import com.seltalia.wisdomclean.utils.CryptoUtils;
import com.seltalia.wisdomclean.utils.LogUtils;
import com.seltalia.wisdomclean.utils.Md5Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import okio.BufferedSource;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import environment.AppEnvironment;

/**
 * 对请求体加密签名、对响应数据解密的拦截器
 */
public class SignatureInterceptor implements Interceptor {

    private String key = "";

    public SignatureInterceptor(String key) {
        this.key = key;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Read on every call, so a token changed after login applies to the next request. OkHttp
        // rejects null header values, so it must be non-null here.
        String token = VipManager.getInstance().getToken();
        long time = System.currentTimeMillis();
        String channel = getChannelName();
        Request request = addHeaders(encryptRequest(chain.request(), token, time, channel), token, time, channel);
        Response response = chain.proceed(request);
        return decryptResponse(response);
    }

    /**
     * 添加通用协议参数
     */
    private Request addHeaders(Request rawRequest, String token, long timestamp, String channel) throws UnsupportedEncodingException {
        return rawRequest.newBuilder()
                .addHeader("version", AppEnvironment.Companion.getInstance().getVersionName())
                .addHeader("token", token)
                .addHeader("pkgName", "com.seltalia.wisdomclean")
                .addHeader("channel", channel)
                .addHeader("new-session", Md5Utils.md5(String.valueOf(timestamp)))
                .addHeader("last-session", ByteEncoder.encode(String.valueOf(timestamp).getBytes("UTF-8")))
                .build();
    }

    /**
     * Falls back to the configured CHANNEL_NAME alone when HumeSDK returns nothing or throws. For
     * example, configured store and Hume channel x give store_x.
     */
    private String getChannelName() {
        String channel = AppConfig.getString(MintsApplication.getContext(), "CHANNEL_NAME");
        try {
            String hueChannel = HumeSDK.getChannel(MintsApplication.getContext());
            if (!TextUtils.isEmpty(hueChannel)) {
                channel = channel + "_" + hueChannel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * 加密请求体
     */
    private Request encryptRequest(Request rawRequest, String token, long timeStamp, String channel) throws IOException {
        RequestBody requestBody = rawRequest.body();

        if (requestBody != null) {
            //获取请求体的内容
            okio.Buffer buffer = new okio.Buffer();
            requestBody.writeTo(buffer);

            Charset charset = Charset.forName("UTF-8");
            MediaType type = requestBody.contentType();
            if (type != null) {
                charset = type.charset(charset);
            }
            String bodyString = buffer.readString(charset);
            //需要加密的接口，对这些进行加密
            String encryptedBody = bodyString;
            // An empty body is sent unencrypted but is still wrapped and signed.
            if (needsCrypto(rawRequest) && !TextUtils.isEmpty(bodyString)) {
                encryptedBody = CryptoUtils.encrypt(bodyString, key);
            }
            channel = "android_" + channel;
            // With token abc, channel store and time 1000, sign is md5 of
            // "abc:android_store:1000". check appends the plaintext body, so it covers the data
            // before encryption.
            String raw = token + ":" + channel + ":" + timeStamp;
            String sign = Md5Utils.md5(raw);
            String check = Md5Utils.md5(raw + ":" + bodyString);

            AppRequest appRequest = new AppRequest();
            appRequest.setChannel(channel);
            appRequest.setSign(sign);
            appRequest.setCheck(check);
            appRequest.setData(encryptedBody);
            RequestBody newRequestBody = RequestBody.create(type, new Gson().toJson(appRequest));
            return rawRequest.newBuilder()
                    .post(newRequestBody)
                    .build();
        }
        return rawRequest;
    }

    /**
     * 解密响应数据
     */
    private Response decryptResponse(Response rawResponse) throws IOException {
        //获取响应体的字符串
        //解析响应结果
        if (rawResponse.isSuccessful()) {
            // Only 2xx responses are unwrapped; error responses reach the converter as received.
            if (needsCrypto(rawResponse.request())) {
                ResponseBody responseBody = rawResponse.body();
                BufferedSource source = responseBody.source();
                // Loads the whole body into the source's buffer without consuming it. Reading a
                // clone keeps the buffer intact for the error log.
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.defaultCharset();
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(charset);
                }
                String bodyString = buffer.clone().readString(charset);
                try {
                    JSONObject json = new JSONObject(bodyString);
                    //解密数据
                    if (!json.isNull("data")) {
                        bodyString = CryptoUtils.decrypt(json.get("data").toString(), key);
                        json.put("data", new JSONObject(bodyString));
                        bodyString = json.toString();
                    }

                } catch (Exception e) {
                    LogUtils.error("OkHttpInterceptor", "json解密失败。url：" + rawResponse.request().url().toString() + "\n\n  响应报文：" + buffer.clone().readString(charset));
                    e.printStackTrace();
                }
                //重新封装
                ResponseBody newResponseBody = ResponseBody.create(contentType, bodyString);
                return rawResponse.newBuilder().body(newResponseBody).build();
            }
        }
        return rawResponse;
    }

    /**
     * 判断该请求是否需要加/解密
     */
    private boolean needsCrypto(Request request) {
        return true;
    }
}
