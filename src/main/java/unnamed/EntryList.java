/*
 * Declares a List with extra item lookup, entry adding, copying and list-view operations.
 */
package unnamed;

import java.util.List;

public interface EntryList extends List {

  Object getItem(int section);

  void addEntry(ItemEntry entry);

  EntryList copy();

  List<?> asList();
}
