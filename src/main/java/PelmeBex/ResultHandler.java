package PelmeBex;

import java.util.Vector;

/**
 * Takes the records an operation gives.
 */
public interface ResultHandler {

   void handle(Vector records);
}
