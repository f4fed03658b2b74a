/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.Collection;

/** google-oauth-client's code flow, plus the page URL of the implicit flow. */
public class AuthorizationFlow extends AuthorizationCodeFlow {

    protected AuthorizationFlow(Builder builder) {
        super(builder);
    }

    /** The page URL of the implicit flow (response type "token"). */
    public BrowserClientRequestUrl newImplicitAuthorizationUrl() {
        return new BrowserClientRequestUrl(getAuthorizationServerEncodedUrl(), getClientId())
                .setScopes(getScopes());
    }

    public static class Builder extends AuthorizationCodeFlow.Builder {

        public Builder(Credential.AccessMethod method, HttpTransport transport,
                JsonFactory jsonFactory, GenericUrl tokenServerUrl,
                HttpExecuteInterceptor clientAuthentication, String clientId,
                String authorizationServerEncodedUrl) {
            super(method, transport, jsonFactory, tokenServerUrl, clientAuthentication, clientId,
                    authorizationServerEncodedUrl);
        }

        @Override
        public Builder setScopes(Collection<String> scopes) {
            return (Builder) super.setScopes(scopes);
        }

        @Override
        @SuppressWarnings("deprecation")
        public Builder setCredentialStore(CredentialStore credentialStore) {
            return (Builder) super.setCredentialStore(credentialStore);
        }

        @Override
        public AuthorizationFlow build() {
            return new AuthorizationFlow(this);
        }
    }
}
