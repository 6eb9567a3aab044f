/*
 * Orders TileRenderListener objects by ascending getPriority() value, so a sort puts lower
 * priorities first. The raw compare casts both arguments and throws ClassCastException for any
 * other type.
 */
package ru.yandex;

import java.util.Comparator;

import ru.yandex.yandexmapkit.map.TileRenderListener;

public class PriorityComparator implements Comparator {
    public int comparePriority(TileRenderListener tileRenderListener, TileRenderListener tileRenderListener2) {
        if (tileRenderListener.getPriority() < tileRenderListener2.getPriority()) {
            return -1;
        }
        if (tileRenderListener.getPriority() > tileRenderListener2.getPriority()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return comparePriority((TileRenderListener) o1, (TileRenderListener) o2);
    }
}
