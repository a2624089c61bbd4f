package PelmeBex;

/** A parameter value bound to a statement by name. */
public class BoundParameter {
   public String name;
   public Object value;

   public BoundParameter(String name, Object value) {
      this.name = name;
      this.value = value;
   }
}
