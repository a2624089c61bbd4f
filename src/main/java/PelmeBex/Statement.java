package PelmeBex;

/** A parsed statement: its kind, its body and the resolver for its column names. */
public class Statement {
   public enum Kind { Select, GetDeleted, Upsert }

   private Kind kind;
   private StatementBody body;
   public ColumnResolver resolver;

   public Statement(Kind kind, StatementBody body) {
      this.kind = kind;
      this.body = body;
   }

   public StatementBody select() {
      return kind == Kind.Select ? body : null;
   }

   public StatementBody getDeleted() {
      return kind == Kind.GetDeleted ? body : null;
   }

   public StatementBody upsert() {
      return kind == Kind.Upsert ? body : null;
   }
}
