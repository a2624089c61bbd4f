package PelmeBex;

/**
 * The values of one result.
 */
public class ResultItem extends FieldMetadata {
}
