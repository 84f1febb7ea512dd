/*
 * Checks how QueryResponseBuilder reports the total count once three results have been counted,
 * for different settings of count-only, page size and requested count policy. It also checks that
 * once toQueryResponse has been called, further changes through setCookie, setTotalCount or
 * incrementTotalCount throw IllegalStateException.
 */
package org.braledex.opendj.rest2ldap;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The count policy rules of {@link QueryResponseBuilder} and its single use. */
class QueryResponseBuilderTest {

    /**
     * Each row gives count-only, page size and requested policy, then the expected reported policy
     * and count.
     */
    @ParameterizedTest(name = "countOnly={0}, pageSize={1}, policy={2} -> {3} {4}")
    @CsvSource({
        "true,  0,  NONE,  ESTIMATE, 3",  // count-only always estimates, counting from 0
        "false, 0,  EXACT, NONE,    -1",  // no paging: no count
        "false, 10, EXACT, ESTIMATE, 3",  // paging: any counting policy is reported as an estimate
    })
    void countPolicy(boolean countOnly, int pageSize, CountPolicy policy, CountPolicy expectedPolicy,
            int expectedCount) {
        QueryResponseBuilder builder = new QueryResponseBuilder(Requests.newQueryRequest("users")
                .setCountOnly(countOnly).setPageSize(pageSize).setTotalPagedResultsPolicy(policy));
        // Three increments give a count of 3, which appears wherever a count is reported; -1 means
        // no count is reported.
        builder.incrementTotalCount().incrementTotalCount().incrementTotalCount();
        QueryResponse response = builder.toQueryResponse();
        assertEquals(expectedPolicy, response.getTotalPagedResultsPolicy());
        assertEquals(expectedCount, response.getTotalPagedResults());
    }

    @Test
    void changesAfterBuildingAreRefused() {
        QueryResponseBuilder builder = new QueryResponseBuilder(Requests.newQueryRequest("users"));
        builder.toQueryResponse();
        // assertAll runs all three checks even if one fails, so every refused setter is reported.
        assertAll(() -> assertThrows(IllegalStateException.class, () -> builder.setCookie("next")),
                  () -> assertThrows(IllegalStateException.class, () -> builder.setTotalCount(2)),
                  () -> assertThrows(IllegalStateException.class, builder::incrementTotalCount));
    }
}
