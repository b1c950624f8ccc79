/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds its implementation. Every
 * call is a POST whose Map body, when present, is turned into JSON by GsonConverterFactory and
 * then wrapped, encrypted and signed by SignatureInterceptor. Responses come back through the
 * interceptor's decryption and the converter's parsing into a BaseResponse of the declared type.
 * Each method returns a lazy RxJava Observable, so nothing is sent until it is subscribed.
 */
package app.network;

import android.content.Context;

import com.google.gson.JsonObject;
import com.seltalia.wisdomclean.mvp.model.BaseResponse;
import com.seltalia.wisdomclean.mvp.model.OrderRecordBean;
import com.seltalia.wisdomclean.mvp.model.UserBean;
import com.seltalia.wisdomclean.mvp.model.Version;
import com.seltalia.wisdomclean.mvp.model.VipBean;
import com.seltalia.wisdomclean.mvp.model.WxPayParamBean;
import com.seltalia.wisdomclean.utils.CryptoUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface ApiService {

    /**
     * 上报支付错误
     */
    @POST("api/vip/payError")
    Observable<BaseResponse<Object>> reportPayError(@Body Map<String, Object> options);

    /**
     * 查询订单状态
     */
    @POST("api/vip/queryVipOrder")
    Observable<BaseResponse<Object>> queryVipOrder(@Body Map<String, Object> options);

    /**
     * 获取订单流水
     */
    @POST("api/vip/getOrderList")
    Observable<BaseResponse<OrderRecordBean>> getOrderList();

    /**
     * 解除签约
     */
    @POST("api/vip/unSign")
    Observable<BaseResponse<JsonObject>> unSign();

    /**
     * 游客登录
     */
    @POST("api/user/visitorlogin")
    Observable<BaseResponse<UserBean>> visitorLogin(@Body Map<String, Object> options);

    /**
     * 保存用户终端信息
     */
    @POST("api/user/saveTerminalInfo")
    Observable<BaseResponse<Object>> saveTerminalInfo(@Body Map<String, Object> options);

    /**
     * 获取会员商品
     */
    @POST("api/vip/getVipProducts")
    Observable<BaseResponse<VipBean>> getVipProducts(@Body Map<String, Object> options);

    /**
     * 检查版本是否升级
     */
    @POST("appNa/checkUpgrade")
    Observable<BaseResponse<Version>> checkUpgrade(@Body Map<String, Object> options);

    /**
     * 手机号登录
     */
    @POST("api/user/mobilelogin")
    Observable<BaseResponse<UserBean>> mobileLogin(@Body Map<String, Object> options);

    /**
     * Unlike most calls, its payload is left as an untyped JsonObject, so callers read its fields
     * by name.
     */
    @POST("api/vip/reqfundV1")
    Observable<BaseResponse<JsonObject>> requestFund(@Body Map<String, Object> options);

    /**
     * 获取手机验证码
     */
    @POST("api/user/sendMobileCode")
    Observable<BaseResponse<Object>> sendMobileCode(@Body Map<String, Object> options);

    /**
     * 获取用户基本信息
     */
    @POST("api/user/baseMsg")
    Observable<BaseResponse<UserBean>> getBaseMsg(@Body Map<String, Object> options);

    /**
     * 获取微信支付参数
     */
    @POST("api/vip/getVipPayParams")
    Observable<BaseResponse<WxPayParamBean>> getVipPayParams(@Body Map<String, Object> options);

    /**
     * 意见反馈
     */
    @POST("api/user/feedback")
    Observable<BaseResponse<Object>> feedback(@Body Map<String, Object> options);

    /**
     * Each create call builds a new OkHttpClient with its own connection pool and interceptor, so
     * the result is meant to be reused.
     */
    class ApiServiceFactory {

        public static ApiService create(final Context context) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Lets OkHttp retry a request after connection-level failures before reporting an
            // error.
            builder.retryOnConnectionFailure(true);


            // Connect, read and write each get 20 seconds; exceeding one fails the Observable with
            // a timeout IOException.
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            // Added as an application interceptor, so it runs once per call on the JSON body the
            // converter produced, before OkHttp's own retry and redirect handling.
            SignatureInterceptor signatureInterceptor = new SignatureInterceptor(CryptoUtils.getKey());
            builder.interceptors().add(signatureInterceptor);
            // The base URL can be overridden through the wisdomclean.api.url system property;
            // Retrofit requires it to end with a slash so the relative paths above resolve beneath
            // it.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(builder.build())
                    .baseUrl(System.getProperty("wisdomclean.api.url", "https://api.appserver.example/camera-api/"))
                    .addConverterFactory(GsonConverterFactory.createDefault()) // json转换
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create()) // 支持RxJava
                    .build();
            return retrofit.create(ApiService.class);
        }
    }
}
