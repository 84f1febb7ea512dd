// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

import io.swagger.models.Swagger;

/** An HTTP application that also describes its API. */
public interface DescribedHttpApplication extends HttpApplication {

    /**
     * Returns the producer of the API description.
     *
     * @return the producer
     */
    ApiProducer<Swagger> getApiProducer();
}
