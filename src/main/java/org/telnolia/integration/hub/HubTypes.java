/*
 * Plain data holders for an integration hub, grouped as nested types so callers import one class.
 * They describe import progress, connection settings with their defaults, permissions and
 * operations, received webhook events, credential presence and secret values, connection test
 * results, and published endpoints. Most types are built once through constructors with final
 * fields, while Connection, Secrets and Operation keep public mutable fields that callers fill in
 * after construction.
 */
package org.telnolia.integration.hub;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class HubTypes {
	/**
	 * The private constructor keeps this class a namespace only, so it is never instantiated.
	 */
	private HubTypes() {
	}

	public static enum ImportPhase { STARTING, READING, IMPORTING, FINISHED }

	public static final class ImportProgress {
		/**
		 * Counts are fixed at construction, so each phase change or count update needs a new
		 * ImportProgress instance.
		 */
		public final ImportPhase phase; public final int created; public final int skipped; public final int failed;
		public ImportProgress(ImportPhase p, int c, int s, int f) { phase = p; created = c; skipped = s; failed = f; }
	}

	public static final class Connection {
		public int id, clientId, orgId, credentialId, revision;
		/**
		 * Every string field starts non-null, so a new Connection can be read or serialized before
		 * any field is set.
		 */
		public String name = "", provider = "REST", category = "PRIVATE", environment = "TEST", baseUrl = "", authType = "NONE", username = "", apiKeyName = "", country = "CL", callbackUrl = "", status = "UNTESTED", lastMessage = "", settings = "{}";
		public boolean active = true, running;
		/** IsDraft: a copied connection not yet completed by an administrator. */
		public boolean draft;
		/** Vendor webhooks: last SENT delivery, and whether the session could read that history. */
		public Timestamp lastSuccessfulDelivery;
		public boolean deliveryHistoryReadable;
		public int timeout = 30000;
		public Timestamp lastTest;
		public long durationMs;
		/**
		 * LinkedHashMap keeps the order in which permissions were added; the reference is final
		 * but its entries can still change.
		 */
		public final Map<String,Boolean> permissions = new LinkedHashMap<>();
		public final List<Operation> operations = new ArrayList<>();
	}

	public static final class WebhookEvent {
		public final Timestamp received; public final String status, orderGid, documentNo; public final int orderId;

		public WebhookEvent(Timestamp received, String status, String orderGid, int orderId, String documentNo) {
			this.received = received; this.status = status; this.orderGid = orderGid; this.orderId = orderId; this.documentNo = documentNo;
		}
	}

	/**
	 * Records only whether each credential kind is present, never the secret value itself.
	 */
	public static final class CredentialState { public final boolean configured, password, apiKey, token; public CredentialState(boolean configured, boolean password, boolean apiKey, boolean token) { this.configured = configured; this.password = password; this.apiKey = apiKey; this.token = token; } }
	/**
	 * Empty strings rather than null mark an absent secret.
	 */
	public static final class Secrets { public String password = "", apiKey = "", accessToken = ""; }

	public static final class Operation {
		public String name, method, path; public boolean test;
		public Operation(String name, String method, String path, boolean test) { this.name = name; this.method = method; this.path = path; this.test = test; }
	}

	public static final class TestResult {
		public final String status, message; public final Timestamp at; public final long durationMs; public final Supplier<String> report;
		/**
		 * Delegates with a null report, so callers must check report before calling get on it.
		 */
		public TestResult(String s, String m, long started) { this(s, m, started, null); }
		/**
		 * The timestamp and duration are taken when the result is built, so it should be created
		 * right after the test ends; a started value later than now gives 0 instead of a negative
		 * duration, e.g. started = now + 5 ms gives 0.
		 */
		public TestResult(String s, String m, long started, Supplier<String> r) { report = r; status = s; message = m; at = new Timestamp(System.currentTimeMillis()); durationMs = Math.max(0, System.currentTimeMillis() - started); }
	}

	public static final class Published {
		public final int id; public final String name, method, endpoint;
		public Published(int id, String name, String method, String endpoint) {
			this.id = id;
			this.name = name;
			this.method = method;
			this.endpoint = endpoint;
		}
	}
}
