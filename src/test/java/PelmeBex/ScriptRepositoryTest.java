// Tests of ScriptRepository: the stored scripts of a product, by name.
package PelmeBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScriptRepositoryTest {

   @Test
   void scriptsOfAProductByName() {
      // Script names are matched ignoring case, and forProduct with the upper-case product name
      // gives the same scripts.
      ScriptRepository sf = ScriptRepository.getSalesforceRepository();
      String tables = sf.getScript("sys_tables.rsd");
      assertTrue(tables.startsWith("<rsb:script") && tables.contains("title=\"Sys_Tables\""));
      assertEquals(tables, ScriptRepository.forProduct("SALESFORCE").getScript("Sys_Tables.RSD"));
      assertTrue(sf.hasScript("GetOAuthAccessToken.rsb"));
      // Null and empty names give null instead of throwing.
      assertNull(sf.getScript(null));
      assertNull(sf.getScript(""));
      assertFalse(sf.hasScript("NoSuch.rsd"));
      List<String> names = Arrays.asList(sf.getScriptNames());
      // getScriptNames lists the names in upper case, and every listed name resolves to a script.
      assertTrue(names.contains("SYS_TABLES.RSD") && names.contains("UPLOADATTACHMENT.RSB"));
      for (String n : names)
         assertNotNull(sf.getScript(n), n);

      // An unknown product gives an empty repository, not an error.
      ScriptRepository other = ScriptRepository.forProduct("Other");
      assertEquals(0, other.getScriptNames().length);
      assertNull(other.getScript("SYS_TABLES.RSD"));
   }
}
