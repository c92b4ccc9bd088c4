/*
 * Keeps a global catalog of model names per Ollama endpoint in the AJ_PIA_Model table, stored
 * under client 0 and org 0. From names and reported sizes it derives labels, chat capability,
 * parameter counts and a thinking flag. The read methods query active rows for a normalized
 * endpoint. refresh upserts a set of names in one transaction and then re-reads the list, and
 * refreshFromServer feeds refresh with metadata fetched from the server. Endpoints are normalized
 * the same way on write and read, so the Endpoint column compares exactly.
 */
package org.telnolia.ai.integration.ollama;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class OllamaModelCatalog {

    /**
     * Immutable row snapshot, built only by the two list queries, so every entry here comes from
     * an active catalog row.
     */
    public static final class ModelEntry {
        private final int id;
        private final String endpoint;
        private final String technicalName;
        private final String alias;
        private final boolean active;
        private final Integer ilwaEscalationOrder;
        private final boolean thinkingEnabled;
        private final boolean defaultModel;
        private ModelEntry(int id, String endpoint, String technicalName, String alias, boolean active, Integer ilwaEscalationOrder, boolean thinkingEnabled, boolean defaultModel) { this.id=id; this.endpoint=endpoint; this.technicalName=technicalName; this.alias=alias; this.active=active; this.ilwaEscalationOrder=ilwaEscalationOrder; this.thinkingEnabled=thinkingEnabled; this.defaultModel=defaultModel; }
        public int getId() { return id; }
        public String getEndpoint() { return endpoint; }
        public String getTechnicalName() { return technicalName; }
        public String getAlias() { return alias; }
        /**
         * The list queries pass the alias through blank, so it is never null here; an empty alias
         * falls back to a label derived from the technical name alone.
         */
        public String getLabel() { return alias.length()==0 ? automaticAlias(technicalName,null) : alias; }
        public boolean isActive() { return active; }
        public boolean isChatCapable() { return OllamaModelCatalog.isChatCapable(technicalName); }
        public Integer getIlwaEscalationOrder() { return ilwaEscalationOrder; }
        public boolean isThinkingEnabled() { return thinkingEnabled; }
        public boolean isDefault() { return defaultModel; }
        /**
         * Parsed from the technical name only, never from the alias or a stored size.
         */
        public Double getParameterBillions() { return OllamaModelCatalog.parameterBillions(technicalName); }
    }

    /**
     * Checks role and client access before any query. The endpoint comes from the caller's
     * context, and rows are ordered by alias, or by technical name where the alias is empty.
     */
    public List<ModelEntry> list(Properties ctx) {
        AssistantSecurity.requireRole(ctx); PIAClientAccess.requireEnabled(ctx); String endpoint=endpoint(ctx); List<ModelEntry> out=new ArrayList<ModelEntry>();
        String sql="SELECT AJ_PIA_Model_ID,Endpoint,TechnicalName,Alias,IsActive,IlwaEscalationOrder,ThinkingEnabled,IsDefault FROM adempiere."+TABLE_NAME+" WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' ORDER BY COALESCE(NULLIF(Alias,''),TechnicalName),TechnicalName";
        // A NULL escalation order is read as 0 by getInt, so wasNull is checked to keep it null
        // instead of 0.
        try (PreparedStatement p=DB.prepareStatement(sql,null)) { p.setString(1,endpoint); try (ResultSet r=p.executeQuery()) { while(r.next()){ int esc=r.getInt(6); Integer escalation=r.wasNull()?null:esc; out.add(new ModelEntry(r.getInt(1),r.getString(2),r.getString(3),blank(r.getString(4)),"Y".equals(r.getString(5)),escalation,"Y".equals(r.getString(7)),"Y".equals(r.getString(8)))); } } }
        catch(Exception e){ throw new IllegalStateException("No fue posible leer el catálogo PIA.",e); }
        return Collections.unmodifiableList(out);
    }

    /** Modelos de chat activos del catálogo global para el endpoint configurado de la compañía. */
    public List<ModelEntry> listForClientAdministration(Properties ctx, int clientId) {
        ClientCustomizationAdministrationService.requireAdministrator(ctx);
        if(clientId<=0) throw new IllegalArgumentException("Compañía inválida para consultar modelos.");
        String configured=MSysConfig.getValue(SYSCONFIG_OLLAMA_URL,DEFAULT_OLLAMA_URL,clientId);
        // A missing or blank SysConfig value falls back to the default URL. An invalid URL throws
        // IllegalArgumentException before any query runs.
        String endpoint=normalizeEndpoint(configured!=null&&!configured.trim().isEmpty()?configured:DEFAULT_OLLAMA_URL);
        List<ModelEntry> out=new ArrayList<ModelEntry>();
        String sql="SELECT AJ_PIA_Model_ID,Endpoint,TechnicalName,Alias,IsActive,IlwaEscalationOrder,ThinkingEnabled,IsDefault FROM adempiere."+TABLE_NAME+" WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' AND LOWER(TechnicalName) NOT LIKE '%embed%' ORDER BY COALESCE(NULLIF(Alias,''),TechnicalName),TechnicalName LIMIT 200";
        try(PreparedStatement ps=DB.prepareStatement(sql,null)) { ps.setString(1,endpoint); try(ResultSet rs=ps.executeQuery()) { while(rs.next()) { int esc=rs.getInt(6); Integer escalation=rs.wasNull()?null:Integer.valueOf(esc); out.add(new ModelEntry(rs.getInt(1),rs.getString(2),rs.getString(3),blank(rs.getString(4)),"Y".equals(rs.getString(5)),escalation,"Y".equals(rs.getString(7)),"Y".equals(rs.getString(8)))); } } }
        catch(Exception e) { throw new IllegalStateException("No fue posible leer los modelos de Ilwa para administrar la compañía.", e); }
        return Collections.unmodifiableList(out);
    }

    /**
     * Runs a full list query on each call. A null or over-long name gives an empty string, and a
     * name not in the active catalog gives the generic fallback label.
     */
    public String label(Properties ctx,String technical) { String t=normalizeTechnicalName(technical); if(t==null)return ""; for(ModelEntry e:list(ctx)) if(t.equals(e.getTechnicalName()))return e.getLabel(); return "Modelo configurado"; }

    /**
     * Determina si el modelo tiene razonamiento habilitado según el catálogo PIA;
     * si no está registrado, se infiere a partir del tamaño del nombre técnico.
     */
    public boolean isThinkingEnabled(Properties ctx,String technical) {
        String t=normalizeTechnicalName(technical); if(t==null)return false;
        for(ModelEntry e:list(ctx)) if(t.equals(e.getTechnicalName()))return e.isThinkingEnabled();
        // Not found among active rows, so the flag is inferred from the size in the name, with the
        // same 30B threshold used when rows are inserted.
        return thinkingEnabled(t);
    }
    public List<ModelEntry> refresh(Properties ctx,String[] technicalNames){ return refresh(ctx,technicalNames,Collections.<String,String>emptyMap()); }
    public List<ModelEntry> refresh(Properties ctx,String[] technicalNames,Map<String,String> parameterSizes){ return refresh(ctx,technicalNames,parameterSizes,Collections.<String,Long>emptyMap()); }
    /**
     * Names are trimmed, invalid ones are dropped, and duplicates are removed in first-seen order.
     * All upserts share one transaction, so any failure rolls back every row, including a negative
     * byte count.
     */
    public List<ModelEntry> refresh(Properties ctx,String[] technicalNames,Map<String,String> parameterSizes,Map<String,Long> installedBytes) {
        ClientCustomizationAdministrationService.requireAdministrator(ctx); AssistantSecurity.requireRole(ctx); PIAClientAccess.requireEnabled(ctx);
        // clientId is fixed at 0, so new ids come from the system sequence and every row is global
        // whatever the caller's client.
        final int clientId=0,userId=Env.getAD_User_ID(ctx); String endpoint=endpoint(ctx); Set<String> unique=new LinkedHashSet<String>();
        if(technicalNames!=null) for(String value:technicalNames){ String t=normalizeTechnicalName(value); if(t!=null)unique.add(t); }
        String trxName=Trx.createTrxName("PIAModelRefresh"); Trx trx=Trx.get(trxName,true);
        try {
            for(String technical:unique) {
                // With no reported size, a previous alias that looks generated supplies the size:
                // an alias ending in "(8B)" yields 8. Bytes are scaled by 10^-9 and rounded
                // half-up to one decimal: 4661224676 bytes becomes 4.7.
                int id=DB.getNextID(clientId,TABLE_NAME,trxName); String previousAlias=DB.getSQLValueString(trxName,"SELECT Alias FROM adempiere."+TABLE_NAME+" WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND TechnicalName=?",endpoint,technical); String sizeText=parameterSizes==null?null:parameterSizes.get(technical); if(sizeText==null&&isAutomaticAlias(previousAlias,technical))sizeText=previousAlias; String alias=automaticAlias(technical,sizeText); Long bytes=installedBytes==null?null:installedBytes.get(technical); if(bytes!=null&&bytes<0)throw new IllegalArgumentException("El peso instalado no puede ser negativo."); BigDecimal installed=bytes==null?null:BigDecimal.valueOf(bytes.longValue(),9).setScale(1,RoundingMode.HALF_UP);
                // New rows start inactive, so they do not appear in list until activated. On
                // conflict only Updated, UpdatedBy, LastSeen and the installed size change, and a
                // null new size keeps the stored one. Alias and ThinkingEnabled on existing rows
                // stay as they are.
                DB.executeUpdateEx("INSERT INTO adempiere."+TABLE_NAME+" (AJ_PIA_Model_ID,AD_Client_ID,AD_Org_ID,Created,CreatedBy,Updated,UpdatedBy,Endpoint,TechnicalName,Alias,IsActive,LastSeen,InstalledSizeGB,ThinkingEnabled) VALUES(?,?,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,'N',CURRENT_TIMESTAMP,?,?) ON CONFLICT (AD_Client_ID,AD_Org_ID,Endpoint,TechnicalName) DO UPDATE SET Updated=CURRENT_TIMESTAMP,UpdatedBy=?,LastSeen=CURRENT_TIMESTAMP,InstalledSizeGB=COALESCE(EXCLUDED.InstalledSizeGB,"+TABLE_NAME+".InstalledSizeGB)",new Object[]{id,clientId,0,userId,userId,endpoint,technical,alias,installed,thinkingEnabled(technical,sizeText,alias)?"Y":"N",userId},trxName);
                // Overwrites the alias only when the previous one looks generated, so aliases set
                // by hand survive. A new row has a null previous alias, which counts as generated.
                if(isAutomaticAlias(previousAlias,technical))DB.executeUpdateEx("UPDATE adempiere."+TABLE_NAME+" SET Alias=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND TechnicalName=?",new Object[]{alias,userId,endpoint,technical},trxName);
            }
            // list reads outside this transaction, so the commit must come before the final
            // re-read.
            trx.commit(true);
        } catch(Exception e){ trx.rollback(); throw new IllegalStateException("No fue posible actualizar el catálogo PIA.",e); } finally{ trx.close(); }
        return list(ctx);
    }

    /** Sincroniza modelos y tamaños desde el servidor solo en Application Dictionary; las demás compañías solo consultan el catálogo. */
    public List<ModelEntry> refreshFromServer(Properties ctx) {
        // Only client 0 contacts the server; any other client gets the current catalog without a
        // sync.
        if(Env.getAD_Client_ID(ctx)!=0) return list(ctx);
        try {
            Map<String,OllamaChatService.ModelMetadata> remote=new OllamaChatService(ctx,10000,120000).listModelMetadata();
            Map<String,String> sizes=new LinkedHashMap<String,String>(); Map<String,Long> bytes=new LinkedHashMap<String,Long>();
            // The linked maps keep the server's order, and their keys become the names passed to
            // refresh.
            for(Map.Entry<String,OllamaChatService.ModelMetadata> entry:remote.entrySet()){ sizes.put(entry.getKey(),entry.getValue().getParameterSize()); bytes.put(entry.getKey(),entry.getValue().getInstalledBytes()); }
            return refresh(ctx,sizes.keySet().toArray(new String[sizes.size()]),sizes,bytes);
        } catch(Exception e) { throw new IllegalStateException("No fue posible consultar los modelos de Ollama.",e); }
    }
    /**
     * Access is checked before the configured base URL is read and normalized.
     */
    public String endpoint(Properties ctx){ PIAClientAccess.requireEnabled(ctx); return normalizeEndpoint(new OllamaChatService(ctx,10000,120000).getConfiguredBaseUrl()); }
    public static String normalizeEndpoint(String configured){ try{ URI u=new URI(configured==null?"":configured.trim()); String path=u.getPath(); if(!("http".equalsIgnoreCase(u.getScheme())||"https".equalsIgnoreCase(u.getScheme()))||u.getHost()==null||u.getRawUserInfo()!=null||u.getRawQuery()!=null||u.getRawFragment()!=null||(path!=null&&!path.isEmpty()&&!"/".equals(path))) throw new IllegalArgumentException("La URL de Ollama no es una raíz HTTP(S) válida."); return new URI(u.getScheme().toLowerCase(java.util.Locale.ROOT),null,u.getHost(),u.getPort(),null,null,null).toString(); }catch(Exception e){ throw new IllegalArgumentException("La URL de Ollama no es válida.",e); } }
    /**
     * Returns null for null, blank or names over MAX_TECHNICAL_NAME characters after trimming;
     * callers treat null as "skip".
     */
    private static String normalizeTechnicalName(String value){ if(value==null)return null; String t=value.trim(); return t.length()==0||t.length()>MAX_TECHNICAL_NAME?null:t; }

    private static String blank(String v){ return v==null?"":v.trim(); }

    /** Construye un nombre descriptivo a partir de la familia del modelo y su tamaño en parámetros. */
    public static String automaticAlias(String technical,String parameterSize){
        String t=normalizeTechnicalName(technical); if(t==null)return "Modelo configurado";
        String base=family(t); if(!isChatCapable(t))return base;
        Double b=billions(parameterSize); if(b==null)b=billions(t); if(b==null)return base;
        return base+" ("+formatBillions(b)+")";
    }

    /** Los modelos de embeddings no sirven para chat. */
    public static boolean isChatCapable(String technical){
        // Any name containing embed in any case is treated as unfit for chat.
        String x=technical==null?"":technical.toLowerCase(java.util.Locale.ROOT);
        return !x.contains("embed") && !x.contains("embedding");
    }


    /**
     * Resuelve si el modelo habilita razonamiento. Usa el tamaño informado en
     * parámetros, luego el nombre técnico y por último el alias; se habilita
     * a partir de 30B.
     */
    public static boolean thinkingEnabled(String technical){ return thinkingEnabled(technical,null,null); }
    /**
     * The first source that parses wins. For a name like "model:32b" with no size text, 32 ≥ 30
     * enables thinking; nothing parseable means disabled.
     */
    public static boolean thinkingEnabled(String technical,String parameterSize,String alias){
        Double b=parameterBillions(parameterSize); if(b==null)b=parameterBillions(technical); if(b==null)b=parameterBillions(alias);
        return b!=null&&b>=30.0;
    }

    /**
     * Treats blank aliases and aliases with the generated shapes, such as the family with an
     * optional whole-number size or a "Modelo N" label, as replaceable; any other text counts as
     * chosen by hand.
     */
    private static boolean isAutomaticAlias(String alias,String technical){
        String a=blank(alias); return a.length()==0 || a.matches("Modelo \\d+") || a.matches(Pattern.quote(family(technical))+"(?: \\([0-9]+[BM]\\))?") || a.matches(".+ \\((?:[0-9]+(?:,[0-9]+)?B parámetros|[0-9]+(?:,[0-9]+)? mil millones de parámetros|tamaño no informado)\\) — (?:rápido|normal|lento)");
    }

    /**
     * Prefixes are tested in order, so more specific prefixes, such as the one ending in 27b-64k,
     * must stay above shorter ones and above the bare family prefixes. Unknown names fall back to
     * their first 32 characters.
     */
    private static String family(String t){
        String x=t.toLowerCase(java.util.Locale.ROOT);
        if(x.startsWith("sqlcoder")) return "Consultas SQL — SQLCoder";
        if(x.startsWith("codestral")) return "Código — Codestral";
        if(x.startsWith("devstral")) return "Desarrollo — Devstral";
        if(x.startsWith("gpt-oss")) return "Análisis financiero — GPT-OSS";
        if(x.startsWith("llama3.1:8b")) return "Trabajo general — Llama 3.1";
        if(x.startsWith("llama3.3:70b")) return "Reportes — Llama 3.3";
        if(x.startsWith("nemotron")) return "Skills y tareas Ilwa — Nemotron 3 Super";
        if(x.startsWith("nomic")) return "Búsqueda de conocimiento — Nomic Embed Text";
        if(x.startsWith("qwen3-coder")) return "Dashboards ABI — Qwen Coder Next";
        if(x.startsWith("qwen3.5:")) return "Qwen 3.5";
        if(x.startsWith("qwen3.6:35b")) return "Trabajo general — Qwen 3.6";
        if(x.startsWith("qwen3.8:27b-64k")) return "Analítica extendida — Qwen 3.8";
        if(x.startsWith("qwen3.8:27b")) return "Analítica, reportes y skills — Qwen 3.8";
        if(x.startsWith("llama")) return "Llama"; if(x.startsWith("qwen")) return "Qwen";
        if(x.startsWith("mistral")||x.startsWith("mixtral")) return "Mistral"; if(x.startsWith("gemma")) return "Gemma";
        if(x.startsWith("phi")) return "Phi"; if(x.startsWith("deepseek")) return "DeepSeek";
        return t.substring(0,Math.min(32,t.length()));
    }

    /**
     * A number with optional decimals followed by a b, m or k unit ending a word, ignoring case.
     * No boundary is needed before the number, so digits glued to letters still match.
     */
    private static final Pattern SIZE=Pattern.compile("(?i)([0-9]+(?:[.,][0-9]+)?)\\s*([bmk])\\b");
    public static Double parameterBillions(String value){
        // Commas become dots before matching, and only the first match counts. In
        // "name3.8:27b-64k", "3.8" fails because ":" follows it, so 27 is returned.
        if(value==null)return null; Matcher m=SIZE.matcher(value.replace(',','.')); if(!m.find())return null;
        double n=Double.parseDouble(m.group(1)); String unit=m.group(2).toLowerCase(java.util.Locale.ROOT);
        // Units scale to billions: "137M" gives 0.137, and "b" returns the number unchanged.
        if("m".equals(unit))return n/1000d; if("k".equals(unit))return n/1000000d; return n;
    }
    private static Double billions(String value){ return parameterBillions(value); }
    /**
     * Rounds to the nearest whole billion with no decimals, which is the shape isAutomaticAlias
     * accepts.
     */
    private static String formatBillions(double b){ return Math.round(b)+"B"; }
    public static final String TABLE_NAME = "AJ_PIA_Model";
    /** Clave SysConfig con la URL del servidor Ollama. */
    public static final String SYSCONFIG_OLLAMA_URL = "EUREKA_AI_OLLAMA_URL";
    /**
     * Used by listForClientAdministration when the client's SysConfig value is missing or blank.
     */
    private static final String DEFAULT_OLLAMA_URL = "http://192.168.100.124:11434";
    /**
     * Longer names are dropped by normalizeTechnicalName rather than truncated.
     */
    private static final int MAX_TECHNICAL_NAME = 255;
}
