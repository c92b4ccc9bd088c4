package org.telnolia.api;

/**
 * Catálogo de operaciones REST.
 * <p>
 * El nombre se persiste en {@code AJ_APIOperation.Value}; no debe cambiarse
 * una vez registrado para conservar auditoría y permisos.
 */
public enum ApiOperation {
	STOCK_READ("GET", "/api/v1/products/{value}/stock"),
	STOCK_QUERY("POST", "/api/v1/products/stock"),
	CREDIT_READ("POST", "/api/v1/business-partners/credit-status"),
	PURCHASE_ORDER_READ("GET", "/api/v1/purchase-orders"),
	PURCHASE_INVOICE_READ("GET", "/api/v1/purchase-invoices"),
	PURCHASE_INVOICE_CREATE("POST", "/api/v1/purchase-invoices"),
	SALES_ORDER_CREATE("POST", "/api/v1/sales-orders"),
	TASKS_GMAIL_CREATE("POST", "/api/v1/tasks/gmail/messages"),
	CONFIGURED_DATA_READ("GET", "/api/v1/data/{code}");

	private final String code;
	private final String method;
	private final String endpoint;

	ApiOperation(final String method, final String endpoint) {
		// The code is the constant's name, so renaming a constant changes the value matched
		// against AJ_APIOperation.Value.
		this.code = name();
		this.method = method;
		this.endpoint = endpoint;
	}

	public String getCode() {
		return code;
	}

	public String getMethod() {
		return method;
	}

	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * Resuelve la operación del catálogo para un método HTTP y una ruta.
	 *
	 * @param method HTTP method.
	 * @param routePattern Ruta solicitada.
	 * @return Operación del catálogo o {@code null}.
	 */
	public static ApiOperation resolve(final String method, final String routePattern) {
		// A null method matches nothing because equals returns false, so the result is null.
		if (routePattern == null) {
			return null;
		}
		// Iteration follows declaration order, and the first match wins.
		for (final ApiOperation operation : values()) {
			if (!operation.method.equals(method)) {
				continue;
			}
			// STOCK_READ and CONFIGURED_DATA_READ have a path variable: any stock segment without
			// "/" or ";" is accepted, such as "/api/v1/products/ABC-1/stock", and a data code is a
			// lower-case definition value. All other operations require an exact path match.
			if (operation == STOCK_READ
					? routePattern.matches("/api/v1/products/[^/;]+/stock")
					: operation == CONFIGURED_DATA_READ
							? routePattern.matches("/api/v1/data/[a-z][a-z0-9-]{0,59}")
							: operation.endpoint.equals(routePattern)) {
				return operation;
			}
		}
		return null;
	}
}
