/*
 * Holds the email and password that LoginErrorHandler.performRequest sends for an EVERYCALLER
 * account, and forwards disconnect, connect and signUp to the listener's onConnected, onAuthorized
 * and onDisconnected, which LoginErrorHandler answers with LOGIN, nothing and REGISTER.
 */
package unnamed;

import com.seltavio.cca.core.social.SocialNetwork;

public class EverycallerSocialNetwork extends SocialNetwork {
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String password;

    public String getEmail() {

        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private String email;

    @Override
    public void disconnect() {
        listener.onConnected(this);
    }

    @Override
    public void connect() {
        listener.onAuthorized(this);
    }

    public void signUp() {
        listener.onDisconnected(this);
    }
}
