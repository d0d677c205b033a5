/*
 * Tests HttpRequest by its rendered results: the final URL and body, masked header copies,
 * authorization and SOAP headers, case-blind method checks, validation messages and JSON toString.
 * Each test builds fresh requests through chained calls, and the only shared state is the fixed
 * zoned time AT.
 */
package com.raldefen.common.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.SystemException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpRequestTest {
    /**
     * A fixed offset makes the expected ISO text and its URL-encoded form the same on every
     * machine, whatever its default zone.
     */
    private static final ZonedDateTime AT = ZonedDateTime.of(2026, 12, 15, 10, 30, 0, 0, ZoneOffset.ofHours(1));

    static class Item {
        /**
         * The field holds a placeholder, so the object-body test can show bodyParam substituting
         * into the serialized JSON.
         */
        private String name = "{name}";
    }

    @Test
    void finalUrl() {
        // The URL's leading space is dropped, both {id} placeholders become 7, and the query value
        // is trimmed before its inner space turns into a plus sign.
        assertEquals("http://h/u/7/v/7?q=x+y", new HttpRequest(" http://h/u/{id}/v/{id}")
                .pathParam("id", 7).queryParam("q", "  x y ").finalUrl());
        // The date query value is rendered as ISO offset text and then percent-encoded, with
        // colons becoming %3A and the plus sign %2B.
        assertEquals("http://h?at=2026-12-15T10%3A30%3A00%2B01%3A00", new HttpRequest("http://h").queryParam("at", AT).finalUrl());
        // A parameter is joined with & when the URL already has a query, and a null value gives an
        // empty value.
        assertEquals("http://h?a=1&n=", new HttpRequest("http://h?a=1").queryParam("n", null).finalUrl());
        // With ignoring enabled, a blank path value leaves its placeholder in place and a null
        // query parameter is left out.
        assertEquals("http://h/{id}", new HttpRequest("http://h/{id}").ignoreNullOrEmptyParams(true)
                .pathParam("id", " ").queryParam("q", null).finalUrl());
        assertNull(new HttpRequest().finalUrl());
    }

    @Test
    void finalBody() {
        // bodyParam on a request without a body builds a form body, which replaces the JSON
        // content type set before it.
        HttpRequest form = new HttpRequest("http://h").contentTypeJson().bodyParam("a", 1).bodyParam("b", "x y").bodyParam("c", null);
        assertEquals("a=1&b=x+y&c=", form.finalBody());
        assertEquals("application/x-www-form-urlencoded", form.contentType());
        assertEquals("a=1&b=x+y", form.ignoreNullOrEmptyParams(true).finalBody());
        // A string body is a template whose placeholders are filled from the body params.
        assertEquals("{\"id\":7}", new HttpRequest("http://h", "{\"id\":{id}}").bodyParam("id", 7).finalBody());
        // An object body is first serialized through its fields, and then its {name} placeholder
        // is replaced.
        assertEquals("{\"name\":\"Ann\"}", new HttpRequest("http://h", new Item()).bodyParam("name", "Ann").finalBody());
        assertNull(new HttpRequest("http://h").finalBody());
    }

    @Test
    void sensitiveHeadersAreMaskedInACopy() {
        // The third argument flags the header as sensitive, so only masked views hide its value.
        HttpRequest request = new HttpRequest().header("Token", "abc", true).headers(Map.of("X-A", "1"));
        Map<String, Object> masked = request.headers(true);
        assertEquals(Map.of("Token", "*****", "X-A", "1"), masked);
        // Changing the masked map must not reach the request, which shows that headers(true)
        // returns a copy.
        masked.put("X-B", "2");
        assertEquals(Map.of("Token", "abc", "X-A", "1"), request.headers(false));

        // Setting Token again without the flag clears its mask, and the later map overwrites X-A
        // and drops its flag as well.
        request.header("Token", "abc").header("X-A", "1", true).headers(Map.of("X-A", "2"));
        assertEquals(Map.of("Token", "abc", "X-A", "2"), request.headers(true));
    }

    @Test
    void authorizationAndProtocolHeaders() {
        assertEquals("Basic dXNlcjpwYXNz", new HttpRequest().authorizationBasic("user", "pass").authorization());
        assertEquals("Bearer t0k", new HttpRequest().authorizationBearer("t0k").authorization());
        // Authorization headers are always sensitive, so masked views hide both schemes.
        assertEquals(Map.of("Authorization", "*****"), new HttpRequest().authorizationBasic("user", "pass").headers(true));
        assertEquals(Map.of("Authorization", "*****"), new HttpRequest().authorizationBearer("t0k").headers(true));
        // soap sets the action together with XML content-type and accept headers, and
        // transactionId stores its value under X-Transaction-Ref.
        HttpRequest soap = new HttpRequest().soap("urn:act").transactionId("tx-1");
        assertEquals(Map.of("SOAPAction", "urn:act", "Content-Type", "application/xml", "Accept", "application/xml",
                "X-Transaction-Ref", "tx-1"), soap.headers());
        assertEquals("tx-1", soap.transactionId());
    }

    @Test
    void methodIgnoresCase() {
        // Method names are compared without regard to case, so a lowercase get counts as GET.
        HttpRequest request = new HttpRequest().method("get");
        assertTrue(request.isGet());
        assertFalse(request.isPost());
    }

    @Test
    void validateNamesWhatIsWrong() {
        // A well-formed https URL with the default method passes without throwing.
        new HttpRequest("https://example.com/x").validate();
        assertEquals("method must not be blank", failure(new HttpRequest("http://h").method(" ")));
        assertEquals("url must not be blank", failure(new HttpRequest()));
        // A URL with no scheme is rejected as invalid, while one with a scheme but no host fails
        // on its host instead.
        assertEquals("Invalid url x/y", failure(new HttpRequest("x/y")));
        assertEquals("urlHost must not be blank", failure(new HttpRequest("http:/x")));
    }

    private static String failure(HttpRequest request) {
        // Returns the exception message, so each case can compare the exact text.
        return assertThrows(SystemException.class, request::validate).getMessage();
    }

    @Test
    void toStringIsJsonOfTheRequest() {
        String json = new HttpRequest("http://h").methodPost().header("X-A", "1").queryParam("at", AT).toString();
        // The serialized fields keep their order, and method comes out upper case after
        // methodPost.
        assertTrue(json.contains("\"method\":\"POST\",\"url\":\"http://h\""), json);
        assertTrue(json.contains("\"queryParams\":{\"at\":\"2026-12-15T10:30:00+01:00\"}"), json);
        assertTrue(json.contains("\"headers\":{\"X-A\":\"1\"}"), json);
        // Because only fields are visible to the mapper, boolean getters such as isPost add no
        // post property.
        assertFalse(json.contains("\"post\""), json);
    }
}
