/*
 * Immutable value types for a regression test catalog: a company, the lifecycle states a test can
 * be in, and a test definition that converts itself to JSON. Instances are built once through
 * their constructors and never change afterwards.
 */
package org.telnolia.regression;

import org.json.JSONObject;

public final class RegressionTestCatalogModels {
	/**
	 * Private constructor, so the class acts only as a namespace for its nested types.
	 */
	private RegressionTestCatalogModels() {}

	public enum State { DRAFT, CANDIDATE, OFFICIAL, BACKUP, REJECTED, ARCHIVED }

	public static final class Company {
		public final int id;
		public final String name;
		public Company(int id, String name) { this.id = id; this.name = name; }
	}

	public static final class TestDefinition {
		public final int id, companyId, version, organizationId, warehouseId;
		public final String testKey, name, registeredRouteId, description;
		public final State state;
		public final boolean hasRoute;
		public TestDefinition(int id, int companyId, String testKey, String name, int version, State state,
				String registeredRouteId, String description) {
			// The eight-argument form sets organizationId and warehouseId to 0.
			this(id, companyId, testKey, name, version, state, registeredRouteId, description, 0, 0);
		}
		public TestDefinition(int id, int companyId, String testKey, String name, int version, State state,
				String registeredRouteId, String description, int organizationId, int warehouseId) {
			this.id = id; this.companyId = companyId; this.testKey = testKey; this.name = name; this.version = version;
			this.state = state; this.registeredRouteId = registeredRouteId; this.description = description;
			// Derived once here: a null or empty route id gives false, so "" and null are treated
			// alike.
			this.hasRoute = registeredRouteId != null && !registeredRouteId.isEmpty();
			this.organizationId = organizationId; this.warehouseId = warehouseId;
		}
		/**
		 * Null route and description are written as "", state is written as its enum name, and
		 * organizationId and warehouseId go inside a nested "context" object instead of at the top
		 * level.
		 */
		public JSONObject toJson() {
			JSONObject o = new JSONObject();
			o.put("id", id); o.put("companyId", companyId); o.put("testKey", testKey); o.put("name", name);
			o.put("version", version); o.put("state", state.name());
			o.put("registeredRouteId", registeredRouteId == null ? "" : registeredRouteId);
			o.put("description", description == null ? "" : description);
			JSONObject context = new JSONObject(); context.put("organizationId", organizationId);
			context.put("warehouseId", warehouseId); o.put("context", context);
			return o;
		}
	}
}
