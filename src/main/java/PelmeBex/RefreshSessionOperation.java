package PelmeBex;

import java.util.Vector;

/**
 * Trades the refresh token for a new session.
 */
public class RefreshSessionOperation extends AuthOperation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      String refreshToken = setting(context, request, "oauthrefreshtoken");
      Vector records = token(context, request, "grant_type=refresh_token&refresh_token=" + encode(refreshToken));
      Record record = (Record) records.elementAt(0);
      // the answer carries no new refresh token: the one used stays valid
      if (record.getValue("oauthrefreshtoken") == null)
         record.setValue("oauthrefreshtoken", refreshToken);
      return records;
   }
}
