/*
 * Keeps one ComReadWriter per id string in a list, creating one on first request, so callers that
 * use the same id share one receive buffer. Lookups are linear and return the first item whose id
 * equals the given one. Removal and clear drop items but close no port.
 */
package cn.alvarex.otherModem.common;

import java.util.ArrayList;
import java.util.List;

public class ComReadWriterManager {
    private List<ComReadWriter> readWriters = new ArrayList<>();

    /**
     * Null or empty ids return null and create nothing.
     */
    public ComReadWriter getReadWriter(String szId) {
        if (szId == null) {
            return null;
        }
        if (szId.length() < 1) {
            return null;
        }

        ComReadWriter findItem = null;
        for (int i = 0; i < readWriters.size(); i++) {
            if (readWriters.get(i).getIdInfo().equals(szId)) {
                findItem = readWriters.get(i);
                break;
            }
        }

        if (findItem == null) {
            findItem = new ComReadWriter();
            findItem.setIdInfo(szId);
            readWriters.add(findItem);
        }

        return findItem;
    }

    public void removeReadWriter(String szId) {
        for (int i = 0; i < readWriters.size(); i++) {
            if (readWriters.get(i).getIdInfo().equals(szId)) {
                readWriters.remove(i);
                break;
            }
        }
    }

    public void clear() {
        readWriters.clear();
    }
}
