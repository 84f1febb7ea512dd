// Stand-in for org.braledex.http.swagger, written from this project's calls.
package org.braledex.http.swagger;

import io.swagger.models.Info;
import io.swagger.models.Swagger;

import org.braledex.http.ApiProducer;

/** Produces a Swagger 2.0 description carrying the given info and the application's version. */
public final class SwaggerApiProducer implements ApiProducer<Swagger> {

    /** The version used when the package has no implementation version. */
    static final String DEFAULT_VERSION = "1.0.0";

    private final Info info;

    /**
     * Creates the producer.
     *
     * @param info the title and other info of the API; a missing version is filled in
     */
    public SwaggerApiProducer(Info info) {
        this.info = info;
    }

    @Override
    public Swagger newApiDescription() {
        String version = info.getVersion();
        if (version == null) {
            String implementationVersion = SwaggerApiProducer.class.getPackage().getImplementationVersion();
            version = implementationVersion != null ? implementationVersion : DEFAULT_VERSION;
        }
        Info copy = new Info()
                .title(info.getTitle())
                .description(info.getDescription())
                .termsOfService(info.getTermsOfService())
                .contact(info.getContact())
                .license(info.getLicense())
                .version(version);
        return new Swagger().info(copy);
    }
}
