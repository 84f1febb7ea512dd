package org.braledex.opendj.rest2ldap.authz;

import io.reactivex.rxjava3.core.Single;

import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;

/** Checks a user name and password against the directory. */
@FunctionalInterface
public interface AuthenticationStrategy {
    /**
     * Emits a security context, child of the given one, naming the authenticated user's DN, or
     * fails with an invalid credentials error.
     */
    Single<SecurityContext> authenticate(String username, String password, Context parentContext);
}
