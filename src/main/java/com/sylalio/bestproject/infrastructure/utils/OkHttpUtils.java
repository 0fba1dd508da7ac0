/*
 * Wraps one shared OkHttp client in an enum singleton and sends synchronous POST, multipart POST,
 * PUT, DELETE and GET calls, each returning the raw response body as a string. The typed overloads
 * build on those string methods. An object argument is serialized with fastjson2 to a JSON body,
 * or for GET flattened into query parameters; the string call then runs, and the reply text is
 * parsed into a Class or TypeReference. Every call blocks the calling thread. I/O failures are
 * logged and rethrown as IllegalStateException, while non-2xx statuses are not treated as errors
 * and their body is returned like any other.
 */
package com.sylalio.bestproject.infrastructure.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.TypeReference;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public enum OkHttpUtils {

    // Implement a singleton by enumerating
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtils.class);
    /**
     * Keeps up to 32 idle connections, each evicted after 60 seconds unused, and is shared by
     * every request made through the client below.
     */
    private final ConnectionPool connectionPool = new ConnectionPool(32, 60, TimeUnit.SECONDS);
    /**
     * Built once with the single INSTANCE. Connect, read and write each time out after 30 seconds,
     * and a timeout surfaces as an IOException that the request methods catch.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .build();
    /**
     * Content type for every JSON body; RequestBody.create encodes the string with this UTF-8
     * charset.
     */
    private final MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");

    /**
     * 设置请求头
     */
    private void setHeaders(Request.Builder builder, Map<String, String> headers) {
        // A null or empty map adds nothing; header() replaces any earlier value with the same name
        // rather than appending.
        if (null != headers && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
    }

    public String postFromData(String url, MultipartBody multipartBody, Map<String, String> headers) {
        // Unlike the JSON methods, headers go through Headers.of, which copies the whole map, so
        // the map must be non-null here; an empty map simply sends no extra headers.
        Request request = new Request.Builder().url(url).post(multipartBody).headers(Headers.of(headers)).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            // string() reads the whole body into memory and decodes it with the response charset.
            // A null body would throw NullPointerException, which the IOException handler below
            // does not catch.
            String body = Objects.requireNonNull(response.body()).string();
            log.info("外部接口请求：url:{},request:{},http code:{}, message:{},response:{}", url, multipartBody, response.code(), response.message(), body);
            return body;
        } catch (IOException e) {
            log.error("执行POST请求异常,url:{},参数:{}", url, multipartBody, e);
            // Wraps the checked exception so callers get an unchecked failure, with the original
            // kept as the cause.
            throw new IllegalStateException(e);
        }
    }
    /**
     * POST请求(只支持body传json),并返回String类型的响应对象
     * @param url 请求地址
     * @param json post请求的json参数
     * @param headers 请求头
     * @return json格式的响应字符串
     */
    public String post(String url, String json, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The JSON string is sent as-is, without validation, under the UTF-8 JSON content type.
        builder.post(RequestBody.create(json, mediaType));
        setHeaders(builder, headers);
        Request request = builder.build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String body = Objects.requireNonNull(response.body()).string();
            // The status code is only logged, so a 404 or 500 reply still returns its body to the
            // caller.
            log.info("外部接口请求：url:{},request:{},http code:{}, message:{},response:{}", url, json, response.code(), response.message(), body);
            return body;
        } catch (IOException e) {
            log.error("执行POST请求异常,url:{},参数:{}", url, json, e);
            throw new IllegalStateException(e);
        }
    }

    public String delete(String url, String json, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // OkHttp permits a body on DELETE, so the JSON is sent just as it is for POST.
        builder.delete(RequestBody.create(json, mediaType));
        setHeaders(builder, headers);
        Request request = builder.build();
        Call call = client.newCall(request);
        // try-with-resources closes the response after the body is read, releasing its connection
        // back to the pool.
        try (Response response = call.execute()) {
            String body = Objects.requireNonNull(response.body()).string();
            log.info("外部接口请求：url:{},request:{},http code:{}, message:{},response:{}", url, json, response.code(), response.message(), body);
            return body;
        } catch (IOException e) {
            log.error("执行POST请求异常,url:{},参数:{}", url, json, e);
            throw new IllegalStateException(e);
        }
    }

    public String put(String url, String json, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.put(RequestBody.create(json, mediaType));
        setHeaders(builder, headers);
        Request request = builder.build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String body = Objects.requireNonNull(response.body()).string();
            // Unlike post and delete, this method does not log the status code and message.
            log.info("外部接口请求：url:{},request:{},response:{}", url, json, body);
            return body;
        } catch (IOException e) {
            log.error("执行PUT请求异常,url:{},参数:{}", url, json, e);
            throw new IllegalStateException(e);
        }
    }

    public String get(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        //  没有传入参数，默认GET请求
        builder.get();
        setHeaders(builder, headers);
        Request request = builder.build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            String body = Objects.requireNonNull(response.body()).string();
            log.info("外部接口请求：url:{},response:{}", url, body);
            return body;
        } catch (IOException e) {
            log.error("执行get请求异常,url:{}", url, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the body as text, then lets fastjson2 map the JSON onto clazz. Malformed JSON fails
     * with a fastjson2 exception rather than IllegalStateException.
     */
    public <T> T get(String url, Class<T> clazz, Map<String, String> headers) {
        String content = get(url, headers);
        return JSON.parseObject(content, clazz);
    }
    /**
     * HttpUrl.get rejects a URL that is not http or https with IllegalArgumentException before any
     * request is made.
     */
    public <T> T get(String url, Object object, Class<T> clazz) {
        // GET 不带 body，对象的字段作为查询参数
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        JSONObject.from(object).forEach((key, value) -> urlBuilder.addQueryParameter(key, String.valueOf(value)));
        // No headers are sent on this path.
        return this.get(urlBuilder.build().toString(), clazz, Collections.emptyMap());
    }
    /**
     * Overloads that take an Object serialize it with fastjson2 and hand the text to the string
     * overloads below, which post it and parse the reply. A missing headers argument becomes an
     * empty map, which setHeaders skips.
     */
    public <T> T post(String url, Object object, Class<T> clazz) {
        return this.post(url, JSON.toJSONString(object), clazz, Collections.emptyMap());
    }
    public <T> T post(String url, Object object, Class<T> clazz, Map<String, String> headers) {
        return this.post(url, JSON.toJSONString(object), clazz, headers);
    }
    /**
     * A TypeReference keeps generic type arguments, such as a List<Item> reply, that a plain Class
     * would erase.
     */
    public <T> T post(String url, Object object, TypeReference<T> typeReference) {
        return this.post(url, JSON.toJSONString(object), typeReference, Collections.emptyMap());
    }
    public <T> T post(String url, Object object, TypeReference<T> typeReference, Map<String, String> headers) {
        return this.post(url, JSON.toJSONString(object), typeReference, headers);
    }
    /**
     * Last step of the typed POST chain: a raw post, then a parse into clazz.
     */
    public <T> T post(String url, String json, Class<T> clazz, Map<String, String> headers) {
        String content = this.post(url, json, headers);
        return JSON.parseObject(content, clazz);
    }
    public <T> T post(String url, String json, TypeReference<T> typeReference, Map<String, String> headers) {
        String content = this.post(url, json, headers);
        return JSON.parseObject(content, typeReference);
    }

    /**
     * The PUT overloads mirror the POST ones and end in put(String, String, Map) followed by a
     * fastjson2 parse.
     */
    public <T> T put(String url, Object object, Class<T> clazz) {
        return this.put(url, JSON.toJSONString(object), clazz, Collections.emptyMap());
    }
    public <T> T put(String url, Object object, Class<T> clazz, Map<String, String> headers) {
        return this.put(url, JSON.toJSONString(object), clazz, headers);
    }
    public <T> T put(String url, Object object, TypeReference<T> typeReference) {
        return this.put(url, JSON.toJSONString(object), typeReference, Collections.emptyMap());
    }
    public <T> T put(String url, Object object, TypeReference<T> typeReference, Map<String, String> headers) {
        return this.put(url, JSON.toJSONString(object), typeReference, headers);
    }
    public <T> T put(String url, String json, Class<T> clazz, Map<String, String> headers) {
        String content = this.put(url, json, headers);
        return JSON.parseObject(content, clazz);
    }
    public <T> T put(String url, String json, TypeReference<T> typeReference, Map<String, String> headers) {
        String content = this.put(url, json, headers);
        return JSON.parseObject(content, typeReference);
    }


}
