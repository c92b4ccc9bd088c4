/*
 * Asks a language model to explain one cost-review finding, wrapped in authorization checks and
 * strict validation of what comes back. analyze checks its inputs and access, then gathers
 * evidence, business context and rules inside AssistantSecurity.readAuthorized. It then builds a
 * prompt and a JSON schema narrowed to the evidence's reference pairs, and runs the request on a
 * worker thread it can cancel. The reply must pass validate and
 * CostReviewEvidence.validateReferences before it is returned. The caller's check Runnable is run
 * between steps and throughout the wait, so any exception it throws stops the analysis.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.telnolia.ai.integration.ollama.OllamaChatService;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CostReviewAI {
	/**
	 * Both the keys the schema requires and the only keys validate accepts, so a reply with a
	 * missing or extra key is rejected.
	 */
	private static final String[] REQUIRED = {"cause","evidence","suggestion","confidence","status","correction","fromDate"};
	/**
	 * Must stay in step with the status and correction enums written in schema, since validate
	 * checks replies against these sets.
	 */
	private static final HashSet<String> STATUSES = new HashSet<>();
	private static final HashSet<String> CORRECTIONS = new HashSet<>();
	static{STATUSES.add("EXPLAINED");STATUSES.add("NEEDS_REVIEW");STATUSES.add("INSUFFICIENT_EVIDENCE");CORRECTIONS.add("NONE");CORRECTIONS.add("REBUILD_MISSING_COST");}
	private CostReviewAI(){}
	/**
	 * Order matters: access checks, evidence read, identity re-check, prompt, model call, identity
	 * re-check again, then validation. Null arguments are rejected before any work starts.
	 */
	public static JSONObject analyze(Properties ctx, CostReviewConfig cfg, JSONObject finding, Runnable check) throws Exception {
		if(ctx==null||cfg==null||finding==null||check==null)throw new IllegalArgumentException("Análisis inválido.");
		AssistantSecurity.requireRole(ctx);
		if(!PIAClientAccess.isEnabled(ctx))throw new IllegalStateException("Pía está deshabilitada para la empresa.");
		// Identity captured up front so any authorization change mid-analysis is detected
		final String before=CostReviewSecurity.executionIdentity(ctx);check.run();
		// One-element arrays let the lambda below hand its results out, since captured locals must
		// be effectively final.
		final JSONObject[] evidence=new JSONObject[1];
		final JSONArray[] rules=new JSONArray[1];
		AssistantSecurity.readAuthorized(ctx,()->{
			// The evidence object gathered here is later shown to the model and also used to check
			// the model's cited references.
			evidence[0]=CostReviewEvidence.collect(ctx,finding,20,cfg.months,check);
			evidence[0].put("BUSINESS_CONTEXT",CostReviewDocuments.describe(ctx,finding));
			rules[0]=CostReviewEvidence.rules(ctx,finding,check);
			return Boolean.TRUE;
		});check.run();
		// Repeated after reading so that permissions revoked during evidence collection stop the
		// run before anything is sent out.
		CostReviewSecurity.requireResultsRead(ctx);
		if(!before.equals(CostReviewSecurity.executionIdentity(ctx)))throw new SecurityException("La autorización cambió durante el análisis.");
		// Only a MISSING_COST finding may come back with REBUILD_MISSING_COST; this flag narrows
		// both the schema enum and validate.
		final boolean allowRebuild="MISSING_COST".equals(finding.optString("IssueType",""));
		// The same choices go into the prompt text and into the schema, so the model is told about
		// and limited to the same table/recordId pairs.
		final JSONArray referenceChoices=CostReviewEvidence.referenceChoices(evidence[0]);
		final JSONObject schema=schema(allowRebuild,referenceChoices);
		final JSONObject safeFinding=safeFinding(finding);
		// The prompt joins fixed instructions, the reference list, the filtered finding, the
		// evidence, the authorized rules, and for margin findings a numeric control block. The
		// filtered finding, not the raw one, feeds marginControl.
		final String prompt="Eres Pía, analista de costos de Eureka. Explica un hallazgo determinista sin inventar datos. "
			+"Usa lenguaje técnico sencillo, frases cortas, una idea por oración y voz activa. Abre cause con el "
			+"resultado principal y muestra las cifras, unidades, moneda y documentos que lo sustentan. Conserva "
			+"condiciones, excepciones y datos importantes. Si resumir pierde información necesaria para verificar "
			+"el resultado, prioriza la precisión. Identifica factura, recepción y despacho por su número en las "
			+"comparaciones verificadas o en BUSINESS_CONTEXT. En el texto usa términos como promedio por unidad "
			+"y costos adicionales de compra. Reserva los IDs internos y los nombres técnicos de tablas para "
			+"evidence.table/recordId. Distingue una mejora de margen de una pérdida: un margen positivo que subió "
			+"puede ser una operación legítima. No conviertas una variación en un error confirmado. Si la evidencia "
			+"solo permite comprobar venta, costo y margen, pero no la causa del cambio, usa NEEDS_REVIEW y escribe "
			+"que la causa no se ha confirmado. No atribuyas el cambio a fletes o costos adicionales por el solo "
			+"hecho de que existan: exige una relación documental y un importe suficiente para explicar el cambio. "
			+"Cada explanation debe tener una sola frase corta y una sola comprobación concreta. En suggestion "
			+"indica una acción concreta sobre un documento identificado; si falta su número, no lo inventes. "
			+"Redacta cause, suggestion y cada explanation exclusivamente en español de Chile. Conserva sin "
			+"traducir los nombres de campos y los códigos del contrato JSON. "
			+"Usa únicamente la evidencia y directrices entregadas. "
			+"No ejecutes correcciones. Si Recheck.LastCorrection.BeforeAnalysis está presente, compara "
			+"explícitamente sus valores anteriores con el hallazgo y MONTHLY_SUMMARY actuales: indica el costo o "
			+"margen antes y después del recosteo, si corrigió la inconsistencia y si permanece una variación "
			+"histórica legítima. No confundas una señal que sigue sobre el umbral con un error confirmado. El "
			+"margen y la variación relativa del hallazgo usan fracciones: 0.20 equivale a 20 %. "
			+"Para el margen del hallazgo, usa ActualValue y los importes comparables Evidence.SalesAmt y "
			+"Evidence.ShipmentCost calculados por el sistema. El margen es (venta neta - costo total del despacho) "
			+"/ venta neta. CurrentCostPrice y CurrentCostPriceLL son precios por unidad: nunca compares el importe "
			+"total de una venta de varias unidades contra un costo de una sola unidad. LineNetAmt es el importe de "
			+"la línea, no su precio unitario. Usa los márgenes de otras ventas sólo cuando estén verificados en "
			+"SALES_COMPARISON. SALES contiene líneas de factura como contexto. La cercanía de fechas no vincula "
			+"un despacho a una recepción. Si la evidencia no basta, usa INSUFFICIENT_EVIDENCE o NEEDS_REVIEW. "
			+"Primero revisa el kárdex y RECEIPT_COST_COMPARISON. Compara RecordedUnit entre recepciones "
			+"comparables con estado RECORDED, que incluye base y todos los cargos registrados para esa recepción. "
			+"PROVISIONAL indica cargos pendientes y no permite afirmar que el costo sea definitivo. COST_TIMELINE "
			+"incluye estados del costo de inventario, distintos del costo unitario de cada recepción. Sólo si el "
			+"costo completo cambió de manera relevante, usa BaseUnitChange y LandedUnitChange para explicar su "
			+"diferencia. Llama FOB al costo base sólo si la documentación acredita esa condición de compra. El "
			+"costo actual registrado de una recepción puede incluir cargos posteriores a la venta analizada. Una "
			+"asignación de cargo por sí sola no demuestra un cambio del costo de salida ni del margen. Luego "
			+"revisa el precio neto unitario de venta y el costo unitario de su despacho en SALES_COMPARISON. "
			+"PriceEffectPerUnit mide precio actual menos precio anterior. CostEffectPerUnit mide costo anterior "
			+"menos costo actual. Ambos suman el cambio del margen unitario en moneda; MarginChangePercentagePoints "
			+"expresa el cambio del margen porcentual en puntos porcentuales. Si el costo se mantuvo estable y el cambio importante fue el precio, abre con ese "
			+"resultado y muestra los dos pares de valores. En hallazgos de factura, SALES_COMPARISON compara operaciones comprobadas. En hallazgos mensuales, "
			+"compara ActualMonth y PriorMonth, con totales de las ventas válidas y precios y costos ponderados "
			+"por cantidad. El mes anterior comparable y la mediana histórica del hallazgo son referencias "
			+"distintas. No atribuyas la variación del mes a la factura usada para identificar el hallazgo. Si "
			+"falta una comparación válida, declara qué falta y evita generalizar desde una operación. "
			+"No infieras que una cifra está en USD o pesos: usa sólo la moneda explícita de la evidencia o marca la "
			+"moneda como desconocida. La leyenda InheritedWithoutSamples indica un valor heredado sin muestras y no debe "
			+"tratarse como costo observado. "
			+"LISTA DE REFERENCIAS VÁLIDAS (tabla y recordId): "+referenceChoices+". Cita sólo pares de esta "
			+"lista. No recibes ni debes inferir la Descripción general. "
			+"Cita únicamente la tabla base y clave principal de cada herramienta; los IDs relacionados no son la "
			+"clave de esa fila. En costos adicionales distingue fecha forzada, fecha de factura y fecha de "
			+"recepción; una fecha candidata no demuestra cuál se aplicó realmente. Cada fila de LANDED_COSTS es una "
			+"asignación única: Amt no se multiplica por LandedCostCandidateCount. Si CandidateDateSource es "
			+"AMBIGUOUS, hay varios encabezados posibles; no afirmes una fecha aplicada ni una causa "
			+"específica sin evidencia adicional. "
			+"Devuelve únicamente JSON conforme al contrato.\n"
			+"HALLAZGO:\n"+safeFinding+"\nEVIDENCIA NUEVA:\n"+evidence[0]
			+"\nDIRECTRICES AUTORIZADAS:\n"+rules[0]+marginControl(safeFinding);
		check.run();
		// timeoutMillis rejects request timeouts outside 30–3600 seconds here, before any request
		// is made.
		OllamaChatService service=new OllamaChatService(ctx,10000,timeoutMillis(cfg.requestTimeoutSeconds));
		// The same timeout in seconds also sets the polling deadline inside askCancellable.
		String raw=askCancellable(service,prompt,cfg.model,schema,cfg.requestTimeoutSeconds,check);check.run();
		CostReviewSecurity.requireResultsRead(ctx);
		// A changed identity while the model was answering discards the reply before it is
		// validated.
		if(!before.equals(CostReviewSecurity.executionIdentity(ctx)))throw new SecurityException("La autorización cambió durante la respuesta IA.");
		JSONObject answer=validate(raw,allowRebuild);
		// validate checks only the shape of each reference; this call checks the references
		// against the collected evidence.
		CostReviewEvidence.validateReferences(ctx,answer,evidence[0],check);
		return answer;
	}
	/**
	 * Returns an empty string unless IssueType is MARGIN_CHANGE. ActualValue is a fraction and is
	 * shown in percent: 0.2345 moves two places to "23.45 %". A non-numeric ActualValue makes
	 * BigDecimal throw, and a missing SalesAmt or ShipmentCost appears as "null".
	 */
	private static String marginControl(JSONObject finding){
		if(!"MARGIN_CHANGE".equals(finding.optString("IssueType")))return"";
		JSONObject evidence=finding.optJSONObject("Evidence");
		String margin=finding.isNull("ActualValue")?"no disponible":
			new BigDecimal(finding.get("ActualValue").toString()).movePointRight(2).toPlainString()+" %";
		return"\nCONTROL NUMÉRICO DEL CASO: margen observado calculado por Eureka = "+margin
			+"; venta neta comparable = "+String.valueOf(evidence==null?"no disponible":evidence.opt("SalesAmt"))
			+"; costo TOTAL comparable del despacho = "+String.valueOf(evidence==null?"no disponible":evidence.opt("ShipmentCost"))
			+". Conserva este margen; no lo reemplaces por un margen calculado con el costo unitario de otra fila. "
			+"Para otras ventas cita solamente los márgenes verificados de SALES_COMPARISON. Antes de responder "
			+"verifica que tu causa tenga una relación documental comprobada. Si sólo observas costos altos o "
			+"costos adicionales sin probar su asignación causal a este despacho, usa NEEDS_REVIEW o "
			+"INSUFFICIENT_EVIDENCE y explica la comprobación pendiente.";
	}
	// Copies only whitelisted finding keys; free-text descriptions are never sent to the model
	private static JSONObject safeFinding(JSONObject source){
		JSONObject safe=new JSONObject();
		String[] keys={"Value","IssueType","DateAcct","DateFrom","AD_Org_ID","M_Product_ID","M_Warehouse_ID",
			"C_AcctSchema_ID","M_CostType_ID","M_CostElement_ID","M_AttributeSetInstance_ID",
			"SourceTable","Record_ID","ActualValue","ReferenceValue","PercentChange","Evidence"};
		for(String key:keys)if(source.has(key)&&!"Description".equals(key)){
			if("Evidence".equals(key)&&source.opt("Evidence")instanceof JSONObject)
				safe.put(key,safeEvidence(source.getJSONObject("Evidence")));
			else safe.put(key,source.get(key));
		}
		return safe;
	}
	/**
	 * Removes "Description" and "Descripción general" keys, ignoring case, at every depth, because
	 * sanitize recurses into nested objects and arrays. A null source gives an empty object.
	 */
	private static JSONObject safeEvidence(JSONObject source){
		JSONObject safe=new JSONObject();
		if(source==null)return safe;
		for(String key:source.keySet()){
			if(key!=null&&!"Description".equalsIgnoreCase(key)&&!"Descripción general".equalsIgnoreCase(key))
				safe.put(key,sanitize(source.get(key)));
		}
		return safe;
	}
	/**
	 * Arrays are rebuilt element by element so objects inside them are filtered too. Scalars pass
	 * through as they are.
	 */
	private static Object sanitize(Object value){
		if(value instanceof JSONObject)return safeEvidence((JSONObject)value);
		if(value instanceof JSONArray){
			JSONArray result=new JSONArray();
			JSONArray source=(JSONArray)value;
			for(int i=0;i<source.length();i++)result.put(sanitize(source.get(i)));
			return result;
		}
		return value;
	}
	/**
	 * Convenience overloads: rebuild allowed by default and no reference choices, so evidence
	 * items fall back to the table enum from referenceTables.
	 */
	private static JSONObject schema(){return schema(true,new JSONArray());}
	private static JSONObject schema(boolean allowRebuild){return schema(allowRebuild,new JSONArray());}
	/**
	 * Each evidence item is an object with exactly table, recordId and explanation. With choices,
	 * one branch is built per table. For example, {table:"T", recordIds:[5,7]} allows only table
	 * "T" with recordId 5 or 7.
	 */
	private static JSONObject schema(boolean allowRebuild,JSONArray choices)
	{
		JSONObject item=new JSONObject()
			.put("type","object").put("additionalProperties",false)
			.put("properties",new JSONObject()
				.put("table",new JSONObject().put("type","string")
					.put("enum",CostReviewEvidence.referenceTables()))
				.put("recordId",new JSONObject().put("type","integer"))
				.put("explanation",new JSONObject().put("type","string")))
			.put("required",new JSONArray().put("table").put("recordId").put("explanation"));
		// When reference choices exist, restrict each evidence item to a known table/recordId pair
		if(choices!=null&&choices.length()>0){
			JSONArray any=new JSONArray();
			for(int i=0;i<choices.length();i++){
				JSONObject choice=choices.getJSONObject(i);
				JSONArray ids=choice.getJSONArray("recordIds");
				any.put(new JSONObject().put("type","object").put("additionalProperties",false)
					.put("properties",new JSONObject()
						.put("table",new JSONObject().put("type","string")
							.put("enum",new JSONArray().put(choice.getString("table"))))
						.put("recordId",new JSONObject().put("type","integer").put("enum",ids))
						.put("explanation",new JSONObject().put("type","string")))
					.put("required",new JSONArray().put("table").put("recordId").put("explanation")));
			}
			// The generic properties and required are dropped so that only the anyOf branches
			// decide which pairs are valid. type and additionalProperties stay on the item.
			item.remove("properties");item.remove("required");item.put("anyOf",any);
		}
		// The top level forbids extra properties and requires every REQUIRED key. The correction
		// enum is ["NONE"] unless rebuilding is allowed.
		return new JSONObject().put("type","object").put("additionalProperties",false)
			.put("properties",new JSONObject()
				.put("cause",new JSONObject().put("type","string"))
			.put("evidence",new JSONObject().put("type","array").put("items",item))
			.put("suggestion",new JSONObject().put("type","string"))
			.put("confidence",new JSONObject().put("type","number"))
			.put("status",new JSONObject().put("type","string")
				.put("enum",new JSONArray().put("EXPLAINED").put("NEEDS_REVIEW").put("INSUFFICIENT_EVIDENCE")))
			.put("correction",new JSONObject().put("type","string")
				.put("enum",allowRebuild?new JSONArray().put("NONE").put("REBUILD_MISSING_COST"):
					new JSONArray().put("NONE")))
			.put("fromDate",new JSONObject().put("type","string")))
			.put("required",requiredArray());
	}
	/**
	 * Builds a fresh array each call, in the same order as REQUIRED.
	 */
	private static JSONArray requiredArray(){JSONArray result=new JSONArray();for(String key:REQUIRED)result.put(key);return result;}
	/**
	 * Repeats the schema's rules on the parsed reply, since model output is not assumed to follow
	 * the schema. Each failure throws IllegalStateException with a Spanish message.
	 */
	private static JSONObject validate(String raw,boolean allowRebuild){
		JSONObject value;try{value=new JSONObject(raw);}catch(RuntimeException ex){throw new IllegalStateException("La IA no devolvió JSON válido.",ex);}
		for(String key:REQUIRED)if(!value.has(key))throw new IllegalStateException("La IA omitió el campo "+key+".");
		// Any key outside REQUIRED rejects the whole reply, matching additionalProperties false.
		for(String key:value.keySet()){
			boolean known=false;for(String required:REQUIRED)if(required.equals(key))known=true;
			if(!known)throw new IllegalStateException("La IA devolvió un campo no permitido.");
		}
		for(String key:new String[]{"cause","suggestion","status","correction","fromDate"})
			if(!(value.get(key)instanceof String))throw new IllegalStateException("Pía devolvió un campo de texto con tipo inválido.");
		if(!(value.get("confidence")instanceof Number))
			throw new IllegalStateException("La confianza de Pía debe ser numérica.");
		String status=value.optString("status",""),correction=value.optString("correction","");
		// A correction other than NONE is rejected when allowRebuild is false, even if it appears
		// in CORRECTIONS.
		if(!STATUSES.contains(status)||!CORRECTIONS.contains(correction)||(!allowRebuild&&!"NONE".equals(correction)))
			throw new IllegalStateException("Estado o corrección IA inválidos.");
		// Parsing through the string form keeps the exact decimal, so bounds are compared without
		// floating-point rounding.
		BigDecimal confidence;try{confidence=new BigDecimal(String.valueOf(value.get("confidence")));}catch(RuntimeException ex){throw new IllegalStateException("Confianza IA inválida.",ex);}
		// The range 0 to 1 is inclusive: 1 passes, 1.2 and -0.1 fail.
		if(confidence.compareTo(BigDecimal.ZERO)<0||confidence.compareTo(BigDecimal.ONE)>0)throw new IllegalStateException("Confianza IA fuera de rango.");
		JSONArray evidence=value.optJSONArray("evidence");
		// A missing or non-array evidence value and more than 20 items are rejected. An empty
		// array passes here.
		if(evidence==null||evidence.length()>20)throw new IllegalStateException("Evidencia IA inválida.");
		// An empty evidence list is allowed only for NEEDS_REVIEW or INSUFFICIENT_EVIDENCE.
		if("EXPLAINED".equals(status)&&evidence.length()==0)
			throw new IllegalStateException("Pía debe citar evidencia para dar una causa por explicada.");
		// Any correction requires status EXPLAINED, which in turn requires at least one cited row.
		if(!"NONE".equals(correction)&&!"EXPLAINED".equals(status))
			throw new IllegalStateException("Una corrección requiere una causa explicada y verificable.");
		for(int i=0;i<evidence.length();i++){
			JSONObject row=evidence.optJSONObject(i);
			// Exactly three keys with string table and explanation. Together with the has checks,
			// this means no other key can appear.
			if(row==null||row.keySet().size()!=3||!(row.opt("table")instanceof String)
					||!row.has("recordId")||!(row.opt("explanation")instanceof String))
				throw new IllegalStateException("Referencia de evidencia IA inválida.");
			// The return value is ignored, so only an exception thrown for this row has any
			// effect.
			CostReviewEvidence.referenceId(row);
		}
		// Only length is checked: an empty fromDate passes, and so does any text of up to 30
		// characters.
		if(value.optString("fromDate","").length()>30)throw new IllegalStateException("Fecha IA inválida.");
		return value;
	}
	/**
	 * For example, 120 seconds gives 120000 ms. Inside this range multiplyExact can never
	 * overflow.
	 */
	private static int timeoutMillis(int seconds){
		if(seconds<30||seconds>3600)throw new IllegalArgumentException("Timeout IA fuera de rango.");
		return Math.multiplyExact(seconds,1000);
	}
	// Runs the request on a daemon thread and polls so the cancellation check and deadline are honoured
	private static String askCancellable(OllamaChatService service,String prompt,String model,JSONObject schema,int timeoutSeconds,Runnable check)throws Exception{
		// The daemon thread keeps a stuck request from blocking JVM shutdown. Each call creates
		// and shuts down its own executor.
		java.util.concurrent.ExecutorService executor=java.util.concurrent.Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"CostReviewAI-request");t.setDaemon(true);return t;});
		java.util.concurrent.Future<String> future=executor.submit(()->service.askJson(prompt,model,schema));
		// The deadline is measured on the monotonic clock, so changes to the wall clock do not
		// affect it.
		long deadline=System.nanoTime()+java.util.concurrent.TimeUnit.SECONDS.toNanos(timeoutSeconds);
		try{while(true){
			// Each pass runs check, then waits at most 250 ms or the time left, whichever is
			// shorter. A cancellation is therefore noticed within about a quarter second.
			check.run();long remaining=deadline-System.nanoTime();if(remaining<=0)throw new java.util.concurrent.TimeoutException("Tiempo de respuesta IA agotado.");
			try{return future.get(Math.min(java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(remaining),250L),java.util.concurrent.TimeUnit.MILLISECONDS);}
			catch(java.util.concurrent.TimeoutException ignore){}
		}}catch(Exception failure){service.cancel();future.cancel(true);throw failure;}
		finally{executor.shutdownNow();}
	}
}
