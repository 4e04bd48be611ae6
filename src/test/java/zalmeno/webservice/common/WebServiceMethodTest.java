/*
 * Exercises two base classes of the web-service layer through small subclasses. Steps records
 * every hook that EWebServiceMethod.doService calls and can throw at a named one, so the tests pin
 * down the step order, when rollback runs and that close always runs. Echo drives
 * BaseMethod.executeMethod with headers taken from a map or from a proxied HttpServletRequest, and
 * the tests read back the log file it writes, in text and in JSON. The same proxy feeds
 * EWSEndpointAddresses.
 */
package zalmeno.webservice.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.TestSupport;
import zalmeno.tomcatutils.WebAppConfig;
import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;

class WebServiceMethodTest {

    /**
     * Every hook calls step, so steps ends up holding the exact order in which doService called
     * them; failAt names the hook that throws.
     */
    static class Steps extends EWebServiceMethod<TestResult.Auth, TestResult.Request, TestResult> {
        final List<String> steps = new ArrayList<String>();
        String failAt;

        Steps(TestResult.Auth auth, TestResult.Request request, String failAt) {
            super(null, null, auth, request);
            this.failAt = failAt;
        }

        /**
         * The name is added before the throw, so a failing hook still shows up in the list.
         */
        private void step(String name) throws EWSException {
            steps.add(name);
            if (name.equals(failAt)) {
                // The tests expect this to come back as code 0001 with args holding the single
                // message "fallito <name>".
                throw new EWSException(EWSResultEnum.ERRORE_GENERICO, "fallito " + name);
            }
        }

        @Override protected TestResult initEWSResultType() { return new TestResult(); }
        @Override protected void openResources() throws EWSException { step("open"); }
        @Override protected void doServiceAuthorization() throws EWSException { step("authorization"); }
        @Override protected void doServiceValidation() throws EWSException { step("validation"); }
        @Override protected void doTransactionInitialization() throws EWSException { step("begin"); }
        @Override protected void doServiceOperations(TestResult result) throws EWSException { step("operations"); }
        @Override protected void doTransactionCommit() throws EWSException { step("commit"); }
        @Override protected void doTransactionRollBack() throws EWSException { step("rollback"); }
        @Override protected void doOnSuccess() throws EWSException { step("success"); }
        @Override protected void closeResources() throws EWSException { step("close"); }
    }

    @Test
    void doServiceRunsTheStepsInOrderAndRollsBackOnlyAnInitializedTransaction() {
        Steps ok = new Steps(new TestResult.Auth(), new TestResult.Request(), null);
        // doServiceOperations never touches the result, so this OK is set by doService itself.
        assertEquals(EWSResultEnum.OK, ok.doService().result);
        assertEquals(List.of("open", "authorization", "validation", "begin", "operations", "commit", "success", "close"), ok.steps);

        Steps failedOperation = new Steps(new TestResult.Auth(), new TestResult.Request(), "operations");
        TestResult result = failedOperation.doService();
        assertEquals("0001", result.getCode());
        assertArrayEquals(new String[] { "fallito operations" }, result.args);
        // After a failure in operations the run skips commit and success, rolls back, and still
        // closes.
        assertEquals(List.of("open", "authorization", "validation", "begin", "operations", "rollback", "close"), failedOperation.steps);

        Steps failedValidation = new Steps(new TestResult.Auth(), new TestResult.Request(), "validation");
        assertEquals("KO", failedValidation.doService().getStatus());
        // Validation fails before begin, so no transaction exists and rollback is not called;
        // close still runs.
        assertEquals(List.of("open", "authorization", "validation", "close"), failedValidation.steps);
    }

    @Test
    void missingRequestOrAuthGivesItsResult() {
        assertEquals(EWSResultEnum.REQUEST_ATTRIBUTES_NULL_OR_EMPTY, new Steps(new TestResult.Auth(), null, null).doService().result);
        Steps noAuth = new Steps(null, new TestResult.Request(), null);
        assertEquals(EWSResultEnum.AUTH_ATTRIBUTES_NULL_OR_EMPTY, noAuth.doService().result);
        // With no auth, no hook runs before the check fails, yet closeResources is still called.
        assertEquals(List.of("close"), noAuth.steps);
    }

    /**
     * prepareMethod captures two headers so the tests can see what BaseMethod exposes; runInternal
     * returns OK or throws the preset failure.
     */
    static class Echo extends BaseMethod<TestResult.Request, TestResult> {
        String seenHeader;
        String seenCorrelation;
        RuntimeException failure;

        Echo(HashMap<String, String> headers, Logger log) {
            super(headers, log);
        }

        Echo(HttpServletRequest request, Logger log) {
            super(request, log);
        }

        @Override protected void prepareMethod(TestResult.Request request) {
            // Looked up in this spelling although the map key is x-client-app.
            seenHeader = getHeader("X-CLIENT-APP");
            // The map carries no correlation header, yet the test expects a non-null value here,
            // so BaseMethod supplies one when the caller sends none.
            seenCorrelation = getHeader(CORRELATION_ID_HEADER);
        }

        @Override protected TestResult runInternal(TestResult.Request request) {
            if (failure != null) {
                throw failure;
            }
            TestResult result = new TestResult();
            result.applyEnum(EWSResultEnum.OK);
            return result;
        }

        @Override protected void finalizeMethod(zalmeno.webservice.common.result.IEWSResult response) { }

        @Override protected TestResult initializeMethod() { return new TestResult(); }
    }

    /**
     * The proxy answers only these six methods and throws UnsupportedOperationException for any
     * other, so each test using it also shows that the code under test calls nothing else on the
     * request. getHeader is an exact key lookup.
     */
    static HttpServletRequest servletRequest(Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getHeaderNames": return Collections.enumeration(headers.keySet());
                    case "getHeader": return headers.get(args[0]);
                    // Padded with spaces; the endpoint test expects the address back trimmed.
                    case "getRemoteAddr": return " 192.0.2.10 ";
                    case "getRemotePort": return 51000;
                    case "getLocalAddr": return "192.0.2.1";
                    case "getLocalPort": return 8443;
                    default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void executeMethodReadsHeadersAndLogsTheOutcomeWithTimings() throws Exception {
        TestSupport.conf("wsbase");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-client-app", "portale");
        Echo fromMap = new Echo(headers, WebAppConfig.getLogger("wsbase"));
        assertEquals("OK", fromMap.executeMethod(new TestResult.Request()).getStatus());
        assertEquals("portale", fromMap.seenHeader);
        assertNotNull(fromMap.seenCorrelation);

        String log = Files.readString(TestSupport.home("wsbase").resolve("logs/wsbase.log"));
        // In TEXT format the outcome line carries the status, the OK code 0000, two millisecond
        // timings labelled C and E, and the total time, with two spaces after servizio.
        assertTrue(log.matches("(?s).*Esecuzione servizio  \\[OK\\] - Esito 0000 \\[C=\\d+ms E=\\d+ms\\] in \\d+ millisecondi.*"), log);

        // With log_output_format JSON each line is one JSON object, so the last line can be parsed
        // alone; correlationId and the timing string sit in its contextMap.
        TestSupport.conf("wsjson", "log_output_format", "JSON");
        new Echo(servletRequest(Map.of("CorrelationId", "corr-json-1")), WebAppConfig.getLogger("wsjson")).executeMethod(new TestResult.Request());
        List<String> lines = Files.readAllLines(TestSupport.home("wsjson").resolve("logs/wsjson.log"));
        JsonNode outcome = new ObjectMapper().readTree(lines.get(lines.size() - 1));
        assertEquals("corr-json-1", outcome.get("contextMap").get("correlationId").asText(), outcome.toString());
        assertTrue(outcome.get("contextMap").get("statistics").asText().matches("\\[C=\\d+ms E=\\d+ms\\]"), outcome.toString());

        // A null logger must not stop the call from completing.
        Echo fromServlet = new Echo(servletRequest(Map.of("X-Client-App", "app", "CorrelationId", "corr-1")), null);
        fromServlet.failure = new IllegalStateException("errore interno");
        // An unchecked exception from runInternal comes back as an ERRORE_GENERICO result instead
        // of propagating.
        assertEquals(EWSResultEnum.ERRORE_GENERICO, fromServlet.executeMethod(new TestResult.Request()).result);
        // The proxy matches header names exactly, so finding X-Client-App under X-CLIENT-APP shows
        // that BaseMethod itself ignores case.
        assertEquals("app", fromServlet.seenHeader);
        assertEquals("corr-1", fromServlet.seenCorrelation);
    }

    @Test
    void endpointAddressesComeFromTheServletRequest() {
        // No headers are needed, because the addresses come only from the four address and port
        // calls.
        EWSEndpointAddresses addresses = EWSEndpointAddresses.buildEWSEndpointAddresses(servletRequest(Map.of()));
        assertEquals("192.0.2.10", addresses.getWsRemoteClientIpAddress());
        assertEquals(51000, addresses.getWsRemoteClientPort());
        assertEquals("192.0.2.1", addresses.getWsLocalServerIpAddress());
        assertEquals(8443, addresses.getWsLocalServerPort());
    }
}
