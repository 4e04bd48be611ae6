/*
 * A minimal IEWSResult for tests: applyEnum stores the enum and message arguments in public
 * fields, getStatus reduces them to "OK" or "KO", and getCode asks the stored enum for its code.
 */
package zalmeno.webservice.common;

import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.request.IEWSRequest;
import zalmeno.webservice.common.result.IEWSResult;
import zalmeno.webservice.common.auth.IEWSAuth;

/** A caller's request, auth and result types. */
public class TestResult implements IEWSResult {

    public static class Request implements IEWSRequest {
    }

    public static class Auth implements IEWSAuth {
    }

    public EWSResultEnum result;
    public String[] args;

    @Override
    public String getStatus() {
        return result == EWSResultEnum.OK ? "OK" : "KO";
    }

    @Override
    public String getCode() {
        // Throws NullPointerException until applyEnum has set result.
        return result.getCode();
    }

    @Override
    public void applyEnum(EWSResultEnum resultEnum, String... messageArgs) {
        this.result = resultEnum;
        this.args = messageArgs;
    }
}
