package PelmeBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds a batch to a bulk job (id): aggregate as the body in contenttype, zipped as request.txt for
 * ZIP_XML and ZIP_CSV.
 */
public class CreateBatchOperation extends Operation {

   public Vector execute(ServiceContext context, FieldMetadata request) throws SalesforceException {
      String type = request.getValue("contenttype").toUpperCase();
      byte[] body = request.getValue("aggregate").getBytes(StandardCharsets.UTF_8);
      if (type.startsWith("ZIP_"))
         body = zip(body, setting(context, request, "temporarydirectory"));
      String mime = type.equals("CSV") ? "text/csv" : type.equals("JSON") ? "application/json"
         : type.equals("ZIP_XML") ? "zip/xml" : type.equals("ZIP_CSV") ? "zip/csv" : "application/xml";
      return GetJobOperation.bulk(context, request, "job/" + request.getValue("id") + "/batch", mime, body);
   }

   /**
    * A zip whose entry request.txt holds the body, also written to a file under directory when set.
    */
   private static byte[] zip(byte[] body, String directory) throws SalesforceException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ZipOutputStream zip = new ZipOutputStream(bytes);
         zip.putNextEntry(new ZipEntry("request.txt"));
         zip.write(body);
         zip.close();
         if (!StringUtils.isEmpty(directory))
            Files.write(Files.createTempFile(Path.of(directory), "request", ".zip"), bytes.toByteArray());
         return bytes.toByteArray();
      }
      catch (IOException ex) {
         throw new SalesforceException("IOError", "Unable to write the batch zip: " + ex.getMessage());
      }
   }
}
