/*
 * Stand-in for the secret store library (secretstoreutils), which no registry serves:
 * a SecretStore whose key is read from the application's store.
 */
package secretstoreutils;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationSecretStore extends SecretStore {

    public ApplicationSecretStore(InputStream is) throws IOException {
        super(is.readAllBytes());
    }
}
