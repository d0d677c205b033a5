/*
 * Describes one outgoing HTTP request through chained setters, each of which stores a value and
 * returns the same instance. finalUrl and finalBody turn the stored url and body into the values
 * that are sent, filling them from the path, query and body parameter maps, and they share the
 * ignoreNullOrEmptyParams switch through mergeParams. All headers live in one map, and a separate
 * key set marks the sensitive ones so headers(true) can mask them. Calling finalBody can also
 * write the Content-Type header.
 */
package com.raldefen.common.restclient;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Preconditions;
import com.raldefen.common.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("unchecked")
public class HttpRequest {
    /**
     * The trailing space matters because authorizationBearer appends the token directly after this
     * prefix.
     */
    private static final String AUTH_BEARER = "Bearer ";
    static final String METHOD_GET = "GET";
    static final String METHOD_POST = "POST";
    static final String METHOD_PATCH = "PATCH";
    static final String METHOD_DELETE = "DELETE";
    static final String METHOD_PUT = "PUT";
    static final String MIME_APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
    static final String MIME_APPLICATION_XML = "application/xml";
    static final String MIME_APPLICATION_JSON = "application/json";
    static final String MIME_APPLICATION_CSV = "application/csv";
    static final String MIME_TEXT_PLAIN = "text/plain";
    static final String MIME_APPLICATION_EXCEL = "application/vnd.ms-excel";
    static final String MIME_MULTIPART_FORMDATA = "multipart/form-data";
    static final String HEADER_AUTHORIZATION = "Authorization";
    static final String HEADER_CONTENT_TYPE = "Content-Type";
    static final String HEADER_SOAP_ACTION = "SOAPAction";
    static final String HEADER_TRANSACTION_ID = "X-Transaction-Ref";
    static final String HEADER_ACCEPT = "Accept";

    /**
     * Used as a set: only the keys are checked, and the stored value is always an empty string.
     */
    private Map<String, String> sensitiveHeaders = new HashMap<>();

    private String method = METHOD_GET;
    private String url;
    private Object body;

    private String charset = "UTF-8";
    private boolean logBody = false;

    /**
     * Values placed into the url's {name} placeholders by finalUrl.
     */
    private Map<String, Object> queryParams = new HashMap<>();
    private Map<String, Object> pathParams = new HashMap<>();
    /**
     * Query parameters appended by finalUrl, and body parameters that finalBody either
     * form-encodes or places into the body text.
     */
    private Map<String, Object> headers = new HashMap<>();

    private Map<String, Object> bodyParams = new HashMap<>();

    /**
     * Read by finalUrl, finalBody and mergeParams; when true, entries whose string form is blank
     * are skipped rather than sent as empty values.
     */
    private boolean ignoreNullOrEmptyParams = false;

    /**
     * Only stored and returned here; null means no timeout was set on this request.
     */
    private Integer readTimeout;

    /**
     * Boxed, so a caller can set it to null, and the getter then returns null.
     */
    private Boolean includeSessionAuthorization = true;

    public HttpRequest() {
        this(null, null);
    }

    public HttpRequest(String url) {
        this(url, null);
    }

    public HttpRequest(String url, Object body) {
        this.url = url;
        this.body = body;
    }

    public HttpRequest charset(String charset) {
        this.charset = charset;
        return this;
    }

    public String charset() {
        return charset;
    }

    public HttpRequest method(String method) {
        this.method = method;
        return this;
    }

    public String method() {
        return method;
    }

    public HttpRequest methodGet() {
        this.method = METHOD_GET;
        return this;
    }

    /**
     * The comparison ignores case, so "get" also matches; a null method gives false.
     */
    public Boolean isGet() {
        return HttpRequest.METHOD_GET.equalsIgnoreCase(method);
    }

    public HttpRequest methodPost() {
        this.method = METHOD_POST;
        return this;
    }

    public Boolean isPost() {
        return HttpRequest.METHOD_POST.equalsIgnoreCase(method);
    }

    public HttpRequest methodPut() {
        this.method = METHOD_PUT;
        return this;
    }

    public Boolean isPut() {
        return HttpRequest.METHOD_PUT.equalsIgnoreCase(method);
    }

    public HttpRequest methodPatch() {
        this.method = METHOD_PATCH;
        return this;
    }

    public Boolean isPatch() {
        return HttpRequest.METHOD_PATCH.equalsIgnoreCase(method);
    }

    public HttpRequest methodDelete() {
        this.method = METHOD_DELETE;
        return this;
    }

    public Boolean isDelete() {
        return HttpRequest.METHOD_DELETE.equalsIgnoreCase(method);
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public String url() {
        return url;
    }

    public HttpRequest body(Object body) {
        this.body = body;
        return this;
    }

    public Object body() {
        return body;
    }

    /**
     * With no body and no body params there is nothing to send, so the result is null. With only
     * body params, the result is form-encoded in HashMap iteration order, so {a=1, b="x y"} can
     * give "a=1&b=x+y". With a body, a String is used as it is and any other object is turned into
     * JSON; body params then fill {name} placeholders in that text instead of being appended.
     */
    public String finalBody() {
        if (body == null && bodyParams.isEmpty()) {
            return null;
        }

        String bodyString = null;
        if (body == null) {
            // Replaces any Content-Type set earlier, so a form body is never sent under another
            // content type.
            contentTypeFormUrlEncoded();

            List<NameValuePair> pairs = new ArrayList<>();
            for (String key : bodyParams.keySet()) {
                if (ignoreNullOrEmptyParams && StringUtils.isBlank(TypeUtils.toString(bodyParams.get(key)))) {
                    continue;
                }
                pairs.add(new BasicNameValuePair(key, TypeUtils.toString(Utils.firstNotNull(bodyParams.get(key), ""))));
            }

            bodyString = URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
        } else {
            if (body instanceof String) {
                bodyString = (String) body;
            } else {
                bodyString = JsonMapper.INSTANCE.toJsonUnchecked(body);
            }
            bodyString = mergeParams(bodyString, bodyParams);
        }

        return bodyString;
    }

    public HttpRequest header(String name, Object value) {
        return header(name, value, false);
    }

    /**
     * The sensitive flag is set again on every call, so setting a header through the two-argument
     * form clears an earlier sensitive mark, including the one that authorization() places on
     * Authorization.
     */
    public HttpRequest header(String name, Object value, boolean sensitive) {
        headers.put(name, value);
        if (sensitive) {
            sensitiveHeaders.put(name, "");
        } else {
            sensitiveHeaders.remove(name);
        }
        return this;
    }

    public boolean isHeaderSensitive(String name) {
        return sensitiveHeaders.containsKey(name);
    }

    /**
     * Each entry goes through the two-argument header, so every name in the map loses any
     * sensitive mark.
     */
    public HttpRequest headers(Map<String, ? extends Object> newHeaders) {
        if (newHeaders != null) {
            for (String header : newHeaders.keySet()) {
                header(header, newHeaders.get(header));
            }
        }
        return this;
    }

    public Object header(String name) {
        return headers.get(name);
    }

    /**
     * Returns the request's own map, unmasked; changing it changes the request.
     */
    public Map<String, Object> headers() {
        return headers;
    }

    /**
     * Masking builds a new map and replaces each sensitive value with "*****". Without masking,
     * the live map is returned, as in headers().
     */
    public Map<String, Object> headers(boolean maskSensitive) {
        if (maskSensitive) {
            Map<String, Object> headersMasked = new HashMap<>();

            for (String name : headers.keySet()) {
                if (isHeaderSensitive(name)) {
                    headersMasked.put(name, "*****");
                } else {
                    headersMasked.put(name, headers.get(name));
                }
            }

            return headersMasked;
        } else {
            return headers;
        }
    }

    public HttpRequest queryParam(String name, Object value) {
        queryParams.put(name, value);
        return this;
    }

    public Object queryParam(String name) {
        return queryParams.get(name);
    }

    public Map<String, Object> queryParams() {
        return queryParams;
    }

    public HttpRequest bodyParam(String name, Object value) {
        bodyParams.put(name, value);
        return this;
    }

    public Object bodyParam(String name) {
        return bodyParams.get(name);
    }

    public Map<String, Object> bodyParams() {
        return bodyParams;
    }

    public HttpRequest pathParam(String name, Object value) {
        pathParams.put(name, value);
        return this;
    }

    public Object pathParam(String name) {
        return pathParams.get(name);
    }

    public Map<String, Object> pathParams() {
        return pathParams;
    }

    public HttpRequest readTimeout(Integer value) {
        this.readTimeout = value;
        return this;
    }

    public Integer readTimeout() {
        return this.readTimeout;
    }

    /**
     * Writes the map directly and does not touch sensitiveHeaders, unlike header(name, value).
     */
    public HttpRequest contentType(String value) {
        headers.put(HEADER_CONTENT_TYPE, value);
        return this;
    }

    public String contentType() {
        return TypeUtils.toString(headers.get(HEADER_CONTENT_TYPE));
    }

    public HttpRequest accept(String value) {
        headers.put(HEADER_ACCEPT, value);
        return this;
    }

    public String accept() {
        return TypeUtils.toString(headers.get(HEADER_ACCEPT));
    }

    public HttpRequest contentTypeJson() {
        return contentType(MIME_APPLICATION_JSON);
    }

    public HttpRequest contentTypeXml() {
        return contentType(MIME_APPLICATION_XML);
    }

    public HttpRequest contentTypeFormUrlEncoded() {
        return contentType(MIME_APPLICATION_FORM_URLENCODED);
    }

    public HttpRequest acceptJson() {
        return accept(MIME_APPLICATION_JSON);
    }

    public HttpRequest acceptXml() {
        return accept(MIME_APPLICATION_XML);
    }

    public HttpRequest authorization(String value) {
        header(HEADER_AUTHORIZATION, value, true);
        return this;
    }

    public String authorization() {
        return TypeUtils.toString(header(HEADER_AUTHORIZATION));
    }

    /**
     * Sets SOAPAction and marks both the request and the expected response as XML.
     */
    public HttpRequest soap(String soapAction) {
        header(HEADER_SOAP_ACTION, soapAction);
        contentTypeXml();
        acceptXml();
        return this;
    }

    public HttpRequest transactionId(String transactionId) {
        header(HEADER_TRANSACTION_ID, transactionId);
        return this;
    }

    public String transactionId() {
        return TypeUtils.toString(headers.get(HEADER_TRANSACTION_ID));
    }

    /**
     * For user "u" and password "p", "u:p" encodes to "dTpw", giving "Basic dTpw". The false
     * argument asks commons-codec for one unbroken line without line breaks.
     */
    public HttpRequest authorizationBasic(String userId, String password) {
        authorization("Basic "
                + new String(Base64.encodeBase64((userId + ":" + password).getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));

        return this;
    }

    public HttpRequest authorizationBearer(String value) {
        authorization(HttpRequest.AUTH_BEARER + value);
        return this;
    }

    public String finalUrl() {
        if (url == null) {
            return null;
        }

        String finalUrl = mergeParams(url, pathParams);
        boolean paramsStarted = finalUrl.contains("?");

        if (queryParams != null && !queryParams.isEmpty()) {
            String queryString = "";

            for (String name : queryParams.keySet()) {
                if (ignoreNullOrEmptyParams && StringUtils.isBlank(TypeUtils.toString(queryParams.get(name)))) {
                    continue;
                }

                if (paramsStarted) {
                    queryString += "&";
                } else {
                    queryString += "?";
                    paramsStarted = true;
                }

                // A null value falls back to an empty string, so the pair is sent as "name="
                // unless ignoreNullOrEmptyParams skipped it.
                queryString += name + "=" + convertToUrlEncodedString(
                        StringUtils.trim(TypeUtils.toString(Utils.firstNotNull(queryParams.get(name), "")))
                );
            }

            finalUrl += queryString;
        }

        // The trim only strips whitespace at the ends of the whole url, such as spaces left in the
        // url string or in the last path value.
        return finalUrl.trim();
    }

    /**
     * A ZonedDateTime is formatted through TypeUtils. Any other value goes through String.valueOf,
     * so a null passed here becomes the text "null". Encoding uses URLEncoder form rules, so a
     * space becomes '+'.
     */
    public String convertToUrlEncodedString(Object value) {
        try {
            String stringValue = null;
            if (value instanceof ZonedDateTime) {
                stringValue = TypeUtils.toString((ZonedDateTime) value);
            } else {
                stringValue = String.valueOf(value);
            }

            return URLEncoder.encode(stringValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
           // Wraps the checked exception so callers do not have to declare it.
           throw new SystemException(e);
        }
    }

    /**
     * The text is whatever JsonMapper produces for this instance, which is used for logging-style
     * output rather than for sending.
     */
    @Override
    public String toString() {
        return JsonMapper.INSTANCE.toJsonUnchecked(this);
    }

    /**
     * String.replace swaps every occurrence, so "{id}/{id}" with id=3 gives "3/3". Placeholders
     * with no matching key stay in the text, as do placeholders whose value was skipped as blank.
     * A null value falls back to an empty string.
     */
    public String mergeParams(String value, Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            for (String name : params.keySet()) {
                if (ignoreNullOrEmptyParams && StringUtils.isBlank(TypeUtils.toString(params.get(name)))) {
                    continue;
                }
                // literal replacement of the {name} placeholder
                value = value.replace("{" + name + "}", TypeUtils.toString(Utils.firstNotNull(params.get(name), "")));
            }
        }
        return value;
    }

    public String soapAction() {
        return TypeUtils.toString(headers.get(HEADER_SOAP_ACTION));
    }

    public void validate() {
        // Checks both method and url before parsing, so a missing url is reported as blank and
        // never reaches new URL.
        Preconditions.assertNotBlank(method, "method", url, "url");

        try {
            URL urlObj = new URL(url);
            Preconditions.assertNotBlank(urlObj.getHost(), "urlHost");
        } catch (MalformedURLException e) {
            throw new SystemException("Invalid url " + url);
        }
    }

    /**
     * Only stored and returned here, for whatever code sends the request and decides whether to
     * log the body.
     */
    public boolean logBody() {
        return logBody;
    }

    public HttpRequest logBody(boolean logBody) {
        this.logBody = logBody;
        return this;
    }

    public boolean ignoreNullOrEmptyParams() {
        return ignoreNullOrEmptyParams;
    }

    public HttpRequest ignoreNullOrEmptyParams(boolean ignoreNullOrEmptyParams) {
        this.ignoreNullOrEmptyParams = ignoreNullOrEmptyParams;
        return this;
    }

    public Boolean includeSessionAuthorization() {
        return includeSessionAuthorization;
    }

    public HttpRequest includeSessionAuthorization(Boolean includeSessionAuthorization) {
        this.includeSessionAuthorization = includeSessionAuthorization;
        return this;
    }
}
