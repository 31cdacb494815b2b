package priveFen;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Serves the rows of the list View hands in as input, read afresh at each refresh.
 */
public class TableContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		return ((List<?>) inputElement).toArray();
	}
}
