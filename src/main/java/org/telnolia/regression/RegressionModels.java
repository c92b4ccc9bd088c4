/*
 * Value types shared by the regression ledger: the identity of a run as the session that started
 * it sees it, the states a run, a result and a test document link can be in, and the rows
 * RegressionRepository hands back. Instances never change after construction.
 */
package org.telnolia.regression;

import java.util.Objects;

public final class RegressionModels {

    private RegressionModels() {
    }

    /** Stored by name in AJ_TestRun.Status. */
    public enum RunStatus { RUNNING, PAUSED, PASSED, FAILED, CANCELLED, INTERRUPTED }

    /** Stored by name in AJ_TestResult.Status; the same names recordStep accepts. */
    public enum ResultStatus { RUNNING, PASSED, FAILED, BLOCKED, CANCELLED, INTERRUPTED }

    /** Role of a document linked to a run; only CREATED and OUTPUT mark documents the test made. */
    public enum DocumentRole { CREATED, OUTPUT, SOURCE, REFERENCE }

    /** Whether a linked document may reach an outside service; new links start BLOCKED. */
    public enum ExternalState { BLOCKED }

    /**
     * The run as started by one session. Equal field values mean the same run, so a context rebuilt
     * from the stored row equals the one held by the thread.
     */
    public static final class RunContext {
        public final int runId;
        public final int flowId;
        public final int clientId;
        public final int userId;
        public final int roleId;
        public final int orgId;
        public final String executionKey;
        public final String authorizationStamp;
        public final String environmentKey;

        public RunContext(int runId, int flowId, int clientId, int userId, int roleId, int orgId,
                String executionKey, String authorizationStamp, String environmentKey) {
            this.runId = runId;
            this.flowId = flowId;
            this.clientId = clientId;
            this.userId = userId;
            this.roleId = roleId;
            this.orgId = orgId;
            this.executionKey = executionKey;
            this.authorizationStamp = authorizationStamp;
            this.environmentKey = environmentKey;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RunContext o)) {
                return false;
            }
            return runId == o.runId && flowId == o.flowId && clientId == o.clientId
                    && userId == o.userId && roleId == o.roleId && orgId == o.orgId
                    && Objects.equals(executionKey, o.executionKey)
                    && Objects.equals(authorizationStamp, o.authorizationStamp)
                    && Objects.equals(environmentKey, o.environmentKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(runId, flowId, clientId, userId, roleId, orgId, executionKey,
                    authorizationStamp, environmentKey);
        }
    }

    /** One AJ_TestDocument link; resultId is 0 when the link has no result. */
    public static final class DocumentRef {
        public final int documentId;
        public final int runId;
        public final int resultId;
        public final int clientId;
        public final int orgId;
        public final int tableId;
        public final int recordId;
        public final DocumentRole role;
        public final String documentNo;
        public final String metadataJson;

        public DocumentRef(int documentId, int runId, int resultId, int clientId, int orgId,
                int tableId, int recordId, DocumentRole role, String documentNo,
                String metadataJson) {
            this.documentId = documentId;
            this.runId = runId;
            this.resultId = resultId;
            this.clientId = clientId;
            this.orgId = orgId;
            this.tableId = tableId;
            this.recordId = recordId;
            this.role = role;
            this.documentNo = documentNo;
            this.metadataJson = metadataJson;
        }
    }

    /** Latest run of a test and the last document it produced; 0 ids when it produced none. */
    public static final class LatestResult {
        public final int runId;
        public final String status;
        public final int tableId;
        public final int recordId;

        public LatestResult(int runId, String status, int tableId, int recordId) {
            this.runId = runId;
            this.status = status;
            this.tableId = tableId;
            this.recordId = recordId;
        }
    }
}
