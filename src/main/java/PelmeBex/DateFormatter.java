package PelmeBex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * An ISO date or date-time value, formatted with the callers' patterns, where zzz is the offset as
 * +00:00.
 */
public class DateFormatter {

   private ZonedDateTime value;

   private DateFormatter(ZonedDateTime value) {
      this.value = value;
   }

   public static DateFormatter parse(String text) throws SalesforceException {
      return parse(text, false, true);
   }

   /**
    * Takes a date, or a date-time with T or a space, optional seconds and zone. Without a zone the
    * value is UTC, or the local zone when local is set. An unparseable value throws when strict,
    * and gives null otherwise.
    */
   public static DateFormatter parse(String text, boolean local, boolean strict) throws SalesforceException {
      ZoneId zone = local ? ZoneId.systemDefault() : ZoneOffset.UTC;
      String t = text.trim().replace(' ', 'T');
      try {
         if (t.indexOf('T') < 0)
            return new DateFormatter(LocalDate.parse(t).atStartOfDay(zone));
         if (t.matches(".*(Z|[+-]\\d\\d:?\\d\\d)$"))
            return new DateFormatter(OffsetDateTime.parse(t.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toZonedDateTime());
         return new DateFormatter(LocalDateTime.parse(t).atZone(zone));
      }
      catch (DateTimeParseException ex) {
         if (strict)
            throw new SalesforceException("InvalidDate", "The value [" + text + "] is not a valid date.");
         return null;
      }
   }

   public String format(String pattern) {
      return value.format(DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx")));
   }
}
