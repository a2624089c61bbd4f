package PelmeBex;

/**
 * The query operation under the name the connector's reads use.
 */
public class SoqlQueryOperation extends QueryOperation {
}
