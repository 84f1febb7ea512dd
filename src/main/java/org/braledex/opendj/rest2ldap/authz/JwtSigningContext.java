package org.braledex.opendj.rest2ldap.authz;

import org.braledex.opendj.rest2ldap.authz.JwtFactories.SignedJwtFactory;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** Hands the JWT factory to the {@code authenticate} action, which signs the user's token with it. */
public final class JwtSigningContext extends AbstractContext {
    private final SignedJwtFactory signedJwtFactory;

    JwtSigningContext(Context parent, SignedJwtFactory signedJwtFactory) {
        super(parent, "jwtSigning");
        this.signedJwtFactory = signedJwtFactory;
    }

    public SignedJwtFactory signedJwtFactory() {
        return signedJwtFactory;
    }
}
