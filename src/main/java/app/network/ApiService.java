package app.network;

import android.content.Context;

import com.google.gson.m_2;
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

import xc.a_2;
import xc.o_2;

import yc.b_2;

public interface ApiService {

    /**
     * 上报支付错误
     */
    @o_2("api/vip/payError")
    b_2<BaseResponse<Object>> reportPayError(@a_2 Map<String, Object> options);

    /**
     * 查询订单状态
     */
    @o_2("api/vip/queryVipOrder")
    b_2<BaseResponse<Object>> queryVipOrder(@a_2 Map<String, Object> options);

    /**
     * 获取订单流水
     */
    @o_2("api/vip/getOrderList")
    b_2<BaseResponse<OrderRecordBean>> getOrderList();

    /**
     * 解除签约
     */
    @o_2("api/vip/unSign")
    b_2<BaseResponse<m_2>> unSign();

    /**
     * 游客登录
     */
    @o_2("api/user/visitorlogin")
    b_2<BaseResponse<UserBean>> visitorLogin(@a_2 Map<String, Object> options);

    /**
     * 保存用户终端信息
     */
    @o_2("api/user/saveTerminalInfo")
    b_2<BaseResponse<Object>> saveTerminalInfo(@a_2 Map<String, Object> options);

    /**
     * 获取会员商品
     */
    @o_2("api/vip/getVipProducts")
    b_2<BaseResponse<VipBean>> getVipProducts(@a_2 Map<String, Object> options);

    /**
     * 检查版本是否升级
     */
    @o_2("appNa/checkUpgrade")
    b_2<BaseResponse<Version>> checkUpgrade(@a_2 Map<String, Object> options);

    /**
     * 手机号登录
     */
    @o_2("api/user/mobilelogin")
    b_2<BaseResponse<UserBean>> mobileLogin(@a_2 Map<String, Object> options);

    @o_2("api/vip/reqfundV1")
    b_2<BaseResponse<m_2>> requestFund(@a_2 Map<String, Object> options);

    /**
     * 获取手机验证码
     */
    @o_2("api/user/sendMobileCode")
    b_2<BaseResponse<Object>> sendMobileCode(@a_2 Map<String, Object> options);

    /**
     * 获取用户基本信息
     */
    @o_2("api/user/baseMsg")
    b_2<BaseResponse<UserBean>> getBaseMsg(@a_2 Map<String, Object> options);

    /**
     * 获取微信支付参数
     */
    @o_2("api/vip/getVipPayParams")
    b_2<BaseResponse<WxPayParamBean>> getVipPayParams(@a_2 Map<String, Object> options);

    class ApiServiceFactory {

        public static ApiService create(final Context context) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.K(true);


            builder.c(20, TimeUnit.SECONDS);
            builder.J(20, TimeUnit.SECONDS);
            builder.L(20, TimeUnit.SECONDS);

            SignatureInterceptor signatureInterceptor = new SignatureInterceptor(CryptoUtils.getKey());
            builder.I().add(signatureInterceptor);
            Retrofit retrofit = new Retrofit.Builder()
                    .g(builder.build())
                    .baseUrl("https://api.appserver.example/camera-api/")
                    .addConverterFactory(GsonConverterFactory.createDefault()) // json转换
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.d()) // 支持RxJava
                    .build();
            return retrofit.create(ApiService.class);
        }
    }
}
