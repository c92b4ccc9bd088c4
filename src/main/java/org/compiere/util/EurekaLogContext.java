/*
 * Holds a bounded, per-thread set of correlation identifiers for log lines. Callers fill a
 * Builder, call build() to get an immutable Data, and pass it to bind(), which installs its
 * Snapshot in a ThreadLocal and returns a Scope that puts back the previous one when closed. Code
 * that logs calls capture() and format() on the result to get a compact key=value string. Every
 * text field is trimmed and cut to MAX_TEXT characters. Tokens and SQL are kept only as SHA-256
 * hex prefixes, so raw values never reach a Snapshot.
 */
package org.compiere.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/**
 * Bounded correlation context bound to the current thread. SQL is kept only as a fingerprint and text values
 * are trimmed and truncated.
 */
public final class EurekaLogContext {
    /**
     * Upper bound on stored text length, applied by safe() to every string field, fingerprints
     * included.
     */
    private static final int MAX_TEXT = 120;
    /**
     * Holds at most one active Snapshot per thread; nesting works only through the previous value
     * each Scope remembers.
     */
    private static final ThreadLocal<Snapshot> CURRENT = new ThreadLocal<>();

    private EurekaLogContext() {}

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each call must be paired with closing the returned Scope on the same thread, ideally in
     * try-with-resources. Nested binds must close in reverse order because each Scope restores
     * exactly the snapshot it replaced.
     */
    public static Scope bind(Data data) {
        if (data == null) {
            throw new IllegalArgumentException("El contexto de logging es obligatorio");
        }
        Snapshot previous = CURRENT.get();
        CURRENT.set(data.snapshot);
        return new Scope(Thread.currentThread(), previous);
    }

    public static Snapshot capture() {
        Snapshot current = CURRENT.get();
        if (current != null) {
            return current;
        }
        // With nothing bound, a snapshot is built on the fly holding only role, client, user and
        // org from the Env context. It is not stored, so each such call builds a new object.
        return new Snapshot(0, null, 0, 0, safeId("#AD_Role_ID"), safeId("#AD_Client_ID"), 
            safeId("#AD_User_ID"), safeId("#AD_Org_ID"), 0, null, null, 
            0, 0, 0, 0, null, null, null, null, null, null);
    }

    /**
     * Any runtime failure while reading or parsing the context value, such as a non-numeric
     * string, gives 0. So does a null or empty value, and format() then leaves that field out.
     */
    private static int safeId(String key) {
        try {
            String value = Env.getContext(Env.getCtx(), key);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (RuntimeException unavailable) {
            return 0;
        }
    }

    private static String safe(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // For example, a 130-character value left after trimming keeps only its first 120
        // characters.
        return trimmed.length() <= MAX_TEXT ? trimmed : trimmed.substring(0, MAX_TEXT);
    }

    /**
     * Returns the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters. If the
     * digest cannot be computed, it falls back to the hex form of Arrays.hashCode, which is at
     * most 8 characters.
     */
    private static String fingerprint(Object token) {
        if (token == null) {
            return null;
        }
        byte[] input = String.valueOf(token).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder value = new StringBuilder(24);
            for (int index = 0; index < 12; index++) {
                value.append(String.format("%02x", digest[index]));
            }
            return value.toString();
        } catch (Exception unavailable) {
            return Integer.toHexString(Arrays.hashCode(input));
        } finally {
            // The encoded copy of the token is zeroed whether hashing succeeds or fails, so the
            // raw bytes are not left in this array.
            Arrays.fill(input, (byte) 0);
        }
    }

    /** Keeps a hex fingerprint as given (lower-cased) and hashes anything else, so SQL text is never retained. */
    private static String sqlFingerprint(String value) {
        if (value == null) {
            return null;
        }
        String candidate = value.trim();
        // A value of 16 to 120 hex digits counts as an existing fingerprint: "ABCDEF0123456789"
        // becomes "abcdef0123456789". Anything else, such as "SELECT 1", is hashed to 24 hex
        // characters. A fingerprint made here therefore passes through unchanged if it is passed
        // back in.
        return candidate.matches("[0-9a-fA-F]{16,120}")
                ? candidate.toLowerCase(Locale.ROOT) : fingerprint(candidate);
    }

    /**
     * Fields start at 0 or null, and format() omits those, so setters that are never called add
     * nothing to the output. Calling a setter twice keeps the last values.
     */
    public static final class Builder {
        private long executionId;
        private String tokenFingerprint;
        private int processId;
        private int processInstanceId;
        private int roleId;
        private int clientId;
        private int userId;
        private int orgId;
        private int backendPid;
        private String sessionId;
        private int windowId;
        private int tabId;
        private int tableId;
        private int recordId;
        private String sqlFingerprint;
        private String originClass;
        private String operation;
        private String uiMode;
        private String refreshReason;
        private String node;
        private String version;

        public Builder execution(long id, Object token) {
            this.executionId = id;
            this.tokenFingerprint = EurekaLogContext.fingerprint(token);
            return this;
        }

        public Builder process(int process, int instance) {
            this.processId = process;
            this.processInstanceId = instance;
            return this;
        }

        public Builder actor(int role, int client, int user, int org) {
            this.roleId = role;
            this.clientId = client;
            this.userId = user;
            this.orgId = org;
            return this;
        }

        public Builder ui(String session, int window, int tab, int table, int record) {
            this.sessionId = EurekaLogContext.safe(session);
            this.windowId = window;
            this.tabId = tab;
            this.tableId = table;
            this.recordId = record;
            return this;
        }

        /**
         * The number is stored as text, so a session of 0 becomes "0" and is still printed, unlike
         * the zero int fields.
         */
        public Builder ui(int session, int window, int tab, int table, int record) {
            return ui(Integer.toString(session), window, tab, table, record);
        }

        public Builder origin(String sourceClass, String operationName) {
            this.originClass = EurekaLogContext.safe(sourceClass);
            this.operation = EurekaLogContext.safe(operationName);
            return this;
        }

        public Builder uiState(String mode, String reason) {
            this.uiMode = EurekaLogContext.safe(mode);
            this.refreshReason = EurekaLogContext.safe(reason);
            return this;
        }

        public Builder runtime(String nodeName, String runtimeVersion) {
            this.node = EurekaLogContext.safe(nodeName);
            this.version = EurekaLogContext.safe(runtimeVersion);
            return this;
        }

        /**
         * The SQL argument may be raw text or an existing fingerprint; sqlFingerprint() decides
         * which.
         */
        public Builder backend(int pid, String fingerprintValue) {
            this.backendPid = pid;
            this.sqlFingerprint = EurekaLogContext.sqlFingerprint(fingerprintValue);
            return this;
        }

        /**
         * Copies the current field values, so the Builder can be changed afterwards without
         * affecting the returned Data.
         */
        public Data build() {
            return new Data(new Snapshot(executionId, tokenFingerprint, processId, processInstanceId,
                roleId, clientId, userId, orgId, backendPid, sqlFingerprint, sessionId, windowId, tabId,
                tableId, recordId, originClass, operation, uiMode, refreshReason, node, version));
        }
    }

    /**
     * Opaque wrapper that bind() accepts; its Snapshot is reachable only through bind and capture.
     */
    public static final class Data {
        private final Snapshot snapshot;

        private Data(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * Returns a new Data with the backend pid and SQL fingerprint replaced and leaves this one
         * unchanged.
         */
        public Data withBackend(int pid, String sqlFingerprint) {
            return new Data(snapshot.withBackend(pid, sqlFingerprint));
        }
    }

    /**
     * Immutable once built; all fields are final. Strings pass through safe() again in the
     * constructor, so the length bound holds on every path that creates a Snapshot.
     */
    public static final class Snapshot {
        public final long executionId;
        public final String executionTokenFingerprint;
        public final int processId;
        public final int processInstanceId;
        public final int roleId;
        public final int clientId;
        public final int userId;
        public final int orgId;
        public final int backendPid;
        public final String sqlFingerprint;
        public final String sessionId;
        public final int windowId;
        public final int tabId;
        public final int tableId;
        public final int recordId;
        public final String originClass;
        public final String operation;
        public final String uiMode;
        public final String refreshReason;
        public final String node;
        public final String version;

        private Snapshot(long executionId, String tokenFingerprint, int processId, int processInstanceId,
                int roleId, int clientId, int userId, int orgId, int backendPid, String sqlFingerprint,
                String sessionId, int windowId, int tabId, int tableId, int recordId, String originClass,
                String operation, String uiMode, String refreshReason, String node, String version) {
            this.executionId = executionId;
            this.executionTokenFingerprint = EurekaLogContext.safe(tokenFingerprint);
            this.processId = processId;
            this.processInstanceId = processInstanceId;
            this.roleId = roleId;
            this.clientId = clientId;
            this.userId = userId;
            this.orgId = orgId;
            this.backendPid = backendPid;
            this.sqlFingerprint = EurekaLogContext.safe(sqlFingerprint);
            this.sessionId = EurekaLogContext.safe(sessionId);
            this.windowId = windowId;
            this.tabId = tabId;
            this.tableId = tableId;
            this.recordId = recordId;
            this.originClass = EurekaLogContext.safe(originClass);
            this.operation = EurekaLogContext.safe(operation);
            this.uiMode = EurekaLogContext.safe(uiMode);
            this.refreshReason = EurekaLogContext.safe(refreshReason);
            this.node = EurekaLogContext.safe(node);
            this.version = EurekaLogContext.safe(version);
        }

        /**
         * Copies every field except pid and SQL. The SQL value is sent through sqlFingerprint()
         * again, so raw text passed here is hashed as well.
         */
        public Snapshot withBackend(int pid, String fingerprintValue) {
            return new Snapshot(executionId, executionTokenFingerprint, processId, processInstanceId,
                roleId, clientId, userId, orgId, pid,
                EurekaLogContext.sqlFingerprint(fingerprintValue), sessionId, windowId, tabId,
                tableId, recordId, originClass, operation, uiMode, refreshReason, node, version);
        }

        /**
         * Lets a captured snapshot be changed with withBackend or bound again on another thread
         * through a new Data.
         */
        public Data asData() {
            return new Data(this);
        }

        /**
         * The key order is fixed and differs from the constructor order: client, org, user and
         * role come in that order. For example, exec 5, user 100 and everything else unset gives
         * "exec=5,user=100".
         */
        public String format() {
            StringBuilder value = new StringBuilder(192);
            append(value, "exec", executionId);
            append(value, "token", executionTokenFingerprint);
            append(value, "process", processId);
            append(value, "pinstance", processInstanceId);
            append(value, "client", clientId);
            append(value, "org", orgId);
            append(value, "user", userId);
            append(value, "role", roleId);
            append(value, "pid", backendPid);
            append(value, "sql", sqlFingerprint);
            append(value, "session", sessionId);
            append(value, "window", windowId);
            append(value, "tab", tabId);
            append(value, "table", tableId);
            append(value, "record", recordId);
            append(value, "origin", originClass);
            append(value, "operation", operation);
            append(value, "uiMode", uiMode);
            append(value, "refresh", refreshReason);
            append(value, "node", node);
            append(value, "version", version);
            return value.toString();
        }

        private static void append(StringBuilder target, String key, Object value) {
            // Skips null and any number equal to zero, so unset ids never appear. A string "0" is
            // not a Number and is still printed.
            if (value == null || value instanceof Number && ((Number) value).longValue() == 0) {
                return;
            }
            // A comma goes in only between entries, so there is no leading or trailing separator.
            if (target.length() > 0) {
                target.append(',');
            }
            target.append(key).append('=').append(value);
        }
    }

    /**
     * Created only by bind; remembers the thread that bound it and the snapshot it displaced.
     */
    public static final class Scope implements AutoCloseable {
        private final Thread owner;
        private final Snapshot previous;
        private boolean closed;

        private Scope(Thread owner, Snapshot previous) {
            this.owner = owner;
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing a second time does nothing, so a manual close followed by try-with-resources
            // does not restore twice.
            if (closed) {
                return;
            }
            // The ThreadLocal can only be changed from its own thread, so a close from another
            // thread is rejected. The Scope stays open and can still be closed by its owner.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("El contexto de logging debe cerrarse en su hilo propietario");
            }
            closed = true;
            // With nothing bound before, the entry is removed instead of being set to null, which
            // frees the thread's slot.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
