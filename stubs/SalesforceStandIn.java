/*
 * handle sorts each request path into one of three families (OAuth, REST data, Bulk jobs), each of
 * which shapes its errors its own way. Apart from the token and authorize paths, it checks the
 * Authorization token against those that token() issued. It then hands REST calls to data() and
 * job calls to bulk(). Records live in one H2 table per object, built from the object definitions
 * in the data file. parse() converts JSON values to field types, and row() writes one record on
 * behalf of both composite() and batch(). Query results are kept whole in cursors and served page
 * by page. Cursor, job and batch ids come from the shared seq, while record ids come from each
 * object's own seq.
 */
package standin;

/*
 * Stand-in for the Salesforce service: a small working replacement used by the tests and the example, not the
 * real service. It serves the calls of the wire contract over HTTP on 127.0.0.1, keeps the records of
 * stubs/salesforce-data.json in a private in-memory H2 database and computes every answer from them.
 * Sign-in is a plain stand-in: no login page, one user, one OAuth client.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SalesforceStandIn {
   static final AtomicInteger INSTANCES = new AtomicInteger();
   static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'"),
      IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
   static final Map<String, String> SQL = Map.of("id", "VARCHAR(18) PRIMARY KEY", "boolean", "BOOLEAN", "int", "INT",
      "double", "DOUBLE PRECISION", "date", "DATE", "datetime", "TIMESTAMP");
   static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+(\\w+)"), LITERAL = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'"
      + "|\\b(\\d{4}-\\d{2}-\\d{2})(T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2}))?\\b|(!?)=\\s*(?i:null)\\b");

   final HttpServer server;
   final Connection db;
   final String url, idUrl;
   final JSONObject data, user, client;
   final int pageSize;
   final Map<String, Obj> objs = new LinkedHashMap<>();
   final Set<String> tokens = new HashSet<>(), refresh = new HashSet<>();
   final Map<String, String> codes = new HashMap<>();
   final Map<String, JSONArray> cursors = new HashMap<>(), results = new HashMap<>();
   final Map<String, Job> jobs = new HashMap<>();
   long seq;

   static class Obj {
      String name, prefix;
      Map<String, JSONObject> fields = new LinkedHashMap<>();
      JSONObject id;
      JSONArray children = new JSONArray();
      long seq;
   }

   static class Job {
      JSONObject info;
      Obj o;
      Map<String, JSONObject> batches = new LinkedHashMap<>();
   }

   static class Err extends Exception {
      final int status;
      final String code;
      final List<String> fields;

      Err(int status, String code, String message, String... fields) {
         super(message);
         this.status = status;
         this.code = code;
         this.fields = List.of(fields);
      }
   }

   SalesforceStandIn(int port, String dataFile) throws Exception {
      data = new JSONObject(Files.readString(Path.of(dataFile)));
      user = data.getJSONObject("user");
      client = data.getJSONObject("oauthClient");
      pageSize = data.getInt("pageSize");
      db = DriverManager.getConnection("jdbc:h2:mem:sf" + INSTANCES.incrementAndGet());
      for (Object x : data.getJSONArray("objects")) {
         JSONObject d = (JSONObject) x;
         Obj o = new Obj();
         o.name = d.getString("name");
         o.prefix = d.getString("keyPrefix");
         StringJoiner cols = new StringJoiner(", ");
         for (Object y : d.getJSONArray("fields")) {
            JSONObject f = (JSONObject) y;
            String type = f.getString("type");
            boolean id = type.equals("id");
            JSONObject def = new JSONObject().put("label", f.getString("name")).put("length", 0).put("nillable", !id)
               .put("createable", !id).put("updateable", !id).put("externalId", false).put("referenceTo", new JSONArray())
               .put("relationshipName", JSONObject.NULL);
            for (String k : def.keySet())
               if (!f.has(k))
                  f.put(k, def.get(k));
            if (id)
               o.id = f;
            o.fields.put(f.getString("name").toLowerCase(), f);
            cols.add(f.getString("name") + " " + SQL.getOrDefault(type, "VARCHAR(" + f.getInt("length") + ")")
               + (f.optBoolean("unique") ? " UNIQUE" : ""));
         }
         objs.put(o.name.toLowerCase(), o);
         try (java.sql.Statement s = db.createStatement()) {
            s.execute("CREATE TABLE " + o.name + " (" + cols + ")");
         }
      }
      for (Object x : data.getJSONArray("objects")) {
         JSONObject d = (JSONObject) x;
         Obj o = objs.get(d.getString("name").toLowerCase());
         for (JSONObject f : o.fields.values())
            for (Object t : f.getJSONArray("referenceTo"))
               objs.get(t.toString().toLowerCase()).children.put(new JSONObject().put("childSObject", o.name)
                  .put("field", f.getString("name")).put("relationshipName", f.opt("childRelationshipName") == null
                     ? JSONObject.NULL : f.get("childRelationshipName"))
                  .put("cascadeDelete", false).put("deprecatedAndHidden", false));
         for (Object r : d.getJSONArray("records")) {
            Map<JSONObject, Object> v = parse(o, (JSONObject) r);
            insert(o, v);
            o.seq = Math.max(o.seq, Long.parseLong(v.get(o.id).toString().substring(3)));
         }
      }
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      url = "http://127.0.0.1:" + server.getAddress().getPort();
      idUrl = url + "/id/" + user.getString("organizationId") + "/" + user.getString("userId");
      server.createContext("/", this::handle);
      server.start();
   }

   /** Starts a stand-in on the given port (0: a free one) with stubs/salesforce-data.json. */
   public static SalesforceStandIn start(int port) {
      try {
         return new SalesforceStandIn(port, "stubs/salesforce-data.json");
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public String getUrl() {
      return url;
   }

   public void stop() {
      server.stop(0);
      try {
         db.close();
      } catch (SQLException e) {
         throw new IllegalStateException(e);
      }
   }

   public static void main(String[] args) {
      System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
   }

   void handle(HttpExchange x) throws IOException {
      String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
      int fam = path.startsWith("/services/async/") ? 2 : path.startsWith("/services/oauth2/") && !path.endsWith("/userinfo") ? 0 : 1;
      try {
         byte[] in = x.getRequestBody().readAllBytes();
         Map<String, String> q = form(x.getRequestURI().getRawQuery());
         if (path.equals("/services/oauth2/token")) {
            send(x, 200, token(form(new String(in, UTF_8))));
            return;
         }
         if (path.equals("/services/oauth2/authorize")) {
            if (!client.getString("clientId").equals(q.get("client_id")))
               throw new Err(400, "invalid_client_id", "client identifier invalid");
            // Redirects at once with a fresh code and accepts any redirect_uri, where the real
            // service checks it against the connected app's callback URL.
            String c = UUID.randomUUID().toString(), r = q.get("redirect_uri");
            codes.put(c, r);
            x.getResponseHeaders().set("Location", r + (r.contains("?") ? "&" : "?") + "code=" + c
               + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), UTF_8) : ""));
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
         }
         String a = x.getRequestHeaders().getFirst("Authorization");
         // Issued tokens stay valid until the server stops, while real sessions expire.
         if (a == null || !tokens.contains(a.substring(a.indexOf(' ') + 1)))
            throw new Err(401, fam == 2 ? "InvalidSessionId" : "INVALID_SESSION_ID", "Session expired or invalid");
         String[] p = path.split("/");
         Object r;
         if (path.equals("/services/oauth2/userinfo"))
            r = new JSONObject().put("sub", idUrl).put("user_id", user.get("userId"))
               .put("organization_id", user.get("organizationId")).put("preferred_username", user.get("username"))
               .put("name", user.get("name")).put("email", user.get("email"));
         else if (fam == 2 && p.length > 4)
            r = bulk(m, p[3], Arrays.copyOfRange(p, 4, p.length), in);
         else if (p.length > 4 && p[2].equals("data") && p[3].startsWith("v"))
            r = data(m, p[3].substring(1), Arrays.copyOfRange(p, 4, p.length), q, in);
         else
            throw new Err(404, "NOT_FOUND", "The requested resource does not exist");
         String last = p[p.length - 1];
         send(x, fam == 2 && m.equals("POST") && (last.equals("job") || last.equals("batch")) ? 201 : 200, r);
      } catch (Exception e) {
         Err f = e instanceof Err ? (Err) e : e instanceof JSONException
            ? new Err(400, fam == 2 ? "InvalidBatch" : fam == 0 ? "invalid_request" : "JSON_PARSER_ERROR", e.getMessage())
            : new Err(500, "UNKNOWN_EXCEPTION", String.valueOf(e));
         send(x, f.status, fam == 0 ? new JSONObject().put("error", f.code).put("error_description", f.getMessage())
            : fam == 1 ? new JSONArray().put(new JSONObject().put("errorCode", f.code).put("message", f.getMessage()))
            : new JSONObject().put("exceptionCode", f.code).put("exceptionMessage", f.getMessage()));
      }
   }

   static void send(HttpExchange x, int status, Object body) throws IOException {
      byte[] b = body.toString().getBytes(UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
      x.sendResponseHeaders(status, b.length);
      try (OutputStream o = x.getResponseBody()) {
         o.write(b);
      }
   }

   static Map<String, String> form(String s) {
      Map<String, String> m = new HashMap<>();
      if (s != null)
         for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
               m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
         }
      return m;
   }

   JSONObject token(Map<String, String> f) throws Exception {
      if (!client.getString("clientId").equals(f.get("client_id")))
         throw new Err(400, "invalid_client_id", "client identifier invalid");
      if (!client.getString("clientSecret").equals(f.get("client_secret")))
         throw new Err(400, "invalid_client", "invalid client credentials");
      String g = String.valueOf(f.get("grant_type")), c;
      boolean ok = g.equals("password") ? user.getString("username").equals(f.get("username"))
            && (user.getString("password") + user.getString("securityToken")).equals(f.get("password"))
         : g.equals("authorization_code") ? (c = codes.remove(f.get("code"))) != null && c.equals(f.get("redirect_uri"))
         : g.equals("refresh_token") && refresh.contains(f.get("refresh_token"));
      if (!ok)
         throw new Err(400, "invalid_grant", "authentication failure");
      String at = String.valueOf(System.currentTimeMillis()), t = UUID.randomUUID().toString();
      tokens.add(t);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(client.getString("clientSecret").getBytes(UTF_8), "HmacSHA256"));
      JSONObject r = new JSONObject().put("access_token", t).put("instance_url", url).put("id", idUrl)
         .put("token_type", "Bearer").put("issued_at", at).put("scope", "api refresh_token")
         .put("signature", Base64.getEncoder().encodeToString(mac.doFinal((idUrl + at).getBytes(UTF_8))));
      if (!g.equals("refresh_token")) {
         String rt = UUID.randomUUID().toString();
         refresh.add(rt);
         r.put("refresh_token", rt);
      }
      return r;
   }

   Obj obj(String name) throws Err {
      Obj o = name == null ? null : objs.get(name.toLowerCase());
      if (o == null)
         throw new Err(400, "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
      return o;
   }

   String nextId(String prefix) {
      return prefix + String.format("%012d", ++seq);
   }

   Object data(String m, String v, String[] p, Map<String, String> q, byte[] in) throws Exception {
      if (p[0].equals("sobjects") && p.length == 3 && p[2].equals("describe")) {
         Obj o = obj(p[1]);
         JSONArray fs = new JSONArray();
         // Describe returns only these field attributes, far fewer than the real service gives.
         for (JSONObject f : o.fields.values())
            fs.put(new JSONObject(f, "name", "label", "type", "length", "nillable", "createable", "updateable",
               "externalId", "referenceTo", "relationshipName"));
         return new JSONObject().put("name", o.name).put("label", o.name).put("keyPrefix", o.prefix).put("fields", fs)
            .put("childRelationships", o.children);
      }
      if (p[0].equals("query") && p.length == 1) {
         String loc = nextId("01g");
         cursors.put(loc, query(q.get("q"), v));
         return page(v, loc, 0);
      }
      if (p[0].equals("query") && p.length == 2) {
         int i = p[1].lastIndexOf('-');
         if (i < 0 || !cursors.containsKey(p[1].substring(0, i)))
            throw new Err(400, "INVALID_QUERY_LOCATOR", "invalid query locator");
         return page(v, p[1].substring(0, i), Integer.parseInt(p[1].substring(i + 1)));
      }
      if (p[0].equals("composite") && p.length > 1 && p[1].equals("sobjects"))
         return composite(m, p, q, in);
      if (p[0].equals("analytics") && p.length == 3 && p[1].equals("reports"))
         return report(p[2], v);
      throw new Err(404, "NOT_FOUND", "The requested resource does not exist");
   }

   /**
    * Pages hold pageSize records from the data file, where the real service defaults to 2000.
    * Cursors here are kept for the server's life, while real query locators expire.
    */
   JSONObject page(String v, String loc, int off) {
      JSONArray all = cursors.get(loc), recs = new JSONArray();
      int end = Math.min(off + pageSize, all.length());
      for (int i = off; i < end; i++)
         recs.put(all.get(i));
      JSONObject r = new JSONObject().put("totalSize", all.length()).put("done", end >= all.length()).put("records", recs);
      if (end < all.length())
         r.put("nextRecordsUrl", "/services/data/v" + v + "/query/" + loc + "-" + end);
      return r;
   }

   /** Runs SOQL on the database, its literals made parameters; the object is the table after FROM. */
   JSONArray query(String soql, String v) throws Err {
      Matcher fm = FROM.matcher(soql);
      if (!fm.find())
         throw new Err(400, "MALFORMED_QUERY", "unexpected token: missing FROM");
      Obj o = obj(fm.group(1));
      JSONArray out = new JSONArray();
      List<Object> args = new ArrayList<>();
      Matcher lm = LITERAL.matcher(soql);
      StringBuilder sql = new StringBuilder();
      while (lm.find()) {
         if (lm.group(1) != null)
            args.add(lm.group(1).replaceAll("\\\\(.)", "$1"));
         else if (lm.group(2) != null)
            args.add(lm.group(3) == null ? LocalDate.parse(lm.group(2)) : OffsetDateTime.parse(lm.group(2) + lm.group(3))
               .withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
         lm.appendReplacement(sql, lm.group(4) == null ? "?" : lm.group(4).isEmpty() ? "IS NULL" : "IS NOT NULL");
      }
      try (PreparedStatement s = prepare(lm.appendTail(sql).toString(), args.toArray()); ResultSet rs = s.executeQuery()) {
         ResultSetMetaData md = rs.getMetaData();
         while (rs.next()) {
            JSONObject at = new JSONObject().put("type", o.name), r = new JSONObject().put("attributes", at);
            for (int i = 1; i <= md.getColumnCount(); i++) {
               JSONObject f = o.fields.get(md.getColumnLabel(i).toLowerCase());
               int t = md.getColumnType(i);
               Object val = rs.getObject(i) == null ? JSONObject.NULL : t == Types.DATE
                  ? rs.getObject(i, LocalDate.class).toString() : t == Types.TIMESTAMP
                  ? OUT.format(rs.getObject(i, LocalDateTime.class)) : rs.getObject(i);
               r.put(f == null ? md.getColumnLabel(i) : f.getString("name"), val);
            }
            if (r.has("Id"))
               at.put("url", "/services/data/v" + v + "/sobjects/" + o.name + "/" + r.get("Id"));
            out.put(r);
         }
      } catch (SQLException e) {
         throw new Err(400, "MALFORMED_QUERY", e.getMessage());
      }
      return out;
   }

   /**
    * Only the single report in the data file is served, and always in tabular form.
    */
   JSONObject report(String id, String v) throws Err {
      JSONObject d = data.getJSONObject("report");
      if (!d.getString("id").equals(id))
         throw new Err(404, "NOT_FOUND", "The requested resource does not exist");
      JSONArray cols = d.getJSONArray("columns"), rows = new JSONArray();
      StringJoiner sel = new StringJoiner(", ");
      cols.forEach(c -> sel.add(c.toString()));
      JSONArray recs = query("SELECT " + sel + " FROM " + d.getString("object") + " ORDER BY " + d.getString("orderBy"), v);
      for (Object r : recs) {
         JSONArray cells = new JSONArray();
         for (Object c : cols) {
            Object val = ((JSONObject) r).get(c.toString());
            cells.put(new JSONObject().put("label", val == JSONObject.NULL ? "-" : val.toString()).put("value", val));
         }
         rows.put(new JSONObject().put("dataCells", cells));
      }
      return new JSONObject()
         .put("attributes", new JSONObject().put("reportId", id).put("reportName", d.get("name")).put("type", "Report"))
         .put("reportMetadata", new JSONObject().put("id", id).put("name", d.get("name")).put("reportFormat", "TABULAR")
            .put("detailColumns", cols))
         .put("factMap", new JSONObject().put("T!T", new JSONObject().put("rows", rows).put("aggregates",
            new JSONArray().put(new JSONObject().put("label", String.valueOf(rows.length())).put("value", rows.length())))))
         .put("allData", true);
   }

   JSONArray composite(String m, String[] p, Map<String, String> q, byte[] in) throws Exception {
      List<Obj> os = new ArrayList<>();
      List<JSONObject> recs = new ArrayList<>();
      String op = m.equals("POST") ? "insert" : m.equals("DELETE") ? "delete" : p.length == 4 ? "upsert" : "update";
      boolean aon, bad = false;
      if (op.equals("delete")) {
         aon = Boolean.parseBoolean(q.get("allOrNone"));
         for (String id : q.getOrDefault("ids", "").split(",")) {
            os.add(objs.values().stream().filter(o -> id.startsWith(o.prefix)).findFirst().orElse(null));
            recs.add(new JSONObject().put("Id", id));
         }
      } else {
         JSONObject b = new JSONObject(new String(in, UTF_8));
         aon = b.optBoolean("allOrNone");
         for (Object r : b.getJSONArray("records")) {
            os.add(obj(p.length == 4 ? p[2] : ((JSONObject) r).getJSONObject("attributes").getString("type")));
            recs.add((JSONObject) r);
         }
      }
      if (recs.size() > 200)
         throw new Err(400, "EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than 200 records into this call");
      JSONArray res = new JSONArray();
      Map<Obj, Long> seqs = new HashMap<>();
      objs.values().forEach(o -> seqs.put(o, o.seq));
      db.setAutoCommit(false);
      try {
         for (int i = 0; i < recs.size(); i++) {
            JSONObject e = row(os.get(i), op, p.length == 4 ? p[3] : null, recs.get(i));
            bad |= !e.getBoolean("success");
            res.put(e);
         }
         if (aon && bad) {
            db.rollback();
            seqs.forEach((o, n) -> o.seq = n);
            for (Object r : res) {
               JSONObject e = (JSONObject) r;
               if (e.getBoolean("success"))
                  e.put("id", e.getBoolean("created") ? JSONObject.NULL : e.get("id")).put("success", false).put("created", false)
                     .put("errors", errors(new Err(0, "ALL_OR_NONE_OPERATION_ROLLED_BACK", "Record rolled back because not all "
                        + "records were valid and the request was using AllOrNone header")));
            }
         } else
            db.commit();
      } finally {
         db.setAutoCommit(true);
      }
      return res;
   }

   static JSONArray errors(Err e) {
      return new JSONArray().put(new JSONObject().put("statusCode", e.code).put("message", e.getMessage())
         .put("fields", new JSONArray(e.fields)));
   }

   static JSONObject entry(Object id, boolean ok, boolean created, JSONArray errors) {
      return new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("success", ok).put("created", created)
         .put("errors", errors);
   }

   /** Writes one record (insert, update, upsert on ext or Id, delete) and answers its result entry. */
   JSONObject row(Obj o, String op, String ext, JSONObject rec) {
      Object given = rec.has("id") ? rec.get("id") : rec.opt("Id");
      try {
         if (o == null)
            throw new Err(0, "MALFORMED_ID", "malformed id " + given, "Id");
         Map<JSONObject, Object> v = parse(o, rec);
         given = v.remove(o.id);
         if (op.equals("upsert")) {
            JSONObject kf = o.fields.get((ext == null ? "id" : ext).toLowerCase());
            if (kf == null)
               throw new Err(0, "INVALID_FIELD", "No such column '" + ext + "' on sobject of type " + o.name, ext);
            if (kf != o.id && v.get(kf) != null)
               given = one("SELECT Id FROM " + o.name + " WHERE " + kf.getString("name") + " = ?", v.get(kf));
            op = given == null ? "insert" : "update";
         }
         if (op.equals("insert")) {
            if (given != null)
               v.put(o.id, given);
            for (JSONObject f : v.keySet())
               if (!f.getBoolean("createable"))
                  throw readOnly(f);
            for (JSONObject f : o.fields.values())
               if (!f.getBoolean("nillable") && f.getBoolean("createable") && v.get(f) == null)
                  throw required(f);
            refs(v);
            // Record ids are the key prefix plus twelve decimal digits of the object's counter,
            // unlike the real service's case-sensitive base-62 ids.
            String id = o.prefix + String.format("%012d", o.seq + 1);
            v.put(o.id, id);
            insert(o, v);
            o.seq++;
            return entry(id, true, true, new JSONArray());
         }
         String id = (String) given;
         // Only 15-character ids are accepted, while the real service also takes the 18-character
         // form.
         if (id == null || id.length() != 15 || !id.startsWith(o.prefix))
            throw new Err(0, "MALFORMED_ID", "malformed id " + id, "Id");
         if (one("SELECT Id FROM " + o.name + " WHERE Id = ?", id) == null)
            throw new Err(0, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
         if (op.equals("delete"))
            exec("DELETE FROM " + o.name + " WHERE Id = ?", id);
         else if (!v.isEmpty()) {
            StringJoiner set = new StringJoiner(", ");
            for (JSONObject f : v.keySet()) {
               if (!f.getBoolean("updateable"))
                  throw readOnly(f);
               if (!f.getBoolean("nillable") && v.get(f) == null)
                  throw required(f);
               set.add(f.getString("name") + " = ?");
            }
            refs(v);
            List<Object> a = new ArrayList<>(v.values());
            a.add(id);
            exec("UPDATE " + o.name + " SET " + set + " WHERE Id = ?", a.toArray());
         }
         return entry(id, true, false, new JSONArray());
      } catch (Err e) {
         return entry(op.equals("insert") ? null : given, false, false, errors(e));
      } catch (SQLException e) {
         boolean dup = "23505".equals(e.getSQLState());
         List<String> uf = new ArrayList<>();
         o.fields.values().forEach(f -> {
            if (dup && f.optBoolean("unique"))
               uf.add(f.getString("name"));
         });
         return entry(op.equals("insert") ? null : given, false, false, errors(new Err(0, dup ? "DUPLICATE_VALUE"
            : "INVALID_TYPE_ON_FIELD_IN_RECORD", dup ? "duplicate value found: " + uf : e.getMessage(), uf.toArray(new String[0]))));
      }
   }

   static Err readOnly(JSONObject f) {
      return new Err(0, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.getString("name"), f.getString("name"));
   }

   static Err required(JSONObject f) {
      return new Err(0, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.getString("name") + "]", f.getString("name"));
   }

   void refs(Map<JSONObject, Object> v) throws Err, SQLException {
      for (Map.Entry<JSONObject, Object> e : v.entrySet()) {
         JSONArray t = e.getKey().getJSONArray("referenceTo");
         if (e.getValue() != null && !t.isEmpty() && one("SELECT Id FROM " + t.getString(0) + " WHERE Id = ?", e.getValue()) == null)
            throw new Err(0, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", e.getKey().getString("name"));
      }
   }

   /** Maps a record's values to its fields, converted to the field types. */
   static Map<JSONObject, Object> parse(Obj o, JSONObject rec) throws Err {
      Map<JSONObject, Object> v = new LinkedHashMap<>();
      for (String k : rec.keySet()) {
         if (k.equals("attributes"))
            continue;
         JSONObject f = o.fields.get(k.toLowerCase());
         if (f == null)
            throw new Err(0, "INVALID_FIELD", "No such column '" + k + "' on sobject of type " + o.name, k);
         Object x = rec.get(k);
         String s = x.toString();
         try {
            v.put(f, x == JSONObject.NULL ? null : switch (f.getString("type")) {
               case "boolean" -> {
                  if (!s.matches("(?i)true|false"))
                     throw new IllegalArgumentException();
                  yield Boolean.valueOf(s);
               }
               case "int" -> new java.math.BigDecimal(s.trim()).intValueExact();
               case "double" -> Double.valueOf(s);
               case "date" -> LocalDate.parse(s);
               case "datetime" -> {
                  TemporalAccessor t = IN.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
                  yield t instanceof OffsetDateTime d ? d.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime() : t;
               }
               default -> s;
            });
         } catch (RuntimeException e) {
            throw new Err(0, "INVALID_TYPE_ON_FIELD_IN_RECORD", f.getString("name") + ": value not of required type: " + s, f.getString("name"));
         }
      }
      return v;
   }

   void insert(Obj o, Map<JSONObject, Object> v) throws SQLException {
      StringJoiner c = new StringJoiner(", "), q = new StringJoiner(", ");
      for (JSONObject f : v.keySet()) {
         c.add(f.getString("name"));
         q.add("?");
      }
      exec("INSERT INTO " + o.name + " (" + c + ") VALUES (" + q + ")", v.values().toArray());
   }

   PreparedStatement prepare(String sql, Object... a) throws SQLException {
      PreparedStatement s = db.prepareStatement(sql);
      for (int i = 0; i < a.length; i++)
         s.setObject(i + 1, a[i]);
      return s;
   }

   void exec(String sql, Object... a) throws SQLException {
      try (PreparedStatement s = prepare(sql, a)) {
         s.executeUpdate();
      }
   }

   Object one(String sql, Object... a) throws SQLException {
      try (PreparedStatement s = prepare(sql, a); ResultSet r = s.executeQuery()) {
         return r.next() ? r.getObject(1) : null;
      }
   }

   Object bulk(String m, String v, String[] p, byte[] in) throws Exception {
      String now = OUT.format(LocalDateTime.now(ZoneOffset.UTC));
      if (p.length == 1 && p[0].equals("job") && m.equals("POST")) {
         JSONObject b = new JSONObject(new String(in, UTF_8));
         Job j = new Job();
         j.o = objs.get(b.optString("object").toLowerCase());
         if (j.o == null)
            throw new Err(400, "InvalidEntity", "Entity '" + b.optString("object") + "' is not supported by the Bulk API.");
         String id = nextId("750");
         j.info = new JSONObject().put("id", id).put("operation", b.getString("operation")).put("object", j.o.name)
            .put("createdById", user.get("userId")).put("createdDate", now).put("systemModstamp", now).put("state", "Open")
            .put("concurrencyMode", b.optString("concurrencyMode", "Parallel")).put("contentType", b.optString("contentType", "XML"))
            .put("apiVersion", Double.parseDouble(v));
         if (b.getString("operation").equals("upsert"))
            j.info.putOpt("externalIdFieldName", b.opt("externalIdFieldName"));
         jobs.put(id, j);
         return info(j);
      }
      Job j = p.length > 1 && p[0].equals("job") ? jobs.get(p[1]) : null;
      if (j == null)
         throw new Err(400, "InvalidJob", "Unable to find job id: " + (p.length > 1 ? p[1] : ""));
      if (p.length == 2) {
         if (m.equals("POST")) {
            String s = new JSONObject(new String(in, UTF_8)).getString("state");
            if (!j.info.getString("state").equals("Open"))
               throw new Err(400, "InvalidJobState", "Job " + p[1] + " is not Open");
            j.info.put("state", s).put("systemModstamp", now);
         }
         return info(j);
      }
      if (p.length == 3 && p[2].equals("batch") && m.equals("POST"))
         return batch(j, v, in, now);
      JSONObject b = p.length > 3 && p[2].equals("batch") ? j.batches.get(p[3]) : null;
      if (b != null && p.length == 4)
         return b;
      if (b != null && p[4].equals("result") && p.length == 5)
         return results.get(p[3]);
      if (b != null && p[4].equals("result") && p.length == 6 && results.get(p[3]).toList().contains(p[5]))
         return results.get(p[5]);
      throw new Err(400, "InvalidBatch", "Unable to find batch or result: " + String.join("/", p));
   }

   JSONObject info(Job j) {
      int done = 0, failed = 0, recs = 0, rfail = 0;
      for (JSONObject b : j.batches.values()) {
         if (b.getString("state").equals("Completed"))
            done++;
         else
            failed++;
         recs += b.getInt("numberRecordsProcessed");
         rfail += b.getInt("numberRecordsFailed");
      }
      // Queued and in-progress counts are fixed at 0 because batch() finishes each batch when it
      // is posted.
      return j.info.put("numberBatchesQueued", 0).put("numberBatchesInProgress", 0).put("numberBatchesCompleted", done)
         .put("numberBatchesFailed", failed).put("numberBatchesTotal", done + failed).put("numberRecordsProcessed", recs)
         .put("numberRecordsFailed", rfail);
   }

   /** Runs a posted batch at once, each row on its own. */
   JSONObject batch(Job j, String v, byte[] in, String now) throws Exception {
      if (!j.info.getString("state").equals("Open"))
         throw new Err(400, "InvalidJobState", "Job " + j.info.getString("id") + " is not Open");
      // A batch ends Completed or Failed inside the call that creates it, where real Bulk API
      // batches start Queued and are processed later.
      String id = nextId("751"), op = j.info.getString("operation"), state = "Completed", msg = "";
      JSONArray res = new JSONArray();
      int n = 0, failed = 0;
      if (op.equals("query")) {
         try {
            String rid = nextId("752");
            JSONArray recs = query(new String(in, UTF_8), v);
            results.put(rid, recs);
            res.put(rid);
            n = recs.length();
         } catch (Err e) {
            state = "Failed";
            msg = e.code + ": " + e.getMessage();
         }
      } else {
         List<JSONObject> rows;
         try {
            rows = rows(j.info.getString("contentType"), in);
         } catch (Exception e) {
            throw new Err(400, "InvalidBatch", "Failed to read batch: " + e.getMessage());
         }
         for (JSONObject r : rows) {
            JSONObject e = row(j.o, op, j.info.optString("externalIdFieldName", null), r);
            res.put(e);
            n++;
            failed += e.getBoolean("success") ? 0 : 1;
         }
      }
      results.put(id, res);
      JSONObject b = new JSONObject().put("id", id).put("jobId", j.info.get("id")).put("state", state).put("stateMessage", msg)
         .put("createdDate", now).put("systemModstamp", now).put("numberRecordsProcessed", n)
         .put("numberRecordsFailed", failed).put("totalProcessingTime", 0);
      j.batches.put(id, b);
      return b;
   }

   /** Reads the rows of a batch body (XML, CSV, JSON, or a zip whose request.txt holds XML or CSV). */
   static List<JSONObject> rows(String ct, byte[] in) throws Exception {
      if (ct.startsWith("ZIP_")) {
         byte[] b = null;
         try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
               if (e.getName().equals("request.txt"))
                  b = z.readAllBytes();
         }
         if (b == null)
            throw new IOException("no request.txt in the zip");
         in = b;
         ct = ct.substring(4);
      }
      List<JSONObject> out = new ArrayList<>();
      if (ct.equals("JSON")) {
         for (Object r : new JSONArray(new String(in, UTF_8)))
            out.add((JSONObject) r);
      } else if (ct.equals("CSV")) {
         List<List<String>> t = csv(new String(in, UTF_8));
         for (List<String> r : t.subList(1, t.size())) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < r.size(); i++)
               if (!r.get(i).isEmpty())
                  o.put(t.get(0).get(i), r.get(i));
            out.add(o);
         }
      } else {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(in))
            .getDocumentElement();
         for (Node r = root.getFirstChild(); r != null; r = r.getNextSibling())
            if (r instanceof Element) {
               JSONObject o = new JSONObject();
               for (Node f = r.getFirstChild(); f != null; f = f.getNextSibling())
                  if (f instanceof Element && !f.getTextContent().isEmpty())
                     o.put(f.getNodeName(), f.getTextContent());
               out.add(o);
            }
      }
      return out;
   }

   /** RFC 4180 CSV; blank lines are skipped. */
   static List<List<String>> csv(String s) {
      List<List<String>> rows = new ArrayList<>();
      List<String> row = new ArrayList<>();
      StringBuilder c = new StringBuilder();
      boolean quoted = false;
      for (int i = 0; i <= s.length(); i++) {
         char ch = i < s.length() ? s.charAt(i) : '\n';
         if (quoted) {
            if (ch != '"')
               c.append(ch);
            else if (i + 1 < s.length() && s.charAt(i + 1) == '"')
               c.append(s.charAt(i++));
            else
               quoted = false;
         } else if (ch == '"')
            quoted = true;
         else if (ch == ',') {
            row.add(c.toString());
            c.setLength(0);
         } else if (ch == '\r' || ch == '\n') {
            if (ch == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n')
               i++;
            row.add(c.toString());
            c.setLength(0);
            if (row.size() > 1 || !row.get(0).isEmpty())
               rows.add(row);
            row = new ArrayList<>();
         } else
            c.append(ch);
      }
      return rows;
   }
}
