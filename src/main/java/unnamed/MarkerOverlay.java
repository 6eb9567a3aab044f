/*
 * Both public methods end in osmdroid's protected populate(), the step that makes the overlay read
 * its list again. Changing items without calling one of them leaves the map drawing and
 * hit-testing the old items.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * osmdroid's ItemizedIconOverlay with its item list in the open: the map screens change the list
 * the overlay was built on ({@link #items}, the same object as the list given to the constructor)
 * and then call {@link #update()} so that the overlay draws and hit-tests the new items.
 */
public class MarkerOverlay<T extends OverlayItem> extends ItemizedIconOverlay<T> {

    /** The overlay's own item list: the list passed to the constructor. */
    public final List<T> items;

    public MarkerOverlay(Context context, List<T> items, OnItemGestureListener<T> listener) {
        super(context, items, listener);
        this.items = items;
    }

    /** Takes in changes made to {@link #items}. */
    public void update() {
        populate();
    }

    /**
     * Makes the overlay show exactly these items. The callers usually pass the overlay's own list
     * after refilling it; any other list is copied into it.
     */
    public void setItems(List<T> newItems) {
        // Reference check: if newItems is the overlay's own list, clearing first would empty it
        // before addAll copies it, leaving no items.
        if (newItems != items) {
            items.clear();
            items.addAll(newItems);
        }
        populate();
    }
}
