/*
 * Gets an OAuth session from the token endpoint under the connection's URL, using one of two
 * grants chosen by authmode. Both grants go through token, which adds the client id and secret,
 * posts the form body and copies the answer into one Record. It also adds the oauthaccesstoken,
 * oauthrefreshtoken, oauthserverurl and expiresin names that callers read.
 */
package PelmeBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Logs in: trades the verifier of the authorize page (authmode WEB) or the user's password and
 * security token for a session.
 */
public class AuthOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      // Any case of WEB picks the authorization-code grant; any other value, including none, falls
      // back to the password grant.
      if ("WEB".equalsIgnoreCase(setting(context, request, "authmode")))
         return token(context, request, "grant_type=authorization_code&code=" + encode(setting(context, request, "verifier"))
            + "&redirect_uri=" + encode(setting(context, request, "callbackurl")));
      String token = setting(context, request, "SecurityToken");
      // The security token is appended to the password, and a null token adds nothing, so password
      // "pw" with token "tk" is sent as "pwtk".
      return token(context, request, "grant_type=password&username=" + encode(setting(context, request, "User"))
         + "&password=" + encode(setting(context, request, "Password") + (token == null ? "" : token)));
   }

   /**
    * The token call with the given grant and the connection's OAuth client.
    */
   protected Vector token(ServiceContext context, FieldMetadata request, String grant) throws SalesforceException {
      String server = setting(context, request, "URL");
      String body = grant + "&client_id=" + encode(setting(context, request, "OAuthClientId"))
         + "&client_secret=" + encode(setting(context, request, "OAuthClientSecret"));
      JSONObject answer = (JSONObject) call(context, request, "POST", server + "/services/oauth2/token",
         "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
      Record record = toRecord(answer);
      record.setValue("oauthaccesstoken", record.getValue("access_token"));
      record.setValue("oauthrefreshtoken", record.getValue("refresh_token"));
      record.setValue("oauthserverurl", server);
      String timeout = setting(context, request, "sessiontimeout");
      // expiresin is in seconds, and sessiontimeout is read as minutes with a default of 120 when
      // empty, so an unset timeout gives 7200 and "30" gives 1800.
      record.setValue("expiresin", String.valueOf((StringUtils.isEmpty(timeout) ? 120 : StringUtils.toInt(timeout)) * 60));
      Vector records = new Vector();
      records.add(record);
      return records;
   }
}
