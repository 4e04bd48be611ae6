/*
 * Sets the "example" application's home and log directory through system properties, then loads
 * its WebAppConfig and logger. On the first run it stores a secure property, then prints it both
 * through getSecureProperty and as held in the file. It composes an SMS text twice from the same
 * values. It then signs a JWT with a freshly generated RSA key and runs GreetMethod three times:
 * with that token, with a malformed one and with no auth. GreetMethod fills EWebServiceMethod's
 * hooks: authorization validates the token and keeps its claims in caller, and the operation step
 * builds the greeting from them.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;

import zalmeno.jwt.JwtInfo;
import zalmeno.jwt.JwtProvider;
import zalmeno.tomcatutils.WebAppConfig;
import zalmeno.webservice.common.EWebServiceMethod;
import zalmeno.webservice.common.auth.IEWSAuth;
import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;
import zalmeno.webservice.common.request.IEWSRequest;
import zalmeno.webservice.common.result.IEWSResult;

/**
 * What an application does with zalmeno: its configuration and log in a home directory, a secure property,
 * an SMS template, and a web-service method whose authorization checks a JWT.
 * Run: java -cp "target/classes:target/dependency/*" example/Example.java <home directory>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Without an argument a new temporary directory is created, so every such run starts from
        // an empty home.
        Path home = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("zalmeno-example");
        System.setProperty(WebAppConfig.composeUserHomeKey("example"), home.toString());
        // The log directory is home/logs, the same base the last line uses to print
        // home/logs/example.log; both properties are set before getConf and getLogger are first
        // called.
        System.setProperty("example.log_dir", home.resolve("logs").toString());

        WebAppConfig conf = WebAppConfig.getConf("example");
        Logger logger = WebAppConfig.getLogger("example");
        System.out.println("configuration: " + conf.getConfigFile());

        // a secure property written in clear is encrypted in the file and read back clear
        if (conf.getProperty("partner_password") == null) {
            // Written only when absent, so a later run with the same home keeps the stored value
            // instead of writing it again.
            conf.setProperty("partner_password", "partner-secret");
            conf.save();
        }
        System.out.println("partner_password: " + conf.getSecureProperty("partner_password")
                + " (in the file: " + conf.getProperty("partner_password") + ")");

        // SMS template webconf/sms/example_otp.txt, or the default text
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("nome", "Anna");
        values.put("##otp##", "482913");
        // The two compose calls differ only in the fourth argument, false here and true in the
        // line labelled for the log.
        System.out.println("sms: " + conf.getSmsManager().compose(values, "otp.txt", "Ciao $$nome$$, il codice e' ##otp##", false, false));
        System.out.println("sms (log): " + conf.getSmsManager().compose(values, "otp.txt", "Ciao $$nome$$, il codice e' ##otp##", true, false));

        // a web-service method whose authorization checks a JWT
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit key pair each run: the private key signs the token and the public key is
        // registered for checking it.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        JwtProvider jwt = new JwtProvider();
        jwt.setPrivKey(keys.getPrivate());
        jwt.addPubKey(keys.getPublic());
        JwtInfo info = new JwtInfo();
        info.setIssuer("example");
        info.setUsername("anna");
        info.setRole("operator");
        info.setIssued(new Date());
        // Expires 60000 ms, one minute, after issue, which covers the three calls made right
        // after.
        info.setExpiration(new Date(System.currentTimeMillis() + 60000));
        String token = jwt.generateToken(info);

        // A new GreetMethod per call, since caller is instance state set during authorization.
        System.out.println("with the token: " + new GreetMethod(logger, jwt, new TokenAuth(token), new GreetRequest("Anna")).doService());
        // "x.y.z" has the dotted three-part shape of a JWT but is not a token signed with the key
        // above.
        System.out.println("with a bad token: " + new GreetMethod(logger, jwt, new TokenAuth("x.y.z"), new GreetRequest("Anna")).doService());
        System.out.println("without auth: " + new GreetMethod(logger, jwt, null, new GreetRequest("Anna")).doService());
        System.out.println("log: " + home.resolve("logs/example.log"));
    }
}

class GreetRequest implements IEWSRequest {
    final String name;

    GreetRequest(String name) {
        this.name = name;
    }
}

class TokenAuth implements IEWSAuth {
    final String token;

    TokenAuth(String token) {
        this.token = token;
    }
}

class GreetResult implements IEWSResult {
    private EWSResultEnum result;
    private String[] args;
    String greeting;

    public String getStatus() {
        return result == EWSResultEnum.OK ? "OK" : "KO";
    }

    public String getCode() {
        return result.getCode();
    }

    /**
     * Keeps the outcome and its message arguments; toString prints them when no greeting has been
     * set.
     */
    public void applyEnum(EWSResultEnum resultEnum, String... messageArgs) {
        result = resultEnum;
        args = messageArgs;
    }

    @Override
    public String toString() {
        // With a greeting this gives e.g. "OK <code> Ciao Anna, da anna (operator)"; without one,
        // the enum message followed by its arguments joined by ", ".
        return getStatus() + " " + getCode() + " " + (greeting != null ? greeting : result.getMessage() + " " + String.join(", ", args));
    }
}

class GreetMethod extends EWebServiceMethod<TokenAuth, GreetRequest, GreetResult> {
    private final JwtProvider jwt;
    /**
     * Set by doServiceAuthorization and read by doServiceOperations, so the operation relies on
     * authorization having run first on the same instance.
     */
    private JwtInfo caller;

    GreetMethod(Logger logger, JwtProvider jwt, TokenAuth auth, GreetRequest request) {
        super(logger, null, auth, request);
        this.jwt = jwt;
    }

    protected GreetResult initEWSResultType() {
        return new GreetResult();
    }

    protected void doServiceAuthorization() throws EWSException {
        // A null result from validateToken is treated as a rejected token.
        caller = jwt.validateToken(auth.token);
        if (caller == null) {
            throw new EWSException(EWSResultEnum.AUTH_ATTRIBUTES_NULL_OR_EMPTY, "token non valido");
        }
    }

    /**
     * No request checks, transaction or resources are needed, so this and the hooks below are left
     * empty.
     */
    protected void doServiceValidation() throws EWSException {
    }

    protected void doTransactionInitialization() throws EWSException {
    }

    protected void doServiceOperations(GreetResult result) throws EWSException {
        // For the valid token above: name "Anna", username "anna" and role "operator" give "Ciao
        // Anna, da anna (operator)".
        result.greeting = "Ciao " + request.name + ", da " + caller.getUsername() + " (" + caller.getRole() + ")";
    }

    protected void doTransactionCommit() throws EWSException {
    }

    protected void doTransactionRollBack() throws EWSException {
    }

    protected void doOnSuccess() throws EWSException {
    }

    protected void openResources() throws EWSException {
    }

    protected void closeResources() throws EWSException {
    }
}
