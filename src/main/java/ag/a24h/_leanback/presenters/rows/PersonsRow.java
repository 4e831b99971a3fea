/*
 * Loads a row's persons starting at the first item, with the page size from pageLimit(). It shows
 * them with the server's more count.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;

import androidx.leanback.widget.ObjectAdapter;

/**
 * A row of persons.
 */
public class PersonsRow extends ItemsRow {
    public PersonsRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super(adapter, row);
    }

    @Override
    public void load() {
        cancel();
        dataClient = row.loadPersons(0, pageLimit(), new PersonsLoader());
    }

    class PersonsLoader extends Result implements RowSetsDetail.Row.RowPersons.Loader {
        @Override
        public void onLoad(RowSetsDetail.Row.RowPersons item) {
            // A null response gives show() a null array and a more count of 0, which leaves the
            // row empty.
            show(item == null ? null : item.persons, item == null ? 0 : item.moreCount);
        }
    }
}
