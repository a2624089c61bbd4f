/*
 * Typed view of the inherited items list, casting each entry to ResultItem.
 */
package PelmeBex;

class ResultItemList extends CollectionBase {

	public ResultItem itemAt(int index) {
		return ((ResultItem)(items.get(index)));
	}

}
