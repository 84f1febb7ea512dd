// Stand-in for org.braledex.http.swagger, written from this project's calls.
package org.braledex.http.swagger;

import org.braledex.http.ApiProducer;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** Carries the application's API producer to the filters of a request. */
public final class ApiProducerContext extends AbstractContext {

    private final ApiProducer<?> apiProducer;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param apiProducer the application's API producer
     */
    public ApiProducerContext(Context parent, ApiProducer<?> apiProducer) {
        super(parent, "apiProducer");
        this.apiProducer = apiProducer;
    }

    /**
     * Returns the application's API producer.
     *
     * @return the producer
     */
    public ApiProducer<?> getApiProducer() {
        return apiProducer;
    }
}
