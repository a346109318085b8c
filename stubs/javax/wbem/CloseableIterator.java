// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem;

import java.util.Iterator;

/**
 * This stub declares neither close() nor getWBEMException(), both of which the javax.wbem
 * interface has.
 */
public interface CloseableIterator<E> extends Iterator<E> {
}
