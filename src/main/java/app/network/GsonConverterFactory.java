/*
 * Retrofit converter factory that serializes every request body to JSON and parses every response
 * body with one shared Gson. Request values are written as UTF-8 and sent as application/json.
 * Responses are read as a character stream, parsed into the declared type and checked for a 401
 * status, which triggers VipManager's unauthorized handling. It accepts every type, so any
 * converter factory registered after it is never reached.
 */
package app.network;

import com.google.gson.Gson;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.mvp.model.BaseResponse;

import app.image.DebugLog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        // Fails at construction rather than at the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    public static GsonConverterFactory createDefault() {
        return create(new Gson());
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        return new GsonConverterFactory.GsonRequestBodyConverter<>(gson, type);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit retrofit) {
        return new GsonConverterFactory
                .GsonResponseBodyConverter<>(gson, type);
    }

    final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private final MediaType mediaType = MediaType.get("application/json; charset=UTF-8");
        private final Charset charset = Charset.forName("UTF-8");
        private final Gson gson;
        private final Type type;

        GsonRequestBodyConverter(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            // Gson writes characters through an OutputStreamWriter into the buffer. The flush is
            // needed before reading, or bytes still held by the writer's encoder are lost and the
            // body is truncated.
            okio.Buffer buffer = new okio.Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), charset);
            gson.toJson(value, type, writer);
            writer.flush();
            return RequestBody.create(mediaType, buffer.readByteString());
        }
    }

    final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final Type type;

        GsonResponseBodyConverter(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }

        /**
         * Only BaseResponse results are checked; other types and a null result pass untouched. A
         * failure inside onUnauthorized is logged and swallowed, so the parsed response is still
         * returned.
         */
        private void handleUnauthorized(T result) {
            //返回状态为401时的处理
            if (result instanceof BaseResponse && ((BaseResponse) result).getStatus() == 401) {
                try {
                    VipManager.getInstance().onUnauthorized();
                } catch (Exception e) {
                    DebugLog.log("SUN", "获取最上层activity出错");
                }

            }
        }


        @Override
        public T convert(ResponseBody value) throws IOException {
            Reader reader = value.charStream();

            // Stays null when Gson meets an empty body.
            T result = null;
            try {
                result = gson.fromJson(reader, type);
                // Runs after parsing, so a 401 response still reaches the subscriber as a normal
                // result as well as triggering the side effect.
                handleUnauthorized(result);
            } finally {

                // Closing in finally releases the response stream even when Gson throws. That
                // parse exception still propagates after the close.
                try {
                    if (null != reader) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return result;
        }
    }
}
